/*
 * Binds each workout in a flat list to a card in a RecyclerView list, sized from the list height
 * captured in onCreateViewHolder. Binding fills the title, description and date, shows a check
 * mark when the status is 1, adds the score for scored workouts, and loads the workout's image
 * through Glide with a logo fallback. A tap opens ExercisesDetailActivity with the workout bound
 * to that card, and long presses are consumed without effect.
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
import com.qualanor.android.activity.ExercisesDetailActivity;
import com.qualanor.android.model.WODWorkouts;

import java.util.List;

public class TodaysWorkoutAdapter extends RecyclerView.Adapter<TodaysWorkoutAdapter.WorkoutViewHolder> {

    /**
     * Workouts in display order, read directly on each bind and click; each entry is one card.
     */
    private List<WODWorkouts> wodWorkouts;
    /**
     * Parent list height recorded by the latest onCreateViewHolder; it is 0 before any holder has
     * been created.
     */
    private int cellHeight;
    private Context context;
    private SharedPreferences pref;
    /**
     * Same preferences file as PurchasedPlanWorkoutAdapter; here only isFromTrainingPlans is read.
     */
    private static final String PREFS_FILE = "WODGlobalPrefs";

    // Constructor
    public TodaysWorkoutAdapter(List<WODWorkouts> wodWorkouts, Context context) {
        this.wodWorkouts = wodWorkouts;
        this.context = context;
        // The context must be non-null; it is kept for fonts, Glide requests and these
        // preferences.
        pref = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    @Override
    public int getItemCount() {
        return wodWorkouts.size();
    }

    // Initialize the values/strings of each card
    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(@NonNull WorkoutViewHolder workoutViewHolder, @SuppressLint("RecyclerView") final int position) {
        // Define what fonts to be used
        Typeface robotoRegular = Typeface.createFromAsset(context.getResources().getAssets(), "RobotoCondensed-Regular.ttf");
        Typeface robotoBold = Typeface.createFromAsset(context.getResources().getAssets(), "RobotoCondensed-Bold.ttf");

        // Set the height of each cell. Basically each cell will have equal height ( 1/3rd of the total height of the list in this case).
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (cellHeight / 3) - 10);

        // A 600 px list gives 600 / 3 - 10 = 190 px cards, plus 5 px margins above and below for
        // 200 px each, so three cards fill the list.
        int margin = 5;
        lp.setMargins(margin, margin, margin, margin);
        // Set on each bind, so it overrides the params from inflation even when a holder is
        // reused.
        workoutViewHolder.itemView.setLayoutParams(lp);

        // Initialize the title
        workoutViewHolder.vTitle.setText(wodWorkouts.get(position).getName());

        // Initialize the description if any
        if (wodWorkouts.get(position).getDescription().isEmpty()) {
            // The description must be non-null since isEmpty is called on it. Clearing it removes
            // text left by an earlier card in this holder.
            workoutViewHolder.vDesc.setText("");
        } else {
            workoutViewHolder.vDesc.setText(wodWorkouts.get(position).getDescription());
            workoutViewHolder.vDesc.setTypeface(robotoRegular);
        }
        workoutViewHolder.vTitle.setTypeface(robotoBold);

        // Initialize the calender date.
        workoutViewHolder.calenderLayout.setVisibility(View.INVISIBLE);
        // The date row was hidden first so a reused holder drops old dates. Matching start and end
        // dates (ignoring case) show one date, different ones show "start - end".
        if (wodWorkouts.get(position).getStarting_date() != null && !wodWorkouts.get(position).getStarting_date().isEmpty()) {
            workoutViewHolder.calenderLayout.setVisibility(View.VISIBLE);
            if (wodWorkouts.get(position).getStarting_date().equalsIgnoreCase(wodWorkouts.get(position).getEnding_date())) {
                workoutViewHolder.calenderDateTxtView.setText(wodWorkouts.get(position).getStarting_date());
            } else {
                workoutViewHolder.calenderDateTxtView.setText(wodWorkouts.get(position).getStarting_date() + " - " + wodWorkouts.get(position).getEnding_date());
            }
        } else {
            workoutViewHolder.calenderLayout.setVisibility(View.INVISIBLE);
        }

        // If the workout is completed, show the check mark and, for a scored workout, the score and label.
        workoutViewHolder.checkImageview.setVisibility(View.INVISIBLE);
        workoutViewHolder.scoreLabel.setVisibility(View.INVISIBLE);
        workoutViewHolder.scoreTx.setVisibility(View.INVISIBLE);
        // All three status views were hidden just above. Only a status of exactly 1 counts as done
        // here, so a status of 2 leaves the check hidden.
        if (wodWorkouts.get(position).getStatus() == 1) {
            workoutViewHolder.checkImageview.setVisibility(View.VISIBLE);
            // With isFromTrainingPlans true, only the check shows. Otherwise a scoring unit other
            // than "None" (any case) shows the scoring type and score, and the unit must be
            // non-null.
            if (!pref.getBoolean("isFromTrainingPlans", false)) {
                if (!wodWorkouts.get(position).getScoring_unit().equalsIgnoreCase("None")) {
                    workoutViewHolder.scoreLabel.setVisibility(View.VISIBLE);
                    workoutViewHolder.scoreTx.setVisibility(View.VISIBLE);
                    workoutViewHolder.scoreLabel.setText(wodWorkouts.get(position).getScoring_type());
                    workoutViewHolder.scoreTx.setText(wodWorkouts.get(position).getScore());
                    workoutViewHolder.scoreTx.setTypeface(robotoBold);
                    workoutViewHolder.scoreLabel.setTypeface(robotoRegular);
                }
            }
        } else {
            workoutViewHolder.checkImageview.setVisibility(View.INVISIBLE);
            workoutViewHolder.scoreLabel.setVisibility(View.INVISIBLE);
            workoutViewHolder.scoreTx.setVisibility(View.INVISIBLE);
        }

        // Load the image using Glide. Show the loader till the image loads. If failed, show default image.
        workoutViewHolder.progressBar.setVisibility(View.VISIBLE);
        // The progress bar is shown again on every bind because a finished load may have set it to
        // GONE. A null or empty URL loads the logo directly.
        if (wodWorkouts.get(position).getWorkout_image_url() == null || wodWorkouts.get(position).getWorkout_image_url().isEmpty()) {
            Glide.with(context)
                    .load(R.drawable.homepage_logo)
                    .into(new GlideDrawableImageViewTarget(workoutViewHolder.workoutImageView) {
                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                            super.onResourceReady(resource, animation);
                            // The logo is centered whole with CENTER_INSIDE, and the progress bar
                            // is hidden once it is drawn.
                            workoutViewHolder.workoutImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            workoutViewHolder.progressBar.setVisibility(View.GONE);
                        }
                    });
        } else {
            // Uri.encode escapes characters outside letters, digits, its unreserved set and this
            // list, so "x/my pic.png" becomes "x/my%20pic.png" while '/' and ':' stay. Keeping '%'
            // avoids double-escaping.
            final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";
            final Uri imgUri = Uri.parse(Uri.encode(wodWorkouts.get(position).getWorkout_image_url(), ALLOWED_URI_CHARS));

            // The placeholder and error image are the logo. Success triggers a second request for
            // the same URI, whose callback applies CENTER_CROP and hides the progress bar.
            Glide.with(context)
                    .load(imgUri)
                    .error(R.drawable.homepage_logo)
                    .placeholder(R.drawable.homepage_logo)
                    .into(new GlideDrawableImageViewTarget(workoutViewHolder.workoutImageView) {
                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                            super.onResourceReady(resource, animation);
                            Glide.with(context)
                                    .load(imgUri)
                                    .into(new GlideDrawableImageViewTarget(workoutViewHolder.workoutImageView) {
                                        @Override
                                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                                            super.onResourceReady(resource, animation);
                                            // CENTER_CROP fills the card with the photo and trims
                                            // the overflow.
                                            workoutViewHolder.workoutImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                            workoutViewHolder.progressBar.setVisibility(View.GONE);
                                        }
                                    });
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            // A failed load fetches the logo through a fresh target, so the scale
                            // type and progress bar end in the same state as the no-URL case.
                            super.onLoadFailed(e, errorDrawable);
                            Glide.with(context)
                                    .load(R.drawable.homepage_logo)
                                    .into(new GlideDrawableImageViewTarget(workoutViewHolder.workoutImageView) {
                                        @Override
                                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                                            super.onResourceReady(resource, animation);
                                            workoutViewHolder.workoutImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                            workoutViewHolder.progressBar.setVisibility(View.GONE);
                                        }
                                    });
                        }
                    });
        }

        // Set the click listener. Open the workout bound to this card.
        workoutViewHolder.setClickListener(new WorkoutViewHolder.ClickListener() {
            // Each bind replaces the previous listener. The workout sent is the one at the
            // position this card was bound with, and long presses do nothing.
            @Override
            public void onClick(View v, int clickedPosition, boolean isLongClick, Context context) {
                if (!isLongClick) {
                    Intent exercisesDetailIntent = new Intent(context, ExercisesDetailActivity.class);
                    // The workout goes in as a Serializable extra.
                    exercisesDetailIntent.putExtra("wodWorkouts", wodWorkouts.get(position));
                    context.startActivity(exercisesDetailIntent);
                }
            }
        });
    }

    @NonNull
    @Override
    public WorkoutViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflated without attaching, because the RecyclerView adds the view itself. The parent's
        // measured height read next is 0 before the list has been measured.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_layout_todays_workout, viewGroup, false);
        // Getting the height of the list
        cellHeight = viewGroup.getMeasuredHeight();
        return new WorkoutViewHolder(v, viewGroup.getContext());
    }

    /**
     * Looks up the card's views once per holder and forwards taps and long presses to the
     * ClickListener, which binding must set before any click arrives.
     */
    static class WorkoutViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        Context context;
        TextView scoreLabel;
        TextView scoreTx;
        TextView vTitle;
        protected ImageView workoutImageView;
        protected ImageView checkImageview;
        protected TextView locationNameTxtView;
        protected ImageView locationImageView;
        private ClickListener clickListener;
        TextView calenderDateTxtView;
        TextView vDesc;
        private LinearLayout calenderLayout;
        ProgressBar progressBar;

        /**
         * The parent's context is kept and handed to the listener for starting activities.
         */
        WorkoutViewHolder(View v, Context context) {
            super(v);
            this.context = context;
            vTitle = (TextView) v.findViewById(R.id.title);
            vDesc = (TextView) v.findViewById(R.id.overviewTxtView);
            workoutImageView = (ImageView) v.findViewById(R.id.workoutImageView);
            checkImageview = (ImageView) v.findViewById(R.id.checkImageview);
            locationNameTxtView = (TextView) v.findViewById(R.id.locationNameTxtView);
            calenderDateTxtView = (TextView) v.findViewById(R.id.calenderDateTxtView);
            calenderLayout = (LinearLayout) v.findViewById(R.id.calenderLayout);
            locationImageView = (ImageView) v.findViewById(R.id.locationImageView);
            scoreTx = (TextView) v.findViewById(R.id.scoreTx);
            scoreLabel = (TextView) v.findViewById(R.id.scoreLabel);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getLayoutPosition reports where the card sits in the current layout when tapped.
            clickListener.onClick(v, getLayoutPosition(), false, context);
        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onClick(v, getLayoutPosition(), true, context);
            // Returning true consumes the long press, so no tap is delivered after it.
            return true;
        }

        void setClickListener(ClickListener clickListener) {
            this.clickListener = clickListener;
        }

        // ClickListener interface
        interface ClickListener {
            void onClick(View v, int position, boolean isLongClick, Context context);
        }
    }
}
