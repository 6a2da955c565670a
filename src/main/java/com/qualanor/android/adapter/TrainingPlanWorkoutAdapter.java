/*
 * Binds each workout of one training plan to a card showing its name, description and image. The
 * adapter holds the plan object. The plan's workout list gives the item count and, by position,
 * the content of each card. Binding shows a progress bar, then starts an asynchronous Glide load
 * whose callback hides the bar once an image or the fallback drawable is in place.
 */
package com.qualanor.android.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.qualanor.android.R;
import com.qualanor.android.model.WODTrainingPlanDetails;

public class TrainingPlanWorkoutAdapter extends RecyclerView.Adapter<TrainingPlanWorkoutAdapter.WorkoutViewHolder>{

	/**
	 * Extra characters that Uri.encode leaves as they are, on top of letters, digits and its own
	 * unreserved set. Slashes, colons, query separators and existing percent escapes in an image
	 * URL survive, while a space becomes %20.
	 */
	private static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";
	private Context context;

	private WODTrainingPlanDetails wodTrainingPlanDetails;

	public TrainingPlanWorkoutAdapter(WODTrainingPlanDetails wodTrainingPlanDetails, Context context) {
		this.context = context;
		this.wodTrainingPlanDetails = wodTrainingPlanDetails;
	}

	/**
	 * The plan's workout list must be non-null; its size is the number of cards.
	 */
	@Override
	public int getItemCount() {
		return wodTrainingPlanDetails.getWorkouts().size();
	}

	@Override
	public void onBindViewHolder(@NonNull final WorkoutViewHolder workoutViewHolder, int position) {
		// Both typefaces are read from the assets folder on every bind.
		Typeface boldTypeface = Typeface.createFromAsset(context.getResources().getAssets(), "RobotoCondensed-Bold.ttf");
		Typeface regularTypeface = Typeface.createFromAsset(context.getResources().getAssets(), "RobotoCondensed-Regular.ttf");

		workoutViewHolder.name.setTypeface(boldTypeface);
		workoutViewHolder.description.setTypeface(regularTypeface);
		workoutViewHolder.name.setText(wodTrainingPlanDetails.getWorkouts().get(position).getName());
		workoutViewHolder.description.setText(wodTrainingPlanDetails.getWorkouts().get(position).getDescription());

		// Shown again on every bind because an earlier load on this recycled holder may have
		// hidden it.
		workoutViewHolder.progressBar.setVisibility(View.VISIBLE);
		// A null or empty URL skips the network and loads the bundled noimage drawable instead.
		if((wodTrainingPlanDetails.getWorkouts().get(position).getImage_url() != null) && !(wodTrainingPlanDetails.getWorkouts().get(position).getImage_url().isEmpty())){
			Uri imgUri = Uri.parse(Uri.encode(wodTrainingPlanDetails.getWorkouts().get(position).getImage_url(), ALLOWED_URI_CHARS));
			// The placeholder fills the view while the request runs. The anonymous target lets
			// both success and failure hide the progress bar after the superclass has set the
			// drawable.
			Glide.with(context).load(imgUri).placeholder(R.drawable.noimage).into(new GlideDrawableImageViewTarget(workoutViewHolder.workoutImageView){
				@Override
				public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
					super.onResourceReady(resource, animation);
					workoutViewHolder.progressBar.setVisibility(View.GONE);
				}

				@Override
				public void onLoadFailed(Exception e, Drawable errorDrawable) {
					super.onLoadFailed(e, errorDrawable);
					workoutViewHolder.progressBar.setVisibility(View.GONE);
				}
			});
		}
		else{
			// Only the success callback is overridden for this local fallback drawable.
			Glide.with(context).load(R.drawable.noimage).into(new GlideDrawableImageViewTarget(workoutViewHolder.workoutImageView){
				@Override
				public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
					super.onResourceReady(resource, animation);
					workoutViewHolder.progressBar.setVisibility(View.GONE);
				}
			});
		}

	}

	@Override
	@NonNull
	public WorkoutViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {		    	
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_layout_training_plan_workout,parent,false);
		// The holder looks up its child views once here, so binding only sets their content.
		return new WorkoutViewHolder(view, parent.getContext());
	}

	static class WorkoutViewHolder extends RecyclerView.ViewHolder { 

		Context context;
		protected TextView name;
		TextView description;
		protected ImageView workoutImageView;
		ProgressBar progressBar;

		WorkoutViewHolder(View v, Context context) {
			super(v);
			this.context = context;
			name = (TextView)  v.findViewById(R.id.name);
			description =  (TextView)  v.findViewById(R.id.workoutDescription);
			workoutImageView = (ImageView) v.findViewById(R.id.workoutImage);
			progressBar = (ProgressBar) v.findViewById(R.id.progressBarWorkout);
		}			
	}
}
