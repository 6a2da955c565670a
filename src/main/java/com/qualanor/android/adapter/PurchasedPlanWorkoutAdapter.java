/*
 * Binds each training-plan group of workouts to a card in a RecyclerView list. onCreateViewHolder
 * inflates the card and records the list's measured height, which onBindViewHolder later splits
 * into thirds to size each card. Binding fills the title, description, group or location name,
 * date range, completion check and score, then loads the first workout's image with Glide, falling
 * back to a logo. A group counts as done only when every workout in it has a non-null, non-zero
 * status. Clicks go through the holder's ClickListener, which opens one workout's detail screen
 * or, for several, a selection screen.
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
import com.qualanor.android.activity.ExercisesSelectionActivity;
import com.qualanor.android.model.WODWorkoutList;
import com.qualanor.android.model.WODWorkouts;

import java.util.List;

public class PurchasedPlanWorkoutAdapter extends RecyclerView.Adapter<PurchasedPlanWorkoutAdapter.WorkoutViewHolder> {

    /**
     * Groups in display order, kept as passed to the constructor; binding reads the first workout
     * of a group, so each group needs at least one workout.
     */
    private List<WODWorkoutList> wodWorkoutLists;
    /**
     * Measured height of the parent RecyclerView, written by each onCreateViewHolder and read by
     * onBindViewHolder; it stays 0 until the first holder is created.
     */
    private int cellHeight;
    private Context context;
    private SharedPreferences pref;
    /**
     * Same file name as in TodaysWorkoutAdapter, so both read the same LocationName and
     * isFromTrainingPlans values.
     */
    private static final String PREFS_FILE = "WODGlobalPrefs";

    // Constructor
    public PurchasedPlanWorkoutAdapter(List<WODWorkoutList> wodWorkoutLists, Context context) {
        this.wodWorkoutLists = wodWorkoutLists;
        this.context = context;
        // The context must be non-null; it is kept for fonts, Glide requests and these
        // preferences.
        pref = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    @Override
    public int getItemCount() {
        return wodWorkoutLists.size();
    }

    // Initialize the values/strings of each card
    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(@NonNull WorkoutViewHolder workoutViewHolder, final int position) {
        // Define what fonts to be used
        Typeface robotoRegular = Typeface.createFromAsset(context.getResources().getAssets(), "RobotoCondensed-Regular.ttf");
        Typeface robotoBold = Typeface.createFromAsset(context.getResources().getAssets(), "RobotoCondensed-Bold.ttf");

        // Set the height of each cell. Basically each cell will have equal height ( 1/3rd of the total height of the list in this case).
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (cellHeight / 3) - 10);

        // With a 900 px list, each card is 900 / 3 - 10 = 290 px tall, and the 5 px margins above
        // and below bring it to 300 px, so three cards fill the list. Integer division drops the
        // remainder, so a 1000 px list gives 333 - 10 = 323 px.
        int margin = 5;
        lp.setMargins(margin, margin, margin, margin);
        // Set on every bind, so it replaces the layout params the card got when it was inflated.
        workoutViewHolder.itemView.setLayoutParams(lp);

        // Initialize the title
        workoutViewHolder.vTitle.setText(wodWorkoutLists.get(position).getWorkout_name());

        // Initialize the description if any
        if (wodWorkoutLists.get(position).getDescription().isEmpty()) {
            // The description must be non-null because isEmpty is called on it. An empty one
            // clears text left over from the card this recycled holder showed before.
            workoutViewHolder.vDesc.setText("");
        } else {
            workoutViewHolder.vDesc.setText(wodWorkoutLists.get(position).getDescription());
            workoutViewHolder.vDesc.setTypeface(robotoRegular);
        }
        workoutViewHolder.vTitle.setTypeface(robotoBold);

        // Verify if all the workouts are completed in the group. If all are completed then completedFlag is true otherwise false
        List<WODWorkouts> workouts = wodWorkoutLists.get(position).getWorkouts();
        // Starts true and turns false at the first workout whose status is null or 0. For example,
        // statuses [1, 2, 0] give false at the third, and [1, 1] give true. An empty list leaves
        // it true.
        boolean completedFlag = true;
        for (WODWorkouts wods : workouts) {
            if (wods.getStatus() != null && wods.getStatus() != 0) {
                completedFlag = completedFlag && true;
            } else {
                completedFlag = completedFlag && false;
                break;
            }
        }

        // Initializing the location name and icon
        if (wodWorkoutLists.get(position).getGroup_name() != null && !wodWorkoutLists.get(position).getGroup_name().isEmpty()) {
            // A non-empty group name shows the group icon. Otherwise the card shows the location
            // icon and the LocationName stored in preferences.
            workoutViewHolder.locationImageView.setImageResource(R.drawable.group);
            workoutViewHolder.locationNameTxtView.setText(wodWorkoutLists.get(position).getGroup_name());
            workoutViewHolder.locationNameTxtView.setTypeface(robotoRegular);
        } else {
            workoutViewHolder.locationImageView.setImageResource(R.drawable.location);
            workoutViewHolder.locationNameTxtView.setText(pref.getString("LocationName", null));
            workoutViewHolder.locationNameTxtView.setTypeface(robotoRegular);
        }

        // Initialize the calender date.
        workoutViewHolder.calenderLayout.setVisibility(View.INVISIBLE);
        // The date row was hidden first so a recycled holder does not keep another card's dates.
        // It shows only for a non-empty starting date: equal start and end dates (ignoring case)
        // show one date, otherwise "start - end".
        if (wodWorkoutLists.get(position).getStarting_date() != null && !wodWorkoutLists.get(position).getStarting_date().isEmpty()) {
            workoutViewHolder.calenderLayout.setVisibility(View.VISIBLE);
            if (wodWorkoutLists.get(position).getStarting_date().equalsIgnoreCase(wodWorkoutLists.get(position).getEnding_date())) {
                workoutViewHolder.calenderDateTxtView.setText(wodWorkoutLists.get(position).getStarting_date());
            } else {
                workoutViewHolder.calenderDateTxtView.setText(wodWorkoutLists.get(position).getStarting_date() + " - " + wodWorkoutLists.get(position).getEnding_date());
            }
        } else {
            workoutViewHolder.calenderLayout.setVisibility(View.INVISIBLE);
        }

        // If all workouts in the group are completed, show the check mark and, for a single scored workout, the score and label.
        workoutViewHolder.checkImageview.setVisibility(View.INVISIBLE);
        workoutViewHolder.scoreLabel.setVisibility(View.INVISIBLE);
        workoutViewHolder.scoreTx.setVisibility(View.INVISIBLE);
        // The check, label and score were all hidden just above. A recycled holder therefore shows
        // none of its previous card's state unless this group qualifies.
        if (completedFlag) {
            workoutViewHolder.checkImageview.setVisibility(View.VISIBLE);
            // When isFromTrainingPlans is true, only the check mark shows. The score also needs
            // exactly one workout and a scoring unit other than "None" in any case, and that unit
            // must be non-null.
            if (!pref.getBoolean("isFromTrainingPlans", false)) {
                if (workouts.size() == 1) {
                    if (!workouts.get(0).getScoring_unit().equalsIgnoreCase("None")) {
                        workoutViewHolder.scoreLabel.setVisibility(View.VISIBLE);
                        workoutViewHolder.scoreTx.setVisibility(View.VISIBLE);

                        workoutViewHolder.scoreLabel.setText(workouts.get(0).getScoring_type());
                        workoutViewHolder.scoreTx.setText(workouts.get(0).getScore());
                        workoutViewHolder.scoreTx.setTypeface(robotoBold);
                        workoutViewHolder.scoreLabel.setTypeface(robotoRegular);
                    }
                }
            }
        } else {
            workoutViewHolder.checkImageview.setVisibility(View.INVISIBLE);
            workoutViewHolder.scoreLabel.setVisibility(View.INVISIBLE);
            workoutViewHolder.scoreTx.setVisibility(View.INVISIBLE);
        }

        // Load the image using Glide. Show the loader till the image loads. If failed, show default image.
        workoutViewHolder.progressBar.setVisibility(View.VISIBLE);
        // The progress bar is made visible on each bind because an earlier load in this holder may
        // have set it to GONE. Only the first workout's image URL is used, and a null or empty one
        // goes straight to the logo.
        if (workouts.get(0).getWorkout_image_url() == null || workouts.get(0).getWorkout_image_url().isEmpty()) {
            Glide.with(context)
                    .load(R.drawable.homepage_logo)
                    .into(new GlideDrawableImageViewTarget(workoutViewHolder.workoutImageView) {
                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                            super.onResourceReady(resource, animation);
                            // The logo uses CENTER_INSIDE so all of it fits inside the card.
                            workoutViewHolder.workoutImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            workoutViewHolder.progressBar.setVisibility(View.GONE);
                        }
                    });
        } else {
            // Uri.encode percent-escapes characters outside letters, digits, its own unreserved
            // set and this list, so URL separators survive. For example, "a b.jpg" becomes
            // "a%20b.jpg". Keeping '%' leaves sequences that are already escaped as they are.
            final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";
            final Uri imgUri = Uri.parse(Uri.encode(workouts.get(0).getWorkout_image_url(), ALLOWED_URI_CHARS));

            // The first request shows the logo as its placeholder and on error. When it succeeds,
            // a second request for the same URI goes into the same view, and only that callback
            // sets CENTER_CROP and hides the progress bar.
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
                                            // Photos fill the card with CENTER_CROP, which cuts
                                            // off the overflow, unlike the logo.
                                            workoutViewHolder.workoutImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                            workoutViewHolder.progressBar.setVisibility(View.GONE);
                                        }
                                    });
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            // On failure the logo is loaded again through its own target, so this
                            // path also ends with CENTER_INSIDE and the progress bar gone.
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

        // Set the click listener. A single workout opens its details, a group opens the selection screen.
        workoutViewHolder.setClickListener(new WorkoutViewHolder.ClickListener() {
            // Each bind replaces the holder's previous listener. A long press arrives with
            // isLongClick true and does nothing. The position here comes from the holder at click
            // time, not from this bind.
            @Override
            public void onClick(View v, int position, boolean isLongClick, Context context) {
                if (!isLongClick) {
                    // A group of exactly one workout skips the selection screen and sends that
                    // workout itself. A group of any other size goes to
                    // ExercisesSelectionActivity.
                    if (wodWorkoutLists.get(position).getWorkouts().size() == 1) {
                        List<WODWorkouts> wodWorkouts = wodWorkoutLists.get(position).getWorkouts();
                        Intent exercisesDetailIntent = new Intent(context, ExercisesDetailActivity.class);
                        exercisesDetailIntent.putExtra("wodWorkouts", wodWorkouts.get(0));
                        context.startActivity(exercisesDetailIntent);
                    } else {
                        Intent loadGroupIntent = new Intent(context, ExercisesSelectionActivity.class);
                        // The group goes in as a Serializable extra.
                        loadGroupIntent.putExtra("wodWorkoutLists", wodWorkoutLists.get(position));
                        context.startActivity(loadGroupIntent);
                    }
                }
            }
        });
    }

    @NonNull
    @Override
    public WorkoutViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflated with attachToRoot false because the RecyclerView attaches the view itself. The
        // parent's measured height read next is 0 if the list has not been measured yet.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_layout_training_plans, viewGroup, false);
        // Getting the height of the list
        cellHeight = viewGroup.getMeasuredHeight();
        return new WorkoutViewHolder(v, viewGroup.getContext());
    }

    /**
     * Looks up the card's subviews once per holder and sends both kinds of click to the
     * ClickListener. That listener is set during binding and must exist before any click, since
     * both handlers call it directly.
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
         * The context comes from the parent view and is passed on to the listener, which uses it
         * to start activities.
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
            // getLayoutPosition gives the card's position in the current layout at the moment of
            // the click.
            clickListener.onClick(v, getLayoutPosition(), false, context);
        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onClick(v, getLayoutPosition(), true, context);
            // Returning true consumes the long press, so no normal click follows it.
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
