/*
 * Supplies rows for a spinner of leaderboard workouts, drawing the same custom row for the closed
 * spinner and its dropdown. Each row shows the workout name and a challenge or workout icon. It
 * also shows the group name with a group icon, or the location name with a location icon when no
 * group name is set. Every row's minimum width is stretched to the screen width.
 */
package com.qualanor.android.adapter;

import android.app.Activity;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualanor.android.R;
import com.qualanor.android.model.WODLeaderboardWorkouts;

import java.util.List;

public class LeaderboardCustomSpinnerAdapter extends ArrayAdapter<WODLeaderboardWorkouts> {

    private Activity context;
    private List<WODLeaderboardWorkouts> data;

    public LeaderboardCustomSpinnerAdapter(Activity context, int resource, List<WODLeaderboardWorkouts> objects) {
        super(context, resource, objects);
        this.context = context;
        // Kept so getCustomView can index the same list given to ArrayAdapter.
        this.data = objects;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    /**
     * A fresh row is inflated on every call and convertView is ignored, so rows are never
     * recycled.
     */
    private View getCustomView(int position, View convertView, ViewGroup parent) {
        android.graphics.Typeface typeface = android.graphics.Typeface.createFromAsset(context.getResources().getAssets(), "RobotoCondensed-Regular.ttf");

        View row = context.getLayoutInflater().inflate(R.layout.custom_leaderboard_spinner_row, parent, false);
        TextView location_name = row.findViewById(R.id.location_name);
        TextView workout_name = row.findViewById(R.id.workout_name);
        ImageView challengeImage = row.findViewById(R.id.challengeImageView);
        ImageView locationImage = row.findViewById(R.id.locationImageView);
        WODLeaderboardWorkouts wodLeaderboardWorkouts = data.get(position);

        location_name.setTypeface(typeface);
        workout_name.setTypeface(typeface);
        workout_name.setText(wodLeaderboardWorkouts.getWorkout_name());
        // A non-empty group name takes precedence over the location; a null or empty one falls
        // back to the location name.
        if (wodLeaderboardWorkouts.getGroup_name() != null && !wodLeaderboardWorkouts.getGroup_name().isEmpty()) {
            locationImage.setImageResource(R.drawable.group);
            location_name.setText(wodLeaderboardWorkouts.getGroup_name());
        } else {
            locationImage.setImageResource(R.drawable.location);
            location_name.setText(wodLeaderboardWorkouts.getLocation_name());
        }

        if (wodLeaderboardWorkouts.is_challenge()) {
            challengeImage.setImageResource(R.drawable.challenge);
        } else {
            challengeImage.setImageResource(R.drawable.workout_icon);
        }

        // Display width is in pixels, so on a 1080-pixel-wide screen every row is at least 1080
        // wide and spans the screen.
        Display display = context.getWindowManager().getDefaultDisplay();
        Point outPoint = new Point();
        display.getSize(outPoint);
        row.setMinimumWidth(outPoint.x);
        return row;
    }
}
