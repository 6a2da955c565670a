/*
 * Binds a list of purchased training plans to RecyclerView cards, each showing a name,
 * description, group or location line, a remote image and an optional video play button.
 * onCreateViewHolder records the parent's measured height and inflates a card. onBindViewHolder
 * then sizes the card from that height, fills its views and wires its clicks. Glide callbacks hide
 * the card's progress bar once an image is shown. A tap opens PurchasedPlanActivity with the plan,
 * and the play button opens YouTubeVideoPlayerActivity when a video ID is found in the plan's
 * video URL.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.qualanor.android.R;
import com.qualanor.android.activity.PurchasedPlanActivity;
import com.qualanor.android.activity.YouTubeVideoPlayerActivity;
import com.qualanor.android.model.WODTrainingPlanDetails;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrainingPlansPurchasedAdapter extends RecyclerView.Adapter<TrainingPlansPurchasedAdapter.WorkoutViewHolder> {

    /**
     * Name of the app-wide preferences file, which the constructor opens in private mode.
     */
    private static final String PREFS_FILE = "WODGlobalPrefs";
    private List<WODTrainingPlanDetails> wodTrainingPlanDetailsList;
    private SharedPreferences pref;
    private Context context;
    /**
     * Parent height captured in onCreateViewHolder; each bound card takes a third of it minus 10
     * px.
     */
    private int cellHeight;
    /**
     * Characters that Uri.encode leaves as they are, in addition to letters, digits and its own
     * unreserved set. Keeping '/', ':', '?', '&', '=' and '%' preserves the URL's structure and
     * any existing escapes.
     */
    private static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";

    public TrainingPlansPurchasedAdapter(List<WODTrainingPlanDetails> wodTrainingPlanDetailsList, Context context){
        this.wodTrainingPlanDetailsList = wodTrainingPlanDetailsList;
        this.context = context;
        pref = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }
    @Override
    public int getItemCount() {
        return wodTrainingPlanDetailsList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final WorkoutViewHolder workoutViewHolder, @SuppressLint("RecyclerView") final int position) {
        // Both condensed fonts are read from the app's assets on every bind.
        Typeface robotoRegularTypeface = Typeface.createFromAsset(context.getResources().getAssets(), "RobotoCondensed-Regular.ttf");
        Typeface robotoBoldTypeface = Typeface.createFromAsset(context.getResources().getAssets(), "RobotoCondensed-Bold.ttf");
        // Example: a parent measured at 1500 px gives cards 1500/3 - 10 = 490 px tall, with 5 px
        // margins on each side, so about three cards fill the list.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellHeight/3 - 10);
        lp.setMargins(5,5,5,5);
        workoutViewHolder.itemView.setLayoutParams(lp);
        workoutViewHolder.vTitle.setText(wodTrainingPlanDetailsList.get(position).getName());
        // The text is cleared because holders are recycled and would otherwise keep the previous
        // plan's description.
        if(wodTrainingPlanDetailsList.get(position).getDescription().isEmpty()) {
            workoutViewHolder.vDesc.setText("");
        }else{
            workoutViewHolder.vDesc.setText(wodTrainingPlanDetailsList.get(position).getDescription());
            workoutViewHolder.vDesc.setTypeface(robotoRegularTypeface);
        }
        workoutViewHolder.vTitle.setTypeface(robotoBoldTypeface);

        // A non-null, non-empty groups string takes precedence: it shows the group icon with the
        // groups text. Otherwise the location icon and location text are shown.
        if(wodTrainingPlanDetailsList.get(position).getGroups() != null && !wodTrainingPlanDetailsList.get(position).getGroups().isEmpty()) {
            workoutViewHolder.locationImageView.setImageResource(R.drawable.group);
            workoutViewHolder.locationNameTxtView.setText(wodTrainingPlanDetailsList.get(position).getGroups());
            workoutViewHolder.locationNameTxtView.setTypeface(robotoRegularTypeface);
        }else{
            workoutViewHolder.locationImageView.setImageResource(R.drawable.location);
            workoutViewHolder.locationNameTxtView.setText(wodTrainingPlanDetailsList.get(position).getLocation());
            workoutViewHolder.locationNameTxtView.setTypeface(robotoRegularTypeface);
        }

        // The progress bar is shown on every bind and hidden only from a Glide callback below.
        workoutViewHolder.progressBar.setVisibility(View.VISIBLE);
        if(wodTrainingPlanDetailsList.get(position).getImage_url() != null &&
                !wodTrainingPlanDetailsList.get(position).getImage_url().isEmpty()) {
            // Characters outside the allowed set are percent-encoded before parsing; for example
            // "a b.jpg" becomes "a%20b.jpg".
            final Uri imgUri =
                    Uri.parse(Uri.encode(wodTrainingPlanDetailsList.get(position).getImage_url(),
                            ALLOWED_URI_CHARS));
            // The logo serves as both placeholder and error image while the request runs. The
            // callbacks below replace it once the request settles.
            Glide.with(context)
                    .load(imgUri)
                    .error(R.drawable.homepage_logo)
                    .placeholder(R.drawable.homepage_logo)
                    .into(new GlideDrawableImageViewTarget(workoutViewHolder.workoutImageView) {
                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                            // After the first load succeeds, the same URI is loaded again into the
                            // same view. That second target switches to CENTER_CROP and only then
                            // hides the progress bar.
                            super.onResourceReady(resource, animation);
                            Glide.with(context)
                                    .load(imgUri)
                                    .into(new GlideDrawableImageViewTarget(workoutViewHolder.workoutImageView) {
                                        @Override
                                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                                            super.onResourceReady(resource, animation);
                                            workoutViewHolder.workoutImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                            workoutViewHolder.progressBar.setVisibility(View.GONE);
                                        }
                                    });
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            // On failure the logo is loaded explicitly so that its CENTER_INSIDE
                            // scale type can be set and the progress bar hidden.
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
        }else {
            // With no image URL the logo is shown centered inside the view.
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
        // The listener ignores the layoutPosition it receives and uses the position captured at
        // bind time. Long clicks reach it but do nothing.
        workoutViewHolder.setClickListener(new WorkoutViewHolder.ClickListener() {
            @Override
            public void onClick(View v, int layoutPosition, boolean isLongClick, Context context) {
                if(!isLongClick){
                    Intent planIntent = new Intent(context, PurchasedPlanActivity.class);
                    // The plan goes in as a Serializable extra.
                    planIntent.putExtra("purchased_plans", wodTrainingPlanDetailsList.get(position));
                    context.startActivity(planIntent);
                }
            }
        });
        // Both video overlays are hidden first, so a recycled card shows them only when this
        // plan's video URL matches.
        workoutViewHolder.playButtonLayout.setVisibility(View.INVISIBLE);
        workoutViewHolder.exerciseImageViewLayout.setVisibility(View.INVISIBLE);
        if(wodTrainingPlanDetailsList.get(position).getVideo_url() != null) {
            String video_url = wodTrainingPlanDetailsList.get(position).getVideo_url();

            String pattern = "(?<=(v=|v/))([-a-zA-Z0-9_]+)|(?<=youtu\\.be/)([-a-zA-Z0-9_]+)";
            Pattern compiledPattern = Pattern.compile(pattern);
            Matcher matcher = compiledPattern.matcher(video_url);

            if (matcher.find()) {
                workoutViewHolder.playButtonLayout.setVisibility(View.VISIBLE);
                workoutViewHolder.exerciseImageViewLayout.setVisibility(View.VISIBLE);
            }
        }
        // Set after the holder's constructor, so this replaces the holder as the play button's
        // click handler; the button's long click still goes to the holder.
        workoutViewHolder.playButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The regex is run again at click time and the whole match is sent as the
                // "VIDEOID" extra; with no match the tap does nothing.
                if(wodTrainingPlanDetailsList.get(position).getVideo_url() != null) {
                    String video_url = wodTrainingPlanDetailsList.get(position).getVideo_url();

                    String pattern = "(?<=(v=|v/))([-a-zA-Z0-9_]+)|(?<=youtu\\.be/)([-a-zA-Z0-9_]+)";
                    Pattern compiledPattern = Pattern.compile(pattern);
                    Matcher matcher = compiledPattern.matcher(video_url);

                    if (matcher.find()) {
                        Intent videoIntent = new Intent(context, YouTubeVideoPlayerActivity.class);
                        videoIntent.putExtra("VIDEOID", matcher.group());
                        context.startActivity(videoIntent);
                    }
                }
            }
        });
    }

    @NonNull
    @Override
    public WorkoutViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.card_layout_plans_purchased, viewGroup, false);
        // Stored for onBindViewHolder's card height; it reflects the parent's measurement when
        // this holder is created.
        cellHeight = viewGroup.getMeasuredHeight();
        return new WorkoutViewHolder(view, viewGroup.getContext());
    }

    /**
     * Looks up the card's views once. It forwards taps and long taps on the card and the play
     * button to the ClickListener set during bind, passing the current layout position and the
     * context it was built with.
     */
    static class WorkoutViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        TextView vTitle, vDesc;
        Context context;
        protected ImageView workoutImageView;
        protected TextView locationNameTxtView;
        protected ImageView locationImageView;
        ProgressBar progressBar;
        RelativeLayout playButtonLayout, exerciseImageViewLayout;
        private ClickListener clickListener;

        WorkoutViewHolder(View v, Context context) {
            super(v);
            this.context = context;
            vTitle = (TextView) v.findViewById(R.id.title);
            vDesc = (TextView) v.findViewById(R.id.overviewTxtView);
            workoutImageView = (ImageView) v.findViewById(R.id.workoutImageView);
            locationNameTxtView = (TextView) v.findViewById(R.id.locationNameTxtView);
            locationImageView = (ImageView) v.findViewById(R.id.locationImageView);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
            playButtonLayout = (RelativeLayout) v.findViewById(R.id.playButtonLayout);
            exerciseImageViewLayout = (RelativeLayout) v.findViewById(R.id.exerciseImageViewLayout);
            // Both handlers call the listener directly, so setClickListener has to run before the
            // first tap.
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
            playButtonLayout.setOnClickListener(this);
            playButtonLayout.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onClick(v, getLayoutPosition(), false, context);
        }


        @Override
        public boolean onLongClick(View v) {
            clickListener.onClick(v, getLayoutPosition(), true, context);
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }

        void setClickListener(ClickListener clickListener) {
            this.clickListener = clickListener;
        }

        /**
         * One callback serves both gestures; isLongClick tells them apart.
         */
        interface ClickListener {
            void onClick(View v, int position, boolean isLongClick, Context context);
        }
    }
}
