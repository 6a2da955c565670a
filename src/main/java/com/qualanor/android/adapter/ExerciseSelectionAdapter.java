/*
 * Shows a list of workouts as cards in a RecyclerView, with an optional header row for the list's
 * description. getItemViewType picks the header type only for position 0, and only when the shared
 * WODWorkoutList has a non-empty description. onCreateViewHolder inflates the matching layout and
 * records parent and header heights in fields. onBindViewHolder later uses those fields to size
 * each card so about three cards fit below the header. Each card loads its image with Glide and
 * shows group or location, dates and score state. A short click opens ExercisesDetailActivity for
 * that workout.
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
import com.qualanor.android.model.WODWorkoutList;
import com.qualanor.android.model.WODWorkouts;

import java.util.List;

public class ExerciseSelectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * One card is bound per element. The card at a given adapter position reads the element at
     * that same index.
     */
    private List<WODWorkouts> workouts;
    /**
     * List-level data that every card shares: the header description, group name and start and end
     * dates.
     */
    private WODWorkoutList wodWorkoutList;
    private Context context;
    /**
     * Name of the private preferences file. It supplies the stored location name and the
     * "isFromTrainingPlans" flag read during binding.
     */
    private static final String PREFS_FILE = "WODGlobalPrefs";
    private SharedPreferences pref;
    /**
     * Characters Uri.encode leaves unescaped. Letters and digits are never escaped, and these keep
     * a URL's structure and existing %-escapes intact, while a space is turned into %20.
     */
    static private final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~\'%";
    /**
     * Parent height captured when a card holder is created. It is 0 until the first card holder
     * exists.
     */
    private int cellHeight;
    /**
     * Natural height of the header layout. It stays 0 when no header holder has been created, so
     * cards then split the whole parent height.
     */
    private int headerCellHeight;

    public ExerciseSelectionAdapter(List<WODWorkouts> workouts, WODWorkoutList wodWorkoutList, Context context) {
        this.workouts = workouts;
        this.wodWorkoutList = wodWorkoutList;
        this.context = context;
        pref = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    @Override
    public int getItemCount() {
        // The header does not add a row, so the count equals the number of workouts.
        return workouts.size();
    }

    public int getItemViewType(int position) {
        // A header exists only when the list description is non-null and non-empty. Type 1 is the
        // header and type 0 is a workout card.
        final boolean isHeaderViewPresent = (wodWorkoutList.getDescription() != null && !wodWorkoutList.getDescription().isEmpty());
        if (position == 0 && isHeaderViewPresent) {
            return 1;
        } else {
            return 0;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            // Uses the RecyclerView's measured height at creation time as the space that cards
            // divide between them.
            cellHeight = parent.getMeasuredHeight();
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_layout_exercises_selection, parent, false);
            return new WorkoutViewHolder(v, parent.getContext());
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_layout_exercises_selection_header, parent, false);
            // Measures with UNSPECIFIED specs before the view is attached, so the header reports
            // the height its content needs.
            v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            headerCellHeight = v.getMeasuredHeight();
            return new HeaderViewHolder(v, parent.getContext());
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Both fonts are loaded from the app's assets on every bind and applied to the views
        // below.
        Typeface typeface = Typeface.createFromAsset(context.getResources().getAssets(), "RobotoCondensed-Regular.ttf");
        Typeface typefaceBold = Typeface.createFromAsset(context.getResources().getAssets(), "RobotoCondensed-Bold.ttf");

        if (holder instanceof WorkoutViewHolder) {
            final WorkoutViewHolder workoutViewHolder = (WorkoutViewHolder) holder;

            // Takes the space left under the header, splits it into three and subtracts 10 for
            // margins. For example, a 1500 parent with a 300 header gives (1500 - 300) / 3 - 10 =
            // 390.
            int cellHeightValue = (cellHeight - headerCellHeight) / 3 - 10;

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cellHeightValue);
            // A 5-pixel margin on every side separates adjacent cards.
            layoutParams.setMargins(5, 5, 5, 5);
            workoutViewHolder.itemView.setLayoutParams(layoutParams);

            workoutViewHolder.vTitle.setText(workouts.get(position).getName());
            if (workouts.get(position).getDescription() != null && !workouts.get(position).getDescription().isEmpty()) {
                workoutViewHolder.vDesc.setText(workouts.get(position).getDescription());
                workoutViewHolder.vDesc.setTypeface(typeface);
            } else {
                // Cleared explicitly because holders are recycled, so an earlier workout's
                // description would otherwise remain.
                workoutViewHolder.vDesc.setText("");
            }


            workoutViewHolder.vTitle.setTypeface(typefaceBold);

            workoutViewHolder.scoreLabel.setTypeface(typeface);
            workoutViewHolder.scoreTx.setTypeface(typefaceBold);

            // The spinner shows until one of the Glide targets below reports a loaded image and
            // hides it.
            workoutViewHolder.progressBar.setVisibility(View.VISIBLE);
            if (workouts.get(position).getWorkout_image_url() != null && !workouts.get(position).getWorkout_image_url().isEmpty()) {
                // Escapes the stored URL with the allowed set before parsing, so characters such
                // as spaces do not break the request.
                final Uri imageUri = Uri.parse(Uri.encode(workouts.get(position).getWorkout_image_url(), ALLOWED_URI_CHARS));

                // The logo is shown while loading and if the request fails.
                Glide.with(context)
                        .load(imageUri)
                        .error(R.drawable.homepage_logo)
                        .placeholder(R.drawable.homepage_logo)
                        .into(new GlideDrawableImageViewTarget(workoutViewHolder.workoutImageView) {
                            @Override
                            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                super.onResourceReady(resource, glideAnimation);
                                // After the first result arrives, the same URI is loaded again.
                                // Only this second target sets the crop scale type and hides the
                                // spinner.
                                Glide.with(context).load(imageUri).into(new GlideDrawableImageViewTarget(workoutViewHolder.workoutImageView) {
                                    @Override
                                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                        super.onResourceReady(resource, glideAnimation);
                                        // Photos fill the card with CENTER_CROP. The logo
                                        // fallbacks use CENTER_INSIDE so the logo is not cut off.
                                        workoutViewHolder.workoutImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        workoutViewHolder.progressBar.setVisibility(View.GONE);
                                    }
                                });
                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                super.onLoadFailed(e, errorDrawable);
                                // On failure the logo is loaded into the image view so the spinner
                                // can be hidden once it is ready.
                                Glide.with(context).load(R.drawable.homepage_logo).into(new GlideDrawableImageViewTarget(workoutViewHolder.workoutImageView) {
                                    @Override
                                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                        super.onResourceReady(resource, glideAnimation);
                                        workoutViewHolder.workoutImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                        workoutViewHolder.progressBar.setVisibility(View.GONE);
                                    }
                                });
                            }
                        });
            } else {
                // With no image URL, the logo is loaded directly and the spinner is hidden when it
                // is ready.
                Glide.with(context).load(R.drawable.homepage_logo).into(new GlideDrawableImageViewTarget(workoutViewHolder.workoutImageView) {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        super.onResourceReady(resource, glideAnimation);
                        workoutViewHolder.workoutImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        workoutViewHolder.progressBar.setVisibility(View.GONE);
                    }
                });
            }

            // A non-empty group name takes precedence and shows the group icon. Otherwise the
            // location icon is shown with the stored "LocationName", which is null when the key
            // was never saved.
            if (wodWorkoutList.getGroup_name() != null && !wodWorkoutList.getGroup_name().isEmpty()) {
                workoutViewHolder.locationImageView.setImageResource(R.drawable.group);
                workoutViewHolder.locationNameTxtView.setText(wodWorkoutList.getGroup_name());
                workoutViewHolder.locationNameTxtView.setTypeface(typeface);

            } else {
                workoutViewHolder.locationImageView.setImageResource(R.drawable.location);
                workoutViewHolder.locationNameTxtView.setText(pref.getString("LocationName", null));
                workoutViewHolder.locationNameTxtView.setTypeface(typeface);
            }
            // Hidden first so a recycled card never shows dates when the list has no start date.
            workoutViewHolder.calenderLayout.setVisibility(View.INVISIBLE);
            if (wodWorkoutList.getStarting_date() != null && !wodWorkoutList.getStarting_date().isEmpty()) {
                workoutViewHolder.calenderLayout.setVisibility(View.VISIBLE);

                // Matching dates, compared case-insensitively, show once. Otherwise the text
                // becomes "start - end".
                if (wodWorkoutList.getStarting_date().equalsIgnoreCase(wodWorkoutList.getEnding_date())) {
                    workoutViewHolder.calenderDateTxtView.setText(wodWorkoutList.getStarting_date());
                } else {
                    workoutViewHolder.calenderDateTxtView.setText(wodWorkoutList.getStarting_date() + " - " + wodWorkoutList.getEnding_date());
                }
            } else {
                workoutViewHolder.calenderLayout.setVisibility(View.INVISIBLE);

            }
            // Check mark and score views are reset to hidden before deciding, because the holder
            // may have shown them for another workout.
            workoutViewHolder.checkImageview.setVisibility(View.INVISIBLE);
            workoutViewHolder.scoreLabel.setVisibility(View.INVISIBLE);
            workoutViewHolder.scoreTx.setVisibility(View.INVISIBLE);
            // A null or 0 status leaves the card unmarked. Any other value shows the check mark.
            if (workouts.get(position).getStatus() != null && workouts.get(position).getStatus() != 0) {
                workoutViewHolder.checkImageview.setVisibility(View.VISIBLE);
                // While "isFromTrainingPlans" is true, completed cards show only the check mark
                // and no score.
                if (!pref.getBoolean("isFromTrainingPlans", false)) {
                    // A scoring unit of "None" keeps score views hidden. Otherwise the scoring
                    // type becomes the label and the score the value.
                    if (!workouts.get(position).getScoring_unit().equalsIgnoreCase("None")) {
                        workoutViewHolder.scoreLabel.setVisibility(View.VISIBLE);
                        workoutViewHolder.scoreTx.setVisibility(View.VISIBLE);
                        workoutViewHolder.scoreLabel.setText(workouts.get(position).getScoring_type());
                        workoutViewHolder.scoreTx.setText(workouts.get(position).getScore());
                    }

                }
            } else {
                workoutViewHolder.checkImageview.setVisibility(View.INVISIBLE);
                workoutViewHolder.scoreLabel.setVisibility(View.INVISIBLE);
                workoutViewHolder.scoreTx.setVisibility(View.INVISIBLE);
            }
            // Set on every bind so the listener refers to this adapter's workouts. The holder
            // forwards both short and long clicks here.
            workoutViewHolder.setClickListener(new WorkoutViewHolder.ClickListener() {
                public void onClick(View view, int position, boolean isLongClick, Context context) {

                    // Long clicks are ignored. A short click sends the workout at the clicked
                    // layout position to the detail screen as the "wodWorkouts" extra.
                    if (!isLongClick) {

                        Intent intent = new Intent(context, ExercisesDetailActivity.class);
                        intent.putExtra("wodWorkouts", workouts.get(position));
                        context.startActivity(intent);

                    }
                }
            });
        } else {
            // Any holder that is not a WorkoutViewHolder is the header. It shows the list
            // description in bold.
            final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.overviewTxt.setText(wodWorkoutList.getDescription());
            headerViewHolder.overviewTxt.setTypeface(typefaceBold);
        }

    }

    /**
     * Holds one card's views and passes both click kinds to a single ClickListener, flagged by
     * isLongClick. setClickListener must run before the first click, because both handlers call
     * clickListener directly.
     */
    private static class WorkoutViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView vTitle;
        TextView vDesc;
        TextView scoreTx;
        TextView scoreLabel;
        protected TextView locationNameTxtView;
        TextView calenderDateTxtView;
        Context context;
        private LinearLayout calenderLayout;
        private ClickListener clickListener;
        protected ImageView locationImageView;
        protected ImageView workoutImageView;
        protected ImageView checkImageview;
        ProgressBar progressBar;

        WorkoutViewHolder(View v, Context context) {
            super(v);
            this.context = context;
            vTitle = (TextView) v.findViewById(R.id.title);
            vDesc = (TextView) v.findViewById(R.id.overviewTxtView);
            scoreTx = (TextView) v.findViewById(R.id.scoreTx);
            scoreLabel = (TextView) v.findViewById(R.id.scoreLabel);
            locationNameTxtView = (TextView) v.findViewById(R.id.locationNameTxtView);
            calenderDateTxtView = (TextView) v.findViewById(R.id.calenderDateTxtView);
            calenderLayout = (LinearLayout) v.findViewById(R.id.calenderLayout);
            locationImageView = (ImageView) v.findViewById(R.id.locationImageView);
            workoutImageView = (ImageView) v.findViewById(R.id.workoutImageView);
            checkImageview = (ImageView) v.findViewById(R.id.checkImageview);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);



            // Provide a reference to the views for each data item
            // Complex data items may need more than one view per item, and
            // you provide access to all the views for a data item in a view holder
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getLayoutPosition gives the position the user sees at the time of the click, not the
            // one from bind time.
            clickListener.onClick(view, getLayoutPosition(), false, context);

        }

        /**
         * Callback that receives the view, the clicked position, whether the press was long, and
         * the holder's context.
         */
        interface ClickListener {
            void onClick(View view, int position, boolean isLongClick, Context context);
        }

        void setClickListener(ClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public boolean onLongClick(View view) {
            clickListener.onClick(view, getLayoutPosition(), true, context);
            // Returning true consumes the long press, so no ordinary click is sent after it.
            return true;
        }
    }

    /**
     * Holds the header row's description text view.
     */
    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView overviewTxt;
        Context context;

        HeaderViewHolder(View v, Context context) {
            super(v);
            this.context = context;
            overviewTxt = (TextView) v.findViewById(R.id.overviewTxt);
        }
    }
}
