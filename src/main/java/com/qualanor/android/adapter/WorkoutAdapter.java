/*
 * Shows workout category cards, one per title, each with a bundled drawable picked by number. The
 * constructor reads the image count from shared preferences and gets the list of numbers that
 * onBindViewHolder cycles through. onCreateViewHolder records the parent height that sizes each
 * card. Tapping the first card saves isFromTrainingPlans as false and opens TodayWorkoutsActivity
 * with the workout lists. Tapping any other card saves it as true and opens TrainingPlanActivity.
 */
package com.qualanor.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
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
import com.qualanor.android.activity.TodayWorkoutsActivity;
import com.qualanor.android.activity.TrainingPlanActivity;
import com.qualanor.android.model.WODWorkoutList;
import com.qualanor.android.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WorkoutAdapter extends RecyclerView.Adapter<WorkoutAdapter.WorkoutViewHolder> {

    private static final String PREFS_FILE = "WODGlobalPrefs";
    /**
     * Drives getItemCount; wodWorkoutLists is passed on only when the first card is tapped.
     */
    private List<String> titles;
    private List<WODWorkoutList> wodWorkoutLists;
    private SharedPreferences pref;
    /**
     * Numbers obtained for the configured image count; onBindViewHolder takes the image suffix
     * from this list by position.
     */
    private ArrayList<Integer> randomArrayNumbers;
    private Context context;
    private int cellHeight;

    public WorkoutAdapter(Context context, List<String> titles, List<WODWorkoutList> wodWorkoutLists){
        this.context = context;
        this.titles = titles;
        this.wodWorkoutLists = wodWorkoutLists;
        this.pref = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // The count defaults to 14 when the key is absent. Bind reads the same key and default and
        // indexes this list modulo that count.
        randomArrayNumbers = Utils.getRandomArrayNumbers(pref.getInt("workoutImageCount", 14));
    }
    @Override
    public int getItemCount() {
        return titles.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final WorkoutViewHolder workoutViewHolder, final int position) {
        Typeface robotoBoldTypeface = Typeface.createFromAsset(context.getResources().getAssets(), "RobotoCondensed-Bold.ttf");
        // Cards are a third of the parent's measured height minus 10 px; for example 1200 px gives
        // 390 px.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellHeight/3 - 10);
        lp.setMargins(5,5,5,5);
        workoutViewHolder.itemView.setLayoutParams(lp);
        workoutViewHolder.vTitle.setText(titles.get(position));
        workoutViewHolder.vTitle.setTypeface(robotoBoldTypeface);
        workoutViewHolder.progressBar.setVisibility(View.VISIBLE);

        // Position wraps around the image count, so any number of titles reuses the images. With
        // 14 images, position 15 uses index 1 of randomArrayNumbers, and the name is "wod_image_"
        // plus that number.
        String imageName = "wod_image_" + randomArrayNumbers.get(position%pref.getInt("workoutImageCount", 14));
        // The drawable is resolved by name at runtime, so each numbered image has to exist as a
        // drawable in this package.
        int id = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
        Glide.with(context)
                .load(id)
                .into(new GlideDrawableImageViewTarget(workoutViewHolder.workoutImageView) {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                        super.onResourceReady(resource, animation);
                        // Only a successful load hides the progress bar shown above.
                        workoutViewHolder.progressBar.setVisibility(View.GONE);
                    }
                });
        workoutViewHolder.setClickListener(new WorkoutViewHolder.ClickListener() {
            @Override
            public void onClick(View v, int position, boolean isLongClick, Context context) {
                if(!isLongClick){
                    if(position == 0) {
                        SharedPreferences.Editor editor = pref.edit();
                        // apply() updates the in-memory preferences at once, so the next activity
                        // reads the new flag even though the disk write happens later.
                        editor.putBoolean("isFromTrainingPlans", false);
                        editor.apply();
                        Intent planIntent = new Intent(context, TodayWorkoutsActivity.class);
                        // The cast succeeds only when the list passed in is a Serializable
                        // implementation such as ArrayList; the "category" extra is fixed at 1.
                        planIntent.putExtra("wodWorkoutLists", (Serializable) wodWorkoutLists);
                        planIntent.putExtra("category", 1);
                        context.startActivity(planIntent);
                    }else{
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean("isFromTrainingPlans", true);
                        editor.apply();
                        Intent planIntent = new Intent(context, TrainingPlanActivity.class);
                        context.startActivity(planIntent);
                    }
                }
            }
        });
    }

    @NonNull
    @Override
    public WorkoutViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.card_layout_workout, viewGroup, false);
        cellHeight = viewGroup.getMeasuredHeight();
        return new WorkoutViewHolder(view, viewGroup.getContext());
    }

    static class WorkoutViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        TextView vTitle;
        Context context;
        protected ImageView workoutImageView;
        ProgressBar progressBar;
        private ClickListener clickListener;

        /**
         * Only the whole card gets click and long-click handlers, and both forward to the listener
         * directly.
         */
        WorkoutViewHolder(View v, Context context) {
            super(v);
            this.context = context;
            vTitle = (TextView) v.findViewById(R.id.title);
            workoutImageView = (ImageView) v.findViewById(R.id.workoutImageView);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onClick(v, getLayoutPosition(), false, context);
        }


        @Override
        public boolean onLongClick(View v) {
            clickListener.onClick(v, getLayoutPosition(), true, context);
            // Consumes the long press; the bound listener ignores long clicks, so a long press
            // opens nothing.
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
