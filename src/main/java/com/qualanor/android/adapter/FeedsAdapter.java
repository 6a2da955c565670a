/*
 * Shows leaderboard entries for one workout as cards. Each card shows the user's name, comments,
 * profile image, score and a share marker. onBindViewHolder loads the profile image with Picasso
 * and hides the row's spinner through an ImageLoadedCallback subclass. The score text and edit
 * icon depend on the scoring unit, whether the workout is a challenge, and whether the row's user
 * id matches the "USERID" preference. Tapping the edit icon copies that row's values into the
 * single shared WODWorkouts object and opens SaveWorkoutActivity in edit mode.
 */
package com.qualanor.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.qualanor.android.R;
import com.qualanor.android.activity.SaveWorkoutActivity;
import com.qualanor.android.model.WODLeaderboardUserDetails;
import com.qualanor.android.model.WODWorkouts;

import java.util.List;

public class FeedsAdapter extends RecyclerView.Adapter<FeedsAdapter.LeaderBoardViewHolder> {
    /**
     * One card per element, read by the same index as the adapter position.
     */
    private List<WODLeaderboardUserDetails> leaderboardUserDetails;
    /**
     * Workout shared by all rows. The edit click overwrites its comments, time, favorite flag and
     * score with the tapped row's values before passing it on.
     */
    private WODWorkouts wodWorkouts;
    private Context context;
    private static final String PREFS_FILE = "WODGlobalPrefs";
    private SharedPreferences pref;
    /**
     * Characters Uri.encode leaves unescaped, so the image URL's structure and any existing
     * %-escapes survive while other characters such as spaces are escaped.
     */
    static private final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~\'%";

    /**
     * Caches the card's views so binding does not look them up again.
     */
    static class LeaderBoardViewHolder extends RecyclerView.ViewHolder {
        Context context;
        TextView userNameTxt;
        TextView commentsTxt;
        TextView pointsLabel;
        ImageView profileImageView;
        ImageView fbImageView;
        ImageView editImageview;
        ProgressBar progressBar;

        LeaderBoardViewHolder(View v, Context context) {
            super(v);
            this.context = context;
            userNameTxt = (TextView) v.findViewById(R.id.userNameTxt);
            commentsTxt = (TextView) v.findViewById(R.id.commentsTxt);
            pointsLabel = (TextView) v.findViewById(R.id.pointsLabel);
            profileImageView = (ImageView) v.findViewById(R.id.profileImageView);
            fbImageView = (ImageView) v.findViewById(R.id.fbImageView);
            editImageview = (ImageView) v.findViewById(R.id.editImageview);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);


        }
    }

    public FeedsAdapter(List<WODLeaderboardUserDetails> leaderboardUserDetails, WODWorkouts wodWorkouts, Context context) {
        this.leaderboardUserDetails = leaderboardUserDetails;
        this.wodWorkouts = wodWorkouts;
        this.context = context;
        // Reads "USERID" from here to tell which row belongs to the current user.
        pref = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    @Override
    public int getItemCount() {
        return leaderboardUserDetails.size();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@android.support.annotation.NonNull FeedsAdapter.LeaderBoardViewHolder holder, @SuppressLint("RecyclerView") final int position) {

        // Both fonts are created from the app's assets on each bind.
        Typeface typeface = Typeface.createFromAsset(context.getResources().getAssets(), "RobotoCondensed-Regular.ttf");
        Typeface typefaceBold = Typeface.createFromAsset(context.getResources().getAssets(), "RobotoCondensed-Bold.ttf");

        holder.userNameTxt.setText(leaderboardUserDetails.get(position).getUser_username());
        if (leaderboardUserDetails.get(position).getComments() != null && !leaderboardUserDetails.get(position).getComments().isEmpty()) {
            holder.commentsTxt.setVisibility(View.VISIBLE);
            holder.commentsTxt.setText(leaderboardUserDetails.get(position).getComments());
        } else {
            // Comments are hidden with GONE, which frees their space, rather than left as empty
            // text.
            holder.commentsTxt.setVisibility(View.GONE);
        }

        holder.userNameTxt.setTypeface(typefaceBold);
        holder.commentsTxt.setTypeface(typeface);
        holder.progressBar.setVisibility(View.VISIBLE);
        // Only a null image falls back to the bundled profile drawable. Any non-null string is
        // escaped and requested.
        if (leaderboardUserDetails.get(position).getUser_image() != null) {
            final Uri imageUri = Uri.parse(Uri.encode(leaderboardUserDetails.get(position).getUser_image(), ALLOWED_URI_CHARS));

            // The image is resized to 300x300 and center-cropped. The profile drawable serves as
            // both placeholder and error image.
            Picasso.with(context).load(imageUri).placeholder(R.drawable.profile).
                    error(R.drawable.profile).resize(300, 300).centerCrop().into(holder.profileImageView, new ImageLoadedCallback(holder.progressBar) {
                @Override
                public void onSuccess() {
                    // The spinner is hidden on success and on error alike, so it never stays
                    // visible after Picasso finishes.
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onError() {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            // The bundled profile drawable is loaded through the same callback so the spinner is
            // hidden the same way.
            Picasso.with(context).load(R.drawable.profile).placeholder(R.drawable.profile).into(holder.profileImageView, new ImageLoadedCallback(holder.progressBar) {
                @Override
                public void onSuccess() {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onError() {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
        }
        // "None", compared case-insensitively, means the workout is unscored and the points label
        // is hidden. Otherwise it reads "type : score", for example "Reps : 50".
        if (leaderboardUserDetails.get(position).getScoring_unit().equalsIgnoreCase("None")) {
            holder.pointsLabel.setVisibility(View.INVISIBLE);

        } else {
            holder.pointsLabel.setVisibility(View.VISIBLE);
            holder.pointsLabel.setTypeface(typefaceBold);
            holder.pointsLabel.setText(leaderboardUserDetails.get(position).getScoring_type() + " : " + leaderboardUserDetails.get(position).getScore());
        }
        // Only a share id of exactly 1 shows the share icon.
        if (leaderboardUserDetails.get(position).getSocial_share_id() == 1) {
            holder.fbImageView.setVisibility(View.VISIBLE);
        } else {
            holder.fbImageView.setVisibility(View.GONE);
        }

        if (!leaderboardUserDetails.get(position).getScoring_unit().equalsIgnoreCase("None")) {

            // For challenges, a non-empty today score is appended, for example "Reps : 50 (Today's
            // Score: 10)". This applies to every user's row.
            if (wodWorkouts.is_challenge()) {

                // The current user's row shows the edit icon only when a today score exists.
                if ((leaderboardUserDetails.get(position).getUser_id()).equalsIgnoreCase(pref.getString("USERID", ""))) {
                    if (leaderboardUserDetails.get(position).getToday_score() != null && !leaderboardUserDetails.get(position).getToday_score().isEmpty()) {
                        holder.editImageview.setVisibility(View.VISIBLE);
                        holder.pointsLabel.setText(leaderboardUserDetails.get(position).getScoring_type() + " : " + leaderboardUserDetails.get(position).getScore() + " (Today's Score: " + leaderboardUserDetails.get(position).getToday_score() + ")");
                    } else {
                        holder.editImageview.setVisibility(View.GONE);
                    }
                } else {
                    holder.editImageview.setVisibility(View.GONE);

                    if (leaderboardUserDetails.get(position).getToday_score() != null && !leaderboardUserDetails.get(position).getToday_score().isEmpty()) {
                        holder.pointsLabel.setText(leaderboardUserDetails.get(position).getScoring_type() + " : " + leaderboardUserDetails.get(position).getScore() + " (Today's Score: " + leaderboardUserDetails.get(position).getToday_score() + ")");
                    }
                }
            } else {
                // Outside challenges, the edit icon shows for the current user's row whenever the
                // workout is scored.
                if ((leaderboardUserDetails.get(position).getUser_id()).equalsIgnoreCase(pref.getString("USERID", ""))) {
                    holder.editImageview.setVisibility(View.VISIBLE);
                } else {
                    holder.editImageview.setVisibility(View.GONE);
                }
            }
        } else {
            holder.editImageview.setVisibility(View.GONE);
        }

        // The listener captures the position passed to this bind, so it reads the row that was
        // bound here.
        holder.editImageview.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                wodWorkouts.setComments(leaderboardUserDetails.get(position).getComments());
                wodWorkouts.setWorkout_time(leaderboardUserDetails.get(position).getWorkout_time());
                wodWorkouts.setIs_favorite(leaderboardUserDetails.get(position).getIs_favorite());

                // For challenges, the score copied is today's score. When that is empty, the
                // shared workout keeps whatever score it already had.
                if (wodWorkouts.is_challenge()) {
                    if (leaderboardUserDetails.get(position).getToday_score() != null && !leaderboardUserDetails.get(position).getToday_score().isEmpty()) {
                        wodWorkouts.setScore(leaderboardUserDetails.get(position).getToday_score());
                    }
                } else {
                    wodWorkouts.setScore(leaderboardUserDetails.get(position).getScore());
                }
                Intent intent = new Intent(context, SaveWorkoutActivity.class);
                intent.putExtra("wodWorkouts", wodWorkouts);
                // Tells SaveWorkoutActivity that it is editing an existing score.
                intent.putExtra("isFromEditScoreScreen", true);
                context.startActivity(intent);
            }
        });
    }

    @Override
    @android.support.annotation.NonNull
    public FeedsAdapter.LeaderBoardViewHolder onCreateViewHolder(@android.support.annotation.NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_layout_feed, parent, false);
        return new FeedsAdapter.LeaderBoardViewHolder(v, parent.getContext());
    }

    /**
     * Base callback that only holds the row's progress bar. Its methods do nothing, and the
     * anonymous subclasses in onBindViewHolder override both to hide the bar.
     */
    private class ImageLoadedCallback implements Callback {
        ProgressBar progressBar;

        ImageLoadedCallback(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onSuccess() {

        }

        @Override
        public void onError() {

        }
    }
}
