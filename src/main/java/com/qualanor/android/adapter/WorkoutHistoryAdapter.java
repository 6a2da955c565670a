/*
 * Binds a list of workout records to history cards in a RecyclerView. Each card shows a title, a
 * group or location name, a date, a favourite marker, an optional score and an image loaded
 * through Glide, and a tap opens the detail activity. The adapter records the parent's measured
 * height when it creates a holder, and onBindViewHolder sizes every card from that value. Each
 * holder sends clicks and long clicks to a ClickListener that the adapter sets on every bind,
 * passing the holder's current layout position and context. Only short clicks start the detail
 * activity.
 */
package com.qualanor.android.adapter;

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
import com.qualanor.android.activity.ExercisesDetailActivity;
import com.qualanor.android.model.WODWorkouts;
import com.qualanor.android.utils.Utils;

import java.util.List;

public class WorkoutHistoryAdapter extends RecyclerView.Adapter<WorkoutHistoryAdapter.WorkoutViewHolder> {

    /**
     * Characters that Uri.encode leaves untouched, so a stored URL keeps its separators and
     * existing percent escapes while other characters are escaped; for example "a b.jpg" becomes
     * "a%20b.jpg".
     */
    private static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";

    private static final String PREFS_FILE = "WODGlobalPrefs";
    private Context context;
    private SharedPreferences pref;
    private List<WODWorkouts> wodWorkouts;
    /**
     * Parent height captured in onCreateViewHolder and read in onBindViewHolder to size each card.
     */
    private int cellHeight;

    public WorkoutHistoryAdapter(List<WODWorkouts> wodWorkouts, Context context) {
        this.wodWorkouts = wodWorkouts;
        this.context = context;
        pref = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    @Override
    public int getItemCount() {
        return wodWorkouts.size();
    }

    @NonNull
    @Override
    public WorkoutViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Recorded here because binding needs the list height: with a measured height of 930 px,
        // each card gets 930 / 3 - 10 = 300 px.
        cellHeight = parent.getMeasuredHeight();
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_layout_workout_history, parent, false);
        return new WorkoutViewHolder(itemView, parent.getContext());
    }


    @Override
    public void onBindViewHolder(@NonNull final WorkoutViewHolder holder, int position) {
        Typeface fontTypeRegular = Typeface.createFromAsset(context.getResources().getAssets(),
                "RobotoCondensed-Regular.ttf");
        Typeface fontTypeBold = Typeface.createFromAsset(context.getResources().getAssets(),
                "RobotoCondensed-Bold.ttf");
        // Each card takes a third of the list height
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ((cellHeight) / 3) - 10);
        lp.setMargins(5, 5, 5, 5);
        holder.itemView.setLayoutParams(lp);
        holder.likeImageView.setVisibility(View.GONE);
        holder.vTitle.setText(wodWorkouts.get(position).getName());
        // A non-empty group name takes precedence and shows the group icon; otherwise the location
        // icon and location name are shown. Both branches set the icon and text because holders
        // are recycled.
        if (wodWorkouts.get(position).getGroup_name() != null && !wodWorkouts.get(position).getGroup_name().isEmpty()) {
            holder.locationImageView.setImageResource(R.drawable.group);
            holder.locationNameTxtView.setText(wodWorkouts.get(position).getGroup_name());
            holder.locationNameTxtView.setTypeface(fontTypeRegular);
        } else {
            holder.locationImageView.setImageResource(R.drawable.location);
            holder.locationNameTxtView.setText(wodWorkouts.get(position).getLocation_name());
            holder.locationNameTxtView.setTypeface(fontTypeRegular);
        }
        // Only a value of exactly 1 shows the heart. Any other value hides it, so a recycled card
        // never keeps an earlier row's marker.
        if (wodWorkouts.get(position).getIs_favorite() == 1)
            holder.likeImageView.setVisibility(View.VISIBLE);
        else
            holder.likeImageView.setVisibility(View.GONE);
        holder.dateTx.setText(Utils.convertUtcToLocalTime(wodWorkouts.get(position).getWorkout_date().toString(), context));
        holder.vTitle.setTypeface(fontTypeBold);
        holder.dateTx.setTypeface(fontTypeRegular);
        // The score views are reset to invisible, which keeps their space, and shown again only
        // when the scoring unit is not "None" (case-insensitive). The reset stops a recycled card
        // from showing another workout's score.
        holder.scoreTx.setVisibility(View.INVISIBLE);
        holder.scoreLabel.setVisibility(View.INVISIBLE);
        if (!wodWorkouts.get(position).getScoring_unit().equalsIgnoreCase("None")) {
            holder.scoreTx.setVisibility(View.VISIBLE);
            holder.scoreLabel.setVisibility(View.VISIBLE);
            holder.scoreTx.setText(wodWorkouts.get(position).getScore());
            holder.scoreLabel.setText(wodWorkouts.get(position).getScoring_type());
            holder.scoreTx.setTypeface(fontTypeBold);
            holder.scoreLabel.setTypeface(fontTypeRegular);
        }
        // The spinner is shown on every bind, and each image path below hides it once its image is
        // ready.
        holder.progressBar.setVisibility(View.VISIBLE);
        if (wodWorkouts.get(position).getWorkout_image_url() != null && !wodWorkouts.get(position).getWorkout_image_url().isEmpty()) {
            // The URL is escaped with the allowed set above before parsing.
            final Uri imgUri = Uri.parse(Uri.encode(wodWorkouts.get(position).getWorkout_image_url(), ALLOWED_URI_CHARS));
            // The first request shows the logo as both placeholder and error image. When it
            // succeeds, the same URI is loaded again into a second target whose callback switches
            // to CENTER_CROP and hides the spinner.
            Glide.with(context).load(imgUri).error(R.drawable.homepage_logo).placeholder(R.drawable.homepage_logo).into(new GlideDrawableImageViewTarget(holder.workoutImageView) {
                @Override
                public void onResourceReady(GlideDrawable drawable, GlideAnimation<? super GlideDrawable> anim) {
                    super.onResourceReady(drawable, anim);
                    Glide.with(context).load(imgUri).into(new GlideDrawableImageViewTarget(holder.workoutImageView) {
                        @Override
                        public void onResourceReady(GlideDrawable drawable, GlideAnimation<? super GlideDrawable> anim) {
                            super.onResourceReady(drawable, anim);
                            holder.workoutImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            holder.progressBar.setVisibility(View.GONE);
                        }
                    });
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    super.onLoadFailed(e, errorDrawable);
                    Glide.with(context).load(R.drawable.homepage_logo).into(new GlideDrawableImageViewTarget(holder.workoutImageView) {
                        @Override
                        public void onResourceReady(GlideDrawable drawable, GlideAnimation<? super GlideDrawable> anim) {
                            super.onResourceReady(drawable, anim);
                            holder.workoutImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            holder.progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            });
        } else {
            // With no image URL the logo is shown directly, fitted with CENTER_INSIDE, and the
            // spinner is cleared.
            Glide.with(context).load(R.drawable.homepage_logo).into(new GlideDrawableImageViewTarget(holder.workoutImageView) {
                @Override
                public void onResourceReady(GlideDrawable drawable, GlideAnimation<? super GlideDrawable> anim) {
                    super.onResourceReady(drawable, anim);
                    holder.workoutImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    holder.progressBar.setVisibility(View.GONE);
                }
            });
        }

        // The listener is replaced on every bind. It indexes wodWorkouts with the position at
        // click time, not the bind position. Long clicks do nothing here, but onLongClick still
        // consumes them.
        holder.setClickListener((view, clickedPosition, isLongClick, context) -> {
            if (!isLongClick) {
                Intent intent = new Intent(context, ExercisesDetailActivity.class);
                // The workout goes in as a Serializable extra.
                intent.putExtra("wodWorkouts", wodWorkouts.get(clickedPosition));
                intent.putExtra("isFromWorkoutHistory", true);
                context.startActivity(intent);
            }
        });

    }

    /**
     * Looks up all child views once and registers itself as the root view's click and long-click
     * handler, forwarding both to clickListener with a long-click flag.
     */
    static class WorkoutViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView vTitle;
        TextView dateTx;
        TextView scoreTx;
        TextView scoreLabel;
        Context context;
        protected TextView locationNameTxtView;
        protected ImageView locationImageView, workoutImageView;
        ImageView likeImageView;
        ProgressBar progressBar;
        private ClickListener clickListener;

        WorkoutViewHolder(View v, Context context) {
            super(v);
            this.context = context;
            vTitle = (TextView) v.findViewById(R.id.title);
            dateTx = (TextView) v.findViewById(R.id.dateTx);
            scoreTx = (TextView) v.findViewById(R.id.scoreTx);
            scoreLabel = (TextView) v.findViewById(R.id.scoreLabel);
            locationNameTxtView = (TextView) v.findViewById(R.id.locationNameTxtView);
            locationImageView = (ImageView) v.findViewById(R.id.locationImageView);
            workoutImageView = (ImageView) v.findViewById(R.id.workoutImageView);
            likeImageView = (ImageView) v.findViewById(R.id.likeImageView);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // clickListener must be set before the first click, which the adapter does in every
            // bind.
            clickListener.onClick(view, getLayoutPosition(), false, context);
        }

        @Override
        public boolean onLongClick(View view) {
            clickListener.onClick(view, getLayoutPosition(), true, context);
            // Returning true consumes the long press, so no short click follows it.
            return true;
        }

        void setClickListener(ClickListener clickListener) {
            this.clickListener = clickListener;
        }

        interface ClickListener {
            void onClick(View v, int position, boolean isLongClick, Context context);
        }

    }


}
