/*
 * Binds leaderboard entries into RecyclerView cards. Each card shows a 1-based rank, the username
 * and a profile picture loaded through Picasso, with a spinner until loading ends. It then shows
 * either a score with its label or a check mark when the scoring unit is "None". The user id
 * stored under "USERID" in the "WODGlobalPrefs" preferences decides which row gets the edit icon,
 * and challenge workouts also get a "Today's Score" line. Tapping edit copies that row's data into
 * the shared WODWorkouts object and opens SaveWorkoutActivity in edit mode.
 */
package com.qualanor.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class LeaderBoardsAdapter extends RecyclerView.Adapter<LeaderBoardsAdapter.LeaderBoardViewHolder> {
    /**
     * Order of this list sets the displayed rank, and its size is the row count.
     */
    private List<WODLeaderboardUserDetails> leaderboardUserDetails;
    private Context context;
    /**
     * Single workout instance shared by every row; each edit click overwrites its comments, time,
     * favorite flag and possibly score before sending it on, so values from an earlier click can
     * remain.
     */
    private WODWorkouts wodWorkouts;
    private SharedPreferences pref;
    private final static String PREFS_FILE = "WODGlobalPrefs";

    public LeaderBoardsAdapter(List<WODLeaderboardUserDetails> leaderboardUserDetails, WODWorkouts wodWorkouts, Context context) {
        this.leaderboardUserDetails = leaderboardUserDetails;
        this.wodWorkouts = wodWorkouts;
        this.context = context;
        // Read on every bind to get the current user's id for the edit-icon checks.
        this.pref = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    @Override
    public int getItemCount() {
        return leaderboardUserDetails.size();
    }

    /**
     * used to bind items to the layout
     */
    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(@NonNull final LeaderBoardViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        // Both typefaces are built from assets on each bind: regular for labels, bold for name,
        // rank and score.
        android.graphics.Typeface typeface = android.graphics.Typeface.createFromAsset(context.getResources().getAssets(), "RobotoCondensed-Regular.ttf");
        android.graphics.Typeface typefaceBold = android.graphics.Typeface.createFromAsset(context.getResources().getAssets(), "RobotoCondensed-Bold.ttf");

        holder.userNameTxt.setText(leaderboardUserDetails.get(position).getUser_username());
        holder.userNameTxt.setTypeface(typefaceBold);
        // Rank comes from position, not score, so position 0 shows "1" and position 4 shows "5".
        holder.numberTxt.setText(String.valueOf(position + 1));
        holder.numberTxt.setTypeface(typefaceBold);

        // Holders are recycled, so the spinner is reshown before every load. Both callback methods
        // hide it, so it disappears whether the image loads or fails.
        holder.progressBar.setVisibility(View.VISIBLE);
        if (leaderboardUserDetails.get(position).getUser_image() != null) {
            // Uri.encode percent-escapes every character except letters, digits and
            // ALLOWED_URI_CHARS. URL delimiters such as / : ? & stay intact, and '%' is kept so
            // sequences already escaped are not escaped twice. For example, "a b.jpg" becomes
            // "a%20b.jpg".
            Uri uri = Uri.parse(Uri.encode(leaderboardUserDetails.get(position).getUser_image(), ALLOWED_URI_CHARS));
            // Image is scaled to 300x300 and center-cropped; the profile drawable serves as both
            // placeholder and error image.
            Picasso.with(context)
                    .load(uri)
                    .placeholder(R.drawable.profile)
                    .error(R.drawable.profile)
                    .resize(300, 300)
                    .centerCrop()
                    .into(holder.profileImageView, new ImageLoadedCallback(holder.progressBar) {
                        @Override
                        public void onSuccess() {
                            // The progressBar here is the ImageLoadedCallback field, which
                            // captured this holder's bar at bind time.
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
            // With no image string the local profile drawable is still loaded through Picasso, so
            // the same callback hides the spinner.
            Picasso.with(context).load(R.drawable.profile).placeholder(R.drawable.profile)
                    .into(holder.profileImageView, new ImageLoadedCallback(holder.progressBar) {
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

        // Compared case-insensitively, so "none" or "NONE" also swap the score for the check mark.
        if (leaderboardUserDetails.get(position).getScoring_unit().equalsIgnoreCase("None")) {
            holder.pointsTxt.setVisibility(View.INVISIBLE);
            holder.pointsLabel.setVisibility(View.INVISIBLE);
            holder.checkImageview.setVisibility(View.VISIBLE);
        } else {
            holder.pointsTxt.setVisibility(View.VISIBLE);
            holder.pointsLabel.setVisibility(View.VISIBLE);
            holder.checkImageview.setVisibility(View.INVISIBLE);
            // Score and scoring type are shown as given, with no formatting.
            holder.pointsTxt.setText(leaderboardUserDetails.get(position).getScore());
            holder.pointsTxt.setTypeface(typefaceBold);
            holder.pointsLabel.setTypeface(typeface);
            holder.pointsLabel.setText(leaderboardUserDetails.get(position).getScoring_type());
        }

        // Rules for the edit icon and today label: unit "None" hides both. In a challenge, the
        // today label shows on any row with a non-empty today score, but the edit icon shows only
        // on the current user's row when it has one. Outside a challenge, the label is hidden and
        // the edit icon shows only on the current user's row. Every branch sets both views because
        // a recycled holder keeps the previous row's visibility.
        if (!leaderboardUserDetails.get(position).getScoring_unit().equalsIgnoreCase("None")) {
            if (wodWorkouts.is_challenge()) {
                // User ids are matched case-insensitively against the stored id.
                if (leaderboardUserDetails.get(position).getUser_id().equalsIgnoreCase(pref.getString("USERID", ""))) {
                    if (leaderboardUserDetails.get(position).getToday_score() != null && !leaderboardUserDetails.get(position).getToday_score().isEmpty()) {
                        holder.todayScoreLabel.setVisibility(View.VISIBLE);
                        holder.editImageview.setVisibility(View.VISIBLE);
                        holder.todayScoreLabel.setText("Today's Score: " + leaderboardUserDetails.get(position).getToday_score());
                        holder.todayScoreLabel.setTypeface(typeface);
                    } else {
                        holder.todayScoreLabel.setVisibility(View.GONE);
                        holder.editImageview.setVisibility(View.GONE);
                    }
                } else {
                    holder.editImageview.setVisibility(View.GONE);
                    if (leaderboardUserDetails.get(position).getToday_score() != null && !leaderboardUserDetails.get(position).getToday_score().isEmpty()) {
                        holder.todayScoreLabel.setVisibility(View.VISIBLE);
                        holder.todayScoreLabel.setText("Today's Score: " + leaderboardUserDetails.get(position).getToday_score());
                        holder.todayScoreLabel.setTypeface(typeface);
                    } else {
                        holder.todayScoreLabel.setVisibility(View.GONE);
                    }
                }
            } else {
                holder.todayScoreLabel.setVisibility(View.GONE);
                if (leaderboardUserDetails.get(position).getUser_id().equalsIgnoreCase(pref.getString("USERID", ""))) {
                    holder.editImageview.setVisibility(View.VISIBLE);
                } else {
                    holder.editImageview.setVisibility(View.GONE);
                }
            }
        } else {
            holder.editImageview.setVisibility(View.GONE);
            holder.todayScoreLabel.setVisibility(View.GONE);
        }

        // Listener is attached on every bind, but a GONE icon receives no taps. It reads the row
        // through the captured position.
        holder.editImageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wodWorkouts.setComments(leaderboardUserDetails.get(position).getComments());
                wodWorkouts.setWorkout_time(leaderboardUserDetails.get(position).getWorkout_time());
                wodWorkouts.setIs_favorite(leaderboardUserDetails.get(position).getIs_favorite());
                // In a challenge the score is replaced only when a today score exists; otherwise
                // the workout keeps whatever score it already held.
                if (wodWorkouts.is_challenge()) {
                    if (leaderboardUserDetails.get(position).getToday_score() != null && !leaderboardUserDetails.get(position).getToday_score().isEmpty()) {
                        wodWorkouts.setScore(leaderboardUserDetails.get(position).getToday_score());
                    }
                } else {
                    wodWorkouts.setScore(leaderboardUserDetails.get(position).getScore());
                }
                Intent saveWorkoutActivityIntent = new Intent(context, SaveWorkoutActivity.class);
                // The whole modified workout travels as an extra, and the boolean tells the next
                // screen it is editing an existing score.
                saveWorkoutActivityIntent.putExtra("wodWorkouts", wodWorkouts);
                saveWorkoutActivityIntent.putExtra("isFromEditScoreScreen", true);
                context.startActivity(saveWorkoutActivityIntent);
            }
        });
    }

    /**
     * called to inflate the layout file
     */
    @NonNull
    @Override
    public LeaderBoardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_layout_leaderboard, parent, false);
        // Holder keeps the parent's context; binding itself uses the adapter's context.
        LeaderBoardViewHolder leaderBoardViewHolder = new LeaderBoardViewHolder(v, parent.getContext());
        return leaderBoardViewHolder;
    }

    /**
     * responsible for caching the view and its items
     */
    static class LeaderBoardViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once here so binding does not repeat findViewById.
         */
        TextView userNameTxt, pointsTxt, pointsLabel, numberTxt, todayScoreLabel;
        ImageView profileImageView, checkImageview, editImageview;
        ProgressBar progressBar;
        Context context;

        LeaderBoardViewHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;
            userNameTxt = itemView.findViewById(R.id.userNameTxt);
            pointsTxt = itemView.findViewById(R.id.pointsTxt);
            pointsLabel = itemView.findViewById(R.id.pointsLabel);
            numberTxt = itemView.findViewById(R.id.numberTxt);
            todayScoreLabel = itemView.findViewById(R.id.todayScoreLabel);
            profileImageView = itemView.findViewById(R.id.profileImageView);
            checkImageview = itemView.findViewById(R.id.checkImageview);
            editImageview = itemView.findViewById(R.id.editImageview);
            progressBar = itemView.findViewById(R.id.progressBar);
        }
    }

    /**
     * Base callback with empty methods; each bind overrides both to hide the stored progress bar.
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

    /**
     * Characters that Uri.encode must leave unescaped when building the profile image URI.
     */
    private final static String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";
}
