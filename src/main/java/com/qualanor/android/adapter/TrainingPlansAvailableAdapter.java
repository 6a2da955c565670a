/*
 * Lists purchasable training plans as cards showing a title, price, description, a group or
 * location line and an image, and opens a detail screen when a card is tapped. Each card's height
 * is a third of the parent's measured height, which the adapter records when it creates a holder
 * and reuses while binding. Binding fills the text from the plan at that position, then runs a
 * chain of Glide loads that decides the image scale type and hides the progress bar. The holder
 * turns taps and long presses into calls on a listener that the adapter replaces on every bind.
 */
package com.qualanor.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.qualanor.android.R;
import com.qualanor.android.activity.AvailablePlanActivity;
import com.qualanor.android.model.WODTrainingPlanDetails;

import java.util.ArrayList;

public class TrainingPlansAvailableAdapter extends RecyclerView.Adapter<TrainingPlansAvailableAdapter.WorkoutViewHolder> {

    private SharedPreferences pref;
	private static final String PREFS_FILE = "WODGlobalPrefs";
	/**
	 * Characters Uri.encode leaves unescaped in image URLs, so URL structure and existing percent
	 * escapes are kept.
	 */
	private static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";

	/**
	 * Measured height of the parent, captured in onCreateViewHolder. It stays 0 until the first
	 * holder is created, and RecyclerView creates a holder before binding it.
	 */
	private int cellHeight;
	private Context context;

	private ArrayList<WODTrainingPlanDetails> wodTrainingPlanDetailsList;


	public TrainingPlansAvailableAdapter(ArrayList<WODTrainingPlanDetails> wodTrainingPlanDetails, Context context) {			
		this.wodTrainingPlanDetailsList = wodTrainingPlanDetails;
		this.context = context;
        pref = context.getSharedPreferences(PREFS_FILE,Context.MODE_PRIVATE);
	}

	@Override
	public int getItemCount() {
		return wodTrainingPlanDetailsList.size();
	}

	@Override
	public void onBindViewHolder(@NonNull final WorkoutViewHolder workoutViewHolder, @SuppressLint("RecyclerView") final int position) {

		Typeface regularTypeface = Typeface.createFromAsset(context.getResources().getAssets(), "RobotoCondensed-Regular.ttf");
		Typeface boldTypeface = Typeface.createFromAsset(context.getResources().getAssets(), "RobotoCondensed-Bold.ttf");

		// Example: a parent measured at 900 px gives 900/3 - 10 = 290 px per card. Three cards
		// plus their 5 px top and bottom margins then fill the 900 px.
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cellHeight/3 - 10);
		lParams.setMargins(5, 5, 5, 5);
		workoutViewHolder.itemView.setLayoutParams(lParams);

		workoutViewHolder.vTitle.setText(wodTrainingPlanDetailsList.get(position).getName());
		workoutViewHolder.vPrice.setText(wodTrainingPlanDetailsList.get(position).getPrice());

		// getDescription() must not return null here, since isEmpty is called on it directly. An
		// empty description clears any text left from the plan this recycled holder showed before.
		if(wodTrainingPlanDetailsList.get(position).getDescription().isEmpty()){
			workoutViewHolder.vDesc.setText("");
		}
		else{
			workoutViewHolder.vDesc.setText(wodTrainingPlanDetailsList.get(position).getDescription());
			workoutViewHolder.vDesc.setTypeface(regularTypeface);
		}

		workoutViewHolder.vTitle.setTypeface(boldTypeface);
		workoutViewHolder.vPrice.setTypeface(boldTypeface);

		// A non-empty groups value takes priority, showing a group icon and the groups text.
		// Otherwise the card falls back to a location icon and the plan's location.
		if ((wodTrainingPlanDetailsList.get(position).getGroups() != null) && !(wodTrainingPlanDetailsList.get(position).getGroups().isEmpty())) {
			workoutViewHolder.locationImageView.setImageResource(R.drawable.group);
			workoutViewHolder.locationNameTxtView.setText(wodTrainingPlanDetailsList.get(position).getGroups());
			workoutViewHolder.locationNameTxtView.setTypeface(regularTypeface);
		} else {
			workoutViewHolder.locationImageView.setImageResource(R.drawable.location);
			workoutViewHolder.locationNameTxtView.setText(wodTrainingPlanDetailsList.get(position).getLocation());
			workoutViewHolder.locationNameTxtView.setTypeface(regularTypeface);
		}


		// Reset on each bind, since an earlier load on this recycled holder may have hidden it.
		workoutViewHolder.progressBar.setVisibility(View.VISIBLE);
		if ((wodTrainingPlanDetailsList.get(position).getImage_url() != null) && !(wodTrainingPlanDetailsList.get(position).getImage_url().isEmpty())) {

			// Final so the nested callbacks can request the same URI again.
			final Uri imgUri = Uri.parse(Uri.encode(wodTrainingPlanDetailsList.get(position).getImage_url(), ALLOWED_URI_CHARS));
			// The logo serves as both placeholder and error image, so the card is not left empty
			// while the request runs or after it fails.
			Glide.with(context).load(imgUri).error(R.drawable.homepage_logo).placeholder(R.drawable.homepage_logo).into(new GlideDrawableImageViewTarget(workoutViewHolder.workoutImageView) {
				@Override
				public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
					super.onResourceReady(resource, animation);
					// After the first load succeeds, the same URI is requested again into the same
					// view. Only completion of this second request switches to CENTER_CROP and
					// hides the progress bar.
					Glide.with(context).load(imgUri).into(new GlideDrawableImageViewTarget(workoutViewHolder.workoutImageView) {
						@Override
						public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
							super.onResourceReady(resource, animation);
							workoutViewHolder.workoutImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
							workoutViewHolder.progressBar.setVisibility(View.GONE);
						}
					});
				}

				@Override
				public void onLoadFailed(Exception e, Drawable errorDrawable) {
					super.onLoadFailed(e, errorDrawable);
					// On failure the logo is loaded explicitly, so CENTER_INSIDE and the hidden
					// progress bar are applied once it appears. The whole logo then fits inside
					// the view instead of being cropped.
					Glide.with(context).load(R.drawable.homepage_logo).into(new GlideDrawableImageViewTarget(workoutViewHolder.workoutImageView) {
						@Override
						public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
							super.onResourceReady(resource, animation);
							workoutViewHolder.workoutImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							workoutViewHolder.progressBar.setVisibility(View.GONE);
						}
					});
				}
			});
		} else {
			// With no URL the logo is shown directly, with the same CENTER_INSIDE handling as the
			// failure path.
			Glide.with(context).load(R.drawable.homepage_logo).into(new GlideDrawableImageViewTarget(workoutViewHolder.workoutImageView) {
				@Override
				public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
					super.onResourceReady(resource, animation);
					workoutViewHolder.workoutImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					workoutViewHolder.progressBar.setVisibility(View.GONE);
				}
			});
		}

		// A new listener is attached on every bind, replacing the one for whichever plan this
		// holder showed before.
		workoutViewHolder.setClickListener(new WorkoutViewHolder.ClickListener() {

			@Override
			public void onClick(View view, int clickedPosition, boolean isLongClick, Context context) {
				// Long presses reach here too but do nothing, though the holder still reports them
				// as consumed.
				if (!isLongClick) {
					Intent intent = new Intent(context,AvailablePlanActivity.class);
					// Uses the bind-time position rather than clickedPosition. The plan goes in as
					// a Serializable extra.
					intent.putExtra("available_plans",wodTrainingPlanDetailsList.get(position));
					context.startActivity(intent);
				}
			}
		});


	}

	@Override
	@NonNull
	public WorkoutViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {		    	
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_layout_plans_available,viewGroup,false); 	    	  	        
		// Every holder creation overwrites this with the parent's current measurement, which
		// onBindViewHolder then uses for the card height.
		cellHeight = viewGroup.getMeasuredHeight();
		return new WorkoutViewHolder(v,viewGroup.getContext());
	}

	/**
	 * Routes both taps and long presses on the whole card to one ClickListener. It flags which
	 * kind of press it was and passes the layout position and the context the holder was built
	 * with.
	 */
	static class WorkoutViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener { 

		Context context;
		TextView vTitle;
		TextView vPrice;
		TextView vDesc;
		protected ImageView workoutImageView;
		protected TextView locationNameTxtView;
		protected ImageView locationImageView;
		private ClickListener clickListener;
		ProgressBar progressBar;

		WorkoutViewHolder(View v,Context context) {
			super(v);
			this.context = context;
			vTitle = (TextView)  v.findViewById(R.id.title);
			vPrice =  (TextView)  v.findViewById(R.id.priceLabel);
			vDesc = (TextView) v.findViewById(R.id.overviewTxtView);
			workoutImageView = (ImageView) v.findViewById(R.id.workoutImageView);
			locationNameTxtView = (TextView) v.findViewById(R.id.locationNameTxtView);
			locationImageView = (ImageView) v.findViewById(R.id.locationImageView);
			progressBar = (ProgressBar) v.findViewById(R.id.progressBar);

			v.setOnClickListener(this);
	        v.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View view) {
			clickListener.onClick(view, getLayoutPosition(), false,context);
		}

		@Override
		public boolean onLongClick(View view) {
			// Returning true consumes the long press, so no ordinary click follows it.
			clickListener.onClick(view, getLayoutPosition(), true,context);
			return true;
		}

		interface ClickListener {
			void onClick(View view, int position, boolean isLongClick,Context context);
		}

		/**
		 * Must be called before the card can be tapped, since both handlers call the listener
		 * directly.
		 */
		void setClickListener(ClickListener clickListener) {
			this.clickListener = clickListener;
		} 	 
	}	
}
