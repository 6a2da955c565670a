/*
 * Shows a list of workouts as calendar cards. Each card has the workout's name, a favourite mark
 * and a completion check, and a completed scored workout also shows its score and score type. A
 * short tap opens ExercisesDetailActivity with the tapped workout and flags that tell that screen
 * whether to treat it as history; a long tap is consumed without action. Each bind gives the view
 * holder a new listener, and the holder forwards taps with its current layout position and the
 * parent's context.
 */
package com.qualanor.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualanor.android.R;
import com.qualanor.android.activity.ExercisesDetailActivity;
import com.qualanor.android.model.WODWorkouts;

import java.util.List;

public class CalendarWorkoutAdapter extends RecyclerView.Adapter<CalendarWorkoutAdapter.WorkoutViewHolder> {

    /**
     * Used as given and never changed by the adapter, so its size is the item count.
     */
    private List<WODWorkouts> wodWorkouts;

    private Context context;

    public CalendarWorkoutAdapter(List<WODWorkouts> wodWorkouts, Context context) {
        this.wodWorkouts = wodWorkouts;
        this.context = context;
    }


    @Override
    public int getItemCount() {
        return wodWorkouts.size();
    }


    @Override
    @NonNull
    public WorkoutViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_calendar_workout, viewGroup, false);
        return new WorkoutViewHolder(v, viewGroup.getContext());
    }

    @Override
    public void onBindViewHolder(@NonNull WorkoutViewHolder workoutViewHolder, int i) {
        Typeface regularTypeface = Typeface.createFromAsset(context.getResources().getAssets(),"RobotoCondensed-Regular.ttf");
        Typeface boldTypeface = Typeface.createFromAsset(context.getResources().getAssets(),"RobotoCondensed-Bold.ttf");

        workoutViewHolder.vTitle.setText(wodWorkouts.get(i).getName());
        workoutViewHolder.vTitle.setTypeface(regularTypeface);

        // Hidden first on every bind because holders are recycled; otherwise a card that last
        // showed a score would keep it for a workout that has none.
        workoutViewHolder.pointsLayout.setVisibility(View.GONE);
        // The null check guards an absent favourite flag, and only an exact 1 shows the like
        // image.
        if(wodWorkouts.get(i).getIs_favorite() != null && wodWorkouts.get(i).getIs_favorite() == 1)
            workoutViewHolder.likeImageView.setVisibility(View.VISIBLE);
        else
            workoutViewHolder.likeImageView.setVisibility(View.GONE);

        if (wodWorkouts.get(i).getStatus() == 1) {
            workoutViewHolder.checkImageView.setVisibility(View.VISIBLE);
            // A scoring unit of "None" in any letter case means the workout has no score, so the
            // points row stays hidden even when the workout is completed.
            if (!wodWorkouts.get(i).getScoring_unit().equalsIgnoreCase("None")) {
                workoutViewHolder.pointsLayout.setVisibility(View.VISIBLE);
                workoutViewHolder.scoreTx.setText(wodWorkouts.get(i).getScore());
                workoutViewHolder.scoreLabel.setText(wodWorkouts.get(i).getScoring_type());
                workoutViewHolder.scoreTx.setTypeface(boldTypeface);
                workoutViewHolder.scoreLabel.setTypeface(regularTypeface);
            }
        }
        else{
            workoutViewHolder.checkImageView.setVisibility(View.GONE);
        }
        workoutViewHolder.setClickListener(new WorkoutViewHolder.ClickListener() {
            @Override
            public void onClick(View view, int pos, boolean isLongClick, Context context) {
                // Long taps reach this listener too but do nothing here. onLongClick returns true,
                // so no short tap follows a long one.
                if (!isLongClick) {
                    Intent intent = new Intent(context, ExercisesDetailActivity.class);
                    // The workout goes in as a Serializable extra.
                    intent.putExtra("wodWorkouts", wodWorkouts.get(pos));
                    // The resource string selects the history rule. When it reads "true" in any
                    // case, a workout that is completed or is not today's opens as history; for
                    // example, status 0 on another day gets the flag. Otherwise only completed
                    // workouts do.
                    if(context.getResources().getString(R.string.isCalendarWorkoutFutureDatesEnabled).equalsIgnoreCase("true")){
                        if((wodWorkouts.get(pos).getStatus() == 1) || (!wodWorkouts.get(pos).is_todays_workout())){
                            intent.putExtra("isFromWorkoutHistory",true);
                        }
                    }
                    else {
                        if(wodWorkouts.get(pos).getStatus() == 1){
                            intent.putExtra("isFromWorkoutHistory",true);
                        }
                    }
                    // Set on every short tap, whatever the history flag.
                    intent.putExtra("isFromCalendarWorkout",true);
                    context.startActivity(intent);
                }
            }
        });

    }


    /**
     * Looks up the card's views once so that binds skip repeated lookups, and turns clicks into
     * ClickListener calls.
     */
    static class WorkoutViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView vTitle, scoreTx, scoreLabel;
        ImageView checkImageView,likeImageView;
        RelativeLayout pointsLayout;
        /**
         * The parent view group's context, passed to the listener so that it can start the detail
         * activity.
         */
        Context context;
        private ClickListener clickListener;

        WorkoutViewHolder(View v, Context context) {
            super(v);
            this.context = context;
            vTitle = v.findViewById(R.id.overviewTxt);
            scoreTx = v.findViewById(R.id.scoreTx);
            scoreLabel = v.findViewById(R.id.scoreLabel);
            likeImageView = v.findViewById(R.id.likeImageView);
            checkImageView = v.findViewById(R.id.checkImageView);
            pointsLayout = v.findViewById(R.id.pointsLayout);

            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getLayoutPosition gives the row as it is currently laid out, so the listener reads
            // the workout at tap time rather than the index captured at bind.
            clickListener.onClick(view, getLayoutPosition(), false, context);
        }

        @Override
        public boolean onLongClick(View view) {
            clickListener.onClick(view, getLayoutPosition(), true, context);
            return true;
        }

        void setClickListener(ClickListener clickListener) {
            this.clickListener = clickListener;
        }

        interface ClickListener {
             void onClick(View view, int position, boolean isLongClick, Context context);
        }
    }
}
