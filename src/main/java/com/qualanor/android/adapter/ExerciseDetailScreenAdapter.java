/*
 * Fills a RecyclerView with one workout's detail: a video thumbnail or description header at the
 * top, exercise and widget rows in the middle, and a submit button in the last row.
 * getItemViewType chooses each row's kind from its position, the workout's video URL, description
 * and scoring type, and the "isFromTrainingPlans" preference. onCreateViewHolder inflates the
 * matching layout and onBindViewHolder fills it, loading images, wiring PDF and YouTube buttons,
 * and setting up the footer. The footer either opens SaveWorkoutActivity, pausing the host's timer
 * first, or posts a plan-completion request through submitPlanCompletedTask. The footer's timer
 * calls cast the stored context to ExercisesDetailActivity, so the adapter must be built with that
 * activity.
 */
package com.qualanor.android.adapter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.inthecheesefactory.thecheeselibrary.widget.AdjustableImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.qualanor.android.R;
import com.qualanor.android.activity.ExercisesDetailActivity;
import com.qualanor.android.activity.PDFViewerActivity;
import com.qualanor.android.activity.SaveWorkoutActivity;
import com.qualanor.android.activity.YouTubeVideoPlayerActivity;
import com.qualanor.android.activity.tasks.WODPlanCompleteTask;
import com.qualanor.android.model.Request.WODPlanCompleteRequest;
import com.qualanor.android.model.Response.WODPostResponse;
import com.qualanor.android.model.WODExercises;
import com.qualanor.android.model.WODWorkoutAttributes;
import com.qualanor.android.model.WODWorkouts;
import com.qualanor.android.utils.Utils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.http.HttpStatus;

/**
 * Each entry of the exercises list is one row, and the workout object, the two origin flags and
 * the shared preferences are read again on every bind and click rather than copied into the
 * holders. Header, video and footer rows are not added as extra items: they take the place of list
 * entries at position 0, 1 or the last position.
 */
public class ExerciseDetailScreenAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private static final String     ALLOWED_URI_CHARS             = "@#&=*+-_.,:!?()/~'%";
    private List<WODExercises>      exercises;
    /**
     * Written by onCreateViewHolder each time an exercise row is created, from the parent's
     * measured width; onBindViewHolder derives a 9/16 height from it in integer arithmetic, e.g.
     * 1080 gives 1080 * 9 / 16 = 607.
     */
    private int                     cellWidth;
    private WODWorkouts             wodWorkouts;
    private boolean                 isFromWorkoutHistory;
    private boolean                 isFromCalendarWorkout;
    private Context                 context;
    private static final String     PREFS_FILE                    = "WODGlobalPrefs";
    private SharedPreferences       pref;
    /**
     * Message of the progress dialog shown while submitPlanCompletedTask waits for its response.
     */
    private String                  AUTH_PROGRESS_MSG             = "Submitting your workout.";
    /**
     * Error text shown by submitPlanCompletedTask for any failure other than an unauthorized
     * status.
     */
    private String                  U004                          = "Failed to complete your workout. Please try again later.";

    @SuppressLint("LongLogTag")
    public ExerciseDetailScreenAdapter(List<WODExercises> exercises, WODWorkouts wodWorkouts, Context context, boolean isFromWorkoutHistory, boolean isFromCalendarWorkout) {
        this.exercises              = exercises;
        this.wodWorkouts            = wodWorkouts;
        this.context                = context;
        this.isFromWorkoutHistory   = isFromWorkoutHistory;
        this.isFromCalendarWorkout  = isFromCalendarWorkout;
        // The "isFromTrainingPlans" and "purchasedPlanID" values read here
        // decide the footer behaviour and the plan id.
        this.pref                   = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // Sets index 1 on every item whose type is "exercise" in any letter case; items with a
        // null type or another type keep their index, and the change is made on the caller's
        // objects.
        for (WODExercises exercise : exercises) {
            if( exercise.getType() != null && exercise.getType().equalsIgnoreCase("exercise")) {
                exercise.setIndex(1);
            }
        }

    }

    @Override
    public int getItemCount() {
        // The count is exactly the list size; see the class comment for how header and footer rows
        // share these positions.
        return exercises.size();
    }

    // View types: 0 exercise, 1 widget, 2 footer, 3 header, 4 video player
    @Override
    public int getItemViewType(int position) {
        // The footer test runs first, so it wins over the header tests; with a one-item list,
        // position 0 is the footer whenever the footer conditions hold. In training-plan mode the
        // last row is a footer unless opened from history; otherwise it also needs a scoring type
        // other than "No Leaderboard". If these fail, the last position falls through to the
        // header, widget and exercise tests below.
        if(position == (exercises.size() - 1)) {
            if(pref.getBoolean("isFromTrainingPlans", false) == true) {
                if(isFromWorkoutHistory == false) {
                    return 2;
                }
            }
            else if(isFromWorkoutHistory == false && wodWorkouts.getScoring_type().equalsIgnoreCase("No Leaderboard") == false) {
                return 2;
            }
        }
        // A workout video URL takes precedence over the description, so position 0 becomes the
        // video row (4) and the description can only show as a header at position 1.
        if(position == 0) {
            if (wodWorkouts.getWorkout_video_url() != null && !wodWorkouts.getWorkout_video_url().isEmpty())
                return 4;
            if (wodWorkouts.getDescription() != null && !wodWorkouts.getDescription().isEmpty())
                return 3;
        }
        // Position 1 is a header only when its item has a null type and the workout has a
        // description, which lets the description follow the video row at position 0.
        if(position == 1) {
            if(exercises.get(position).getType() == null && wodWorkouts.getDescription() != null && !wodWorkouts.getDescription().isEmpty())
              return 3;
        }
        // Only a "widget" type in any letter case gives view type 1; every other row not matched
        // above is an exercise row (0).
        if(exercises.get(position).getType().equalsIgnoreCase("widget"))
            return 1;
        return 0;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        // Each view type gets its own layout and holder; any type other than 0, 1, 3 or 4 gets the
        // footer, and getItemViewType only yields 2 for that.
        if(viewType == 0) {
            // Captured here so onBindViewHolder can size exercise content relative to the list
            // width.
            cellWidth = parent.getMeasuredWidth();
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_layout_exercises_detail_screen, parent, false);
            ExerciseViewHolder viewHolder = new ExerciseViewHolder(v, parent.getContext());
            return viewHolder;
        }
        else if(viewType == 1) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_layout_exercises_detail_screen_widget, parent, false);
            WidgetViewHolder viewHolder = new WidgetViewHolder(v, parent.getContext());
            return viewHolder;
        }
        else if(viewType == 4) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_layout_exercises_detail_screen_video_player, parent, false);
            VideoPlayerViewHolder viewHolder = new VideoPlayerViewHolder(v, parent.getContext());
            return viewHolder;
        }
        else if(viewType == 3) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_layout_exercises_detail_screen_header, parent, false);
            HeaderViewHolder viewHolder = new HeaderViewHolder(v, parent.getContext());
            return viewHolder;
        }
        else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_layout_exercises_detail_screen_footer, parent, false);
            FooterViewHolder viewHolder = new FooterViewHolder(v, parent.getContext());
            return viewHolder;
        }

    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof ExerciseViewHolder) {
            ExerciseViewHolder viewHolder = (ExerciseViewHolder) holder;
            // Cancels any pending Glide request on the image view before the holder is reused, so
            // a slow load for an old row cannot land in the row it is reused for.
            Glide.clear(viewHolder.vWorkoutImageView);
        }   
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        // All four fonts are created from the assets on every bind, whatever the row type, and
        // applied to the views that need them below.
        Typeface robotoCondensedFont        = Typeface.createFromAsset(context.getResources().getAssets(), "RobotoCondensed-Regular.ttf");
        Typeface robotoCondensedFontBold    = Typeface.createFromAsset(context.getResources().getAssets(), "RobotoCondensed-Bold.ttf");
        Typeface robotoCondensedFontBoldItalic    = Typeface.createFromAsset(context.getResources().getAssets(), "RobotoCondensed-BoldItalic.ttf");
        Typeface coverByGraceFont        = Typeface.createFromAsset(context.getResources().getAssets(), "CoveredByYourGrace.ttf");
        if(holder instanceof ExerciseViewHolder) {
            final ExerciseViewHolder viewHolder = (ExerciseViewHolder) holder;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cellWidth * 9/16);
            params.setMargins(5, 5, 5, 5);
            viewHolder.vTitle.setText(exercises.get(position).getName());
            viewHolder.vTitle.setTypeface(robotoCondensedFontBold);
            // Every text field is given a value on each bind, an empty string when there is no
            // data, because a reused holder would otherwise still show the previous row's text.
            if(exercises.get(position).getNotes() != null && !exercises.get(position).getNotes().isEmpty()) {
                viewHolder.vDesc.setText(exercises.get(position).getNotes());
                viewHolder.vDesc.setTypeface(robotoCondensedFont);
            }
            else {
                viewHolder.vDesc.setText("");
            }

            // Attributes are joined one per line as "value long_name"; for example values 10 and 5
            // with names "Repetitions" and "Rounds" give "10 Repetitions" then "5 Rounds" on the
            // next line.
            if(exercises.get(position).getWorkout_attributes() != null && !exercises.get(position).getWorkout_attributes().isEmpty()) {
                StringBuilder attributesTxt = new StringBuilder();
                for(WODWorkoutAttributes attributes : exercises.get(position).getWorkout_attributes()) {
                    if (attributesTxt.length() > 0) {
                        attributesTxt.append("\n");
                    }
                    attributesTxt.append(attributes.getValue()).append(" ").append(attributes.getLong_name());
                }
                viewHolder.attributesTxt.setText(attributesTxt.toString());
                viewHolder.attributesTxt.setTypeface(robotoCondensedFontBold);
            }
            else {
                viewHolder.attributesTxt.setText("");
            }

            // Equipment names are joined one per line, each followed by a no-break space.
            if(exercises.get(position).getEquipment_name() != null && !exercises.get(position).getEquipment_name().isEmpty()) {
                StringBuilder EquipmentsTxt = new StringBuilder();
                for(String equipment_name : exercises.get(position).getEquipment_name()) {
                    if (EquipmentsTxt.length() > 0) {
                        EquipmentsTxt.append("\n");
                    }
                    EquipmentsTxt.append(equipment_name).append("\u00A0");
                }
                viewHolder.EquipmentsTxt.setText(EquipmentsTxt.toString());
                viewHolder.EquipmentsTxt.setTypeface(robotoCondensedFontBoldItalic);
            }
            else {
                viewHolder.EquipmentsTxt.setText("");
            }
            // The spinner is shown before any load starts; only the load callbacks below hide it
            // again.
            viewHolder.progressBarWorkout.setVisibility(View.VISIBLE);
            // Three image paths: with a preview URL, Picasso shows the preview and then Glide
            // loads the full image; with only an image URL, Glide loads it directly; with neither,
            // Picasso shows the "noimage" drawable.
            if((exercises.get(position).getPreview_image_url() != null && !exercises.get(position).getPreview_image_url().isEmpty()) || (exercises.get(position).getImage_url() != null && !exercises.get(position).getImage_url().isEmpty())) {
                if(exercises.get(position).getPreview_image_url() != null && !exercises.get(position).getPreview_image_url().isEmpty()) {
                    // URLs are encoded with ALLOWED_URI_CHARS before parsing so characters such as
                    // spaces are escaped while the URL's own separators stay as they are.
                    Uri previewImgUri       = Uri.parse(Uri.encode(exercises.get(position).getPreview_image_url(), ALLOWED_URI_CHARS));
                    Picasso.with(context.getApplicationContext())
                            .load(previewImgUri)
                            .error(R.drawable.noimage)
                            .placeholder(R.drawable.noimage)
                            .into(viewHolder.vWorkoutImageView, new ImageLoadedCallback(viewHolder.progressBarWorkout) {
                                @Override
                                public void onSuccess() {
                                    // progressBar is the holder's spinner handed to
                                    // ImageLoadedCallback; once the preview is shown it is hidden
                                    // and the full image request starts.
                                    if (progressBar != null) {
                                        viewHolder.vWorkoutImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                        progressBar.setVisibility(View.GONE);
                                        // The full image loads with the preview's current drawable
                                        // as its placeholder, so the preview stays on screen until
                                        // the full image arrives; with no image URL the preview is
                                        // the final picture.
                                        if(exercises.get(position).getImage_url() != null && !exercises.get(position).getImage_url().isEmpty()) {
                                            final Uri imgUri = Uri.parse(Uri.encode(exercises.get(position).getImage_url(), ALLOWED_URI_CHARS));
                                            Glide.with(context.getApplicationContext())
                                                    .load(imgUri)
                                                    .placeholder(viewHolder.vWorkoutImageView.getDrawable())
                                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                                    .centerCrop()
                                                    .into(new GlideDrawableImageViewTarget(viewHolder.vWorkoutImageView) {
                                                        @Override
                                                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                                                            // super puts the loaded drawable into the view; a
                                                            // second plain Glide request for the same Uri is
                                                            // then made into the view and the scale type is set
                                                            // back to FIT_CENTER.
                                                            super.onResourceReady(resource, animation);
                                                            Glide.with(context.getApplicationContext())
                                                                    .load(imgUri)
                                                                    .centerCrop()
                                                                    .into(viewHolder.vWorkoutImageView);
                                                            viewHolder.vWorkoutImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                                        }
                                                    });
                                        }
                                    }
                                }

                                @Override
                                public void onError() {
                                    // When the preview fails, the error drawable is shown centered
                                    // inside and no full-image load is attempted.
                                    if (progressBar != null) {
                                        viewHolder.vWorkoutImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }
                            });
                }
                else {
                    // Only an image URL exists here, so Glide loads it with the "noimage"
                    // placeholder and error drawable, and its callbacks alone hide the spinner.
                    final Uri imgUri = Uri.parse(Uri.encode(exercises.get(position).getImage_url(), ALLOWED_URI_CHARS));
                    Glide.with(context.getApplicationContext())
                            .load(imgUri)
                            .error(R.drawable.noimage)
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .placeholder(R.drawable.noimage)
                            .into(new GlideDrawableImageViewTarget(viewHolder.vWorkoutImageView) {
                                @Override
                                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                                    super.onResourceReady(resource, animation);
                                    Glide.with(context.getApplicationContext())
                                            .load(imgUri)
                                            .centerCrop()
                                            .into(viewHolder.vWorkoutImageView);
                                    viewHolder.vWorkoutImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    // Hiding the spinner here and in onLoadFailed means it
                                    // disappears whether the load succeeds or fails.
                                    viewHolder.progressBarWorkout.setVisibility(View.GONE);
                                }

                                // A failed load shows the error drawable and hides the spinner too.
                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                    super.onLoadFailed(e, errorDrawable);
                                    viewHolder.progressBarWorkout.setVisibility(View.GONE);
                                }
                            });
                }

            }
            else {
                // With no URLs the local "noimage" drawable is loaded through Picasso so the same
                // callback pattern hides the spinner and keeps the scale CENTER_INSIDE.
                Picasso.with(context.getApplicationContext()).load(R.drawable.noimage)
                        .placeholder(R.drawable.noimage)
                        .into(viewHolder.vWorkoutImageView, new ImageLoadedCallback(viewHolder.progressBarWorkout) {
                            @Override
                            public void onSuccess() {
                                if (progressBar != null) {
                                    viewHolder.vWorkoutImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                    progressBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onError() {
                                if (progressBar != null) {
                                    viewHolder.vWorkoutImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        });
            }
            // The PDF button shows only when the exercise has a movement PDF; its listener reads
            // the exercise at the position captured at bind time.
            if(exercises.get(position).getMovement_pdf() != null && !exercises.get(position).getMovement_pdf().isEmpty()) {
                viewHolder.pdfViewImageView.setVisibility(View.VISIBLE);
                viewHolder.pdfViewImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A valid URL is first offered to any installed app that opens
                        // "application/pdf"; if none exists, ActivityNotFoundException falls back
                        // to PDFViewerActivity with the URL in the "pdf" extra. An invalid URL
                        // only shows a toast.
                        if (URLUtil.isValidUrl(exercises.get(position).getMovement_pdf())) {
                            try {
                                Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                                pdfIntent.setDataAndType(Uri.parse(exercises.get(position).getMovement_pdf()), "application/pdf");
                                pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                context.startActivity(pdfIntent);
                            } catch (ActivityNotFoundException e) {
                                Intent intent = new Intent(context, PDFViewerActivity.class);
                                intent.putExtra("pdf", exercises.get(position).getMovement_pdf());
                                context.startActivity(intent);

                            }
                        } else {
                            Toast.makeText(context, "Invalid document format",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            else {
                // INVISIBLE keeps the button's space in the layout, unlike the header row, which
                // uses GONE.
                viewHolder.pdfViewImageView.setVisibility(ImageView.INVISIBLE);
            }
            // Both video views are hidden on every bind and shown again only when the video URL
            // yields a YouTube id, so a reused holder cannot keep a button from an earlier row.
            viewHolder.youTubeButtonImageView.setVisibility(ImageView.INVISIBLE);
            viewHolder.exerciseImageViewLayout.setVisibility(View.INVISIBLE);
            if(exercises.get(position).getVideo_url() != null) {
                String youTubeUrl = exercises.get(position).getVideo_url();
                String pattern = "(?<=(v=|v/))([-a-zA-Z0-9_]+)|(?<=youtu\\.be/)([-a-zA-Z0-9_]+)";
                Pattern compiledPattern = Pattern.compile(pattern);
                Matcher matcher = compiledPattern.matcher(youTubeUrl);
                if(matcher.find()) {
                    viewHolder.youTubeButtonImageView.setVisibility(ImageView.VISIBLE);
                    viewHolder.exerciseImageViewLayout.setVisibility(View.VISIBLE);
                }
            }
            // The holder calls this with its layout position when the YouTube button is tapped;
            // long clicks are ignored, and a tap re-runs the same pattern to pass the id to
            // YouTubeVideoPlayerActivity as "VIDEOID".
            viewHolder.setClickListener(new ExerciseViewHolder.ClickListener() {
                @Override
                public void onClick(View view, int position, boolean isLongClick, Context context) {
                    if(!isLongClick) {
                        if(exercises.get(position).getVideo_url() != null) {
                            String youTubeUrl = exercises.get(position).getVideo_url();
                            String pattern = "(?<=(v=|v/))([-a-zA-Z0-9_]+)|(?<=youtu\\.be/)([-a-zA-Z0-9_]+)";
                            Pattern compiledPattern = Pattern.compile(pattern);
                            Matcher matcher = compiledPattern.matcher(youTubeUrl);
                            if(matcher.find()) {
                                Intent intent = new Intent(context, YouTubeVideoPlayerActivity.class);
                                intent.putExtra("VIDEOID", matcher.group());
                                context.startActivity(intent);
                            }
                        }
                    }
                }
            });
        }
        else if(holder instanceof WidgetViewHolder) {
            final WidgetViewHolder viewHolder = (WidgetViewHolder) holder;
            // Widget rows show only the item's name in the handwriting font.
            viewHolder.vTitle.setText(exercises.get(position).getName());
            viewHolder.vTitle.setTypeface(coverByGraceFont);
        }
        else if(holder instanceof HeaderViewHolder) {
            HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
            // The header always shows the workout description, not the item at this position.
            if(wodWorkouts.getDescription() != null && !wodWorkouts.getDescription().isEmpty()) {
                viewHolder.overviewTxt.setText(wodWorkouts.getDescription());
            }
            else {
                viewHolder.overviewTxt.setText("");
            }
            viewHolder.overviewTxt.setTypeface(robotoCondensedFontBold);
            // The workout PDF follows the same open-externally, fall-back-to-viewer, or toast flow
            // as the exercise PDF button.
            if(wodWorkouts.getWorkout_pdf() != null && !wodWorkouts.getWorkout_pdf().isEmpty()) {
                viewHolder.pdfViewImageView.setVisibility(View.VISIBLE);
                viewHolder.pdfViewImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (URLUtil.isValidUrl(wodWorkouts.getWorkout_pdf())) {
                            try {
                                Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                                pdfIntent.setDataAndType(Uri.parse(wodWorkouts.getWorkout_pdf()), "application/pdf");
                                pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                context.startActivity(pdfIntent);
                            } catch (ActivityNotFoundException e) {
                                Intent intent = new Intent(context, PDFViewerActivity.class);
                                intent.putExtra("pdf", wodWorkouts.getWorkout_pdf());
                                context.startActivity(intent);
                            }
                        } else {
                            Toast.makeText(context, "Invalid document format",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            else {
                // GONE removes the button's space entirely when the workout has no PDF.
                viewHolder.pdfViewImageView.setVisibility(ImageView.GONE);
            }
        }
        else if(holder instanceof VideoPlayerViewHolder) {
            // The video row always uses the workout's video URL, not the item at this position.
            final VideoPlayerViewHolder viewHolder = (VideoPlayerViewHolder) holder;
            // The thumbnail view is initialized on every bind of this row; the loader of its
            // earlier bind, kept as the view's tag, is released first.
            if (viewHolder.youTubeThumbnailView.getTag() instanceof YouTubeThumbnailLoader)
                ((YouTubeThumbnailLoader) viewHolder.youTubeThumbnailView.getTag()).release();
            // On success the loader is stored as the view's tag so the next bind of this view can
            // release it, then the id is extracted with the shared pattern and the thumbnail
            // requested. The failure callback is empty, so the thumbnail is simply left unloaded.
            viewHolder.youTubeThumbnailView.initialize("YOUR_YOUTUBE_API_KEY", new YouTubeThumbnailView.OnInitializedListener() {
                @Override
                public void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader) {
                    view.setTag(loader);
                    String youTubeUrl = wodWorkouts.getWorkout_video_url();
                    String pattern = "(?<=(v=|v/))([-a-zA-Z0-9_]+)|(?<=youtu\\.be/)([-a-zA-Z0-9_]+)";
                    Pattern compiledPattern = Pattern.compile(pattern);
                    Matcher matcher = compiledPattern.matcher(youTubeUrl);
                    if(matcher.find()) {
                        loader.setVideo(matcher.group());
                    }
                }

                @Override
                public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult) {

                }
            });
            // The whole row is clickable; a tap opens YouTubeVideoPlayerActivity with the
            // extracted id, and a long tap does nothing.
            viewHolder.setYouTubeOnClickListener(new VideoPlayerViewHolder.ClickListener() {
                @Override
                public void onClick(View view, int position, boolean isLongClick, Context context) {
                    if(!isLongClick) {
                        String youTubeUrl = wodWorkouts.getWorkout_video_url();
                        String pattern = "(?<=(v=|v/))([-a-zA-Z0-9_]+)|(?<=youtu\\.be/)([-a-zA-Z0-9_]+)";
                        Pattern compiledPattern = Pattern.compile(pattern);
                        Matcher matcher = compiledPattern.matcher(youTubeUrl);
                        if (matcher.find()) {
                            Intent intent = new Intent(context, YouTubeVideoPlayerActivity.class);
                            intent.putExtra("VIDEOID", matcher.group());
                            context.startActivity(intent);
                        }
                    }
                }
            });
        }
        else {
            // The button's visibility, enabled state, text, color and listener are set on every
            // bind so a reused footer reflects this workout.
            FooterViewHolder viewHolder = (FooterViewHolder) holder;
            viewHolder.button_submit.setVisibility(View.VISIBLE);
            viewHolder.button_submit.setTypeface(robotoCondensedFontBold);
            // Outside training plans, status 1 means already done: the button is disabled with the
            // completed text. Any other status enables it, with the no-score text when the scoring
            // unit is "None" in any letter case.
            if(pref.getBoolean("isFromTrainingPlans", false) == false) {
                if (wodWorkouts.getStatus() != 1) {
                    viewHolder.button_submit.setEnabled(true);
                    if(wodWorkouts.getScoring_unit().equalsIgnoreCase("None")) {
                        viewHolder.button_submit.setText(context.getResources().getText(R.string.submitButtonNoScoreText));
                    }
                    else {
                        viewHolder.button_submit.setText(context.getResources().getText(R.string.submitButton));
                    }
                    viewHolder.button_submit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A running timer is paused before asking; Yes stops and resets it and
                            // opens SaveWorkoutActivity, while No resumes it.
                            if (((ExercisesDetailActivity) context).isTimerRunning()) {
                                ((ExercisesDetailActivity) context).pauseTimer();
                                // autoDismiss is off, so each button callback dismisses the dialog
                                // itself, and cancelable is off, so the dialog can only be left
                                // through one of the two buttons, each of which settles the paused
                                // timer.
                                new MaterialDialog.Builder(context)
                                        .title("Confirm")
                                        .content("Are you sure you want to abort the workout timer?")
                                        .positiveText("Yes").positiveColor(Color.parseColor("#2196F3"))
                                        .autoDismiss(false)
                                        .negativeText("No").negativeColor(Color.parseColor("#2196F3"))
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                dialog.dismiss();
                                                ((ExercisesDetailActivity) context).stopTimer();
                                                ((ExercisesDetailActivity) context).resetTimer();
                                                // SaveWorkoutActivity receives the workout, a false
                                                // "isFromTimerStop" and this adapter's calendar
                                                // flag.
                                                Intent intent = new Intent(context, SaveWorkoutActivity.class);
                                                intent.putExtra("wodWorkouts", wodWorkouts);
                                                intent.putExtra("isFromTimerStop", false);
                                                intent.putExtra("isFromCalendarWorkout", isFromCalendarWorkout);
                                                context.startActivity(intent);
                                            }
                                        })
                                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                dialog.dismiss();
                                                ((ExercisesDetailActivity) context).resumeTimer();
                                            }
                                        })
                                        .cancelable(false)
                                        .show();
                            } else {
                                // With no timer running, the save screen opens straight away with
                                // the same three extras.
                                Intent intent = new Intent(context, SaveWorkoutActivity.class);
                                intent.putExtra("wodWorkouts", wodWorkouts);
                                intent.putExtra("isFromTimerStop", false);
                                intent.putExtra("isFromCalendarWorkout", isFromCalendarWorkout);
                                context.startActivity(intent);
                            }
                        }
                    });
                    viewHolder.button_submit.setBackgroundColor(ContextCompat.getColor(context, R.color.darkGreenColor));
                } else {
                    viewHolder.button_submit.setEnabled(false);
                    viewHolder.button_submit.setText(context.getResources().getText(R.string.submitButtonCompletedText));
                    viewHolder.button_submit.setBackgroundColor(ContextCompat.getColor(context, R.color.darkGreenColor));
                }
            }
            else {
                // In training-plan mode the button always uses the no-score text, and a tap posts
                // completion instead of opening the save screen; a completed workout (status 1)
                // gets the same disabled state as outside plans.
                if (wodWorkouts.getStatus() != 1) {
                    viewHolder.button_submit.setEnabled(true);
                    viewHolder.button_submit.setText(context.getResources().getText(R.string.submitButtonNoScoreText));
                    viewHolder.button_submit.setBackgroundColor(ContextCompat.getColor(context, R.color.darkGreenColor));
                    viewHolder.button_submit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The workout id string must hold a decimal integer, since
                            // Integer.parseInt throws otherwise.
                            submitPlanCompletedTask(Integer.parseInt(wodWorkouts.getId()));
                        }
                    });
                }
                else {
                    viewHolder.button_submit.setEnabled(false);
                    viewHolder.button_submit.setText(context.getResources().getText(R.string.submitButtonCompletedText));
                    viewHolder.button_submit.setBackgroundColor(ContextCompat.getColor(context, R.color.darkGreenColor));
                }
            }
        }
    }

    /**
     * Looks up the exercise row's views once per holder; taps and long taps on the YouTube button
     * alone are forwarded to the listener set by onBindViewHolder, together with the layout
     * position and a long-click flag.
     */
    private static class ExerciseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener  {

        AdjustableImageView  vWorkoutImageView;
        TextView             vTitle;
        TextView             vDesc;
        TextView             attributesTxt;
        ProgressBar          progressBarWorkout;
        Context              context;
        private ClickListener clickListener;
        ImageView            pdfViewImageView;
        ImageView            youTubeButtonImageView;
        TextView             EquipmentsTxt;
        RelativeLayout       exerciseImageViewLayout;

        ExerciseViewHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;
            vTitle                      = (TextView) itemView.findViewById(R.id.title);
            vDesc                       = (TextView) itemView.findViewById(R.id.desc);
            attributesTxt               = (TextView) itemView.findViewById(R.id.attributesTxt);
            EquipmentsTxt               = (TextView) itemView.findViewById(R.id.EquipmentsTxt);
            vWorkoutImageView           = (AdjustableImageView) itemView.findViewById(R.id.workoutImageView);
            pdfViewImageView            = (ImageView) itemView.findViewById(R.id.pdfViewImageView);
            youTubeButtonImageView      = (ImageView) itemView.findViewById(R.id.youTubeButtonImageView);
            progressBarWorkout          = (ProgressBar) itemView.findViewById(R.id.progressBarWorkout);
            exerciseImageViewLayout     = (RelativeLayout) itemView.findViewById(R.id.exerciseImageViewLayout);
            youTubeButtonImageView.setOnClickListener(this);
            youTubeButtonImageView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A plain tap reports isLongClick false; the bound listener decides what to do.
            clickListener.onClick(v, getLayoutPosition(), false, context);

        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onClick(v, getLayoutPosition(), true, context);
            // Returning true consumes the long click, so no plain click follows it.
            return true;
        }

        public void setClickListener(ClickListener clickListener) {
            this.clickListener = clickListener;
        }
        interface ClickListener {
            void onClick(View view, int position, boolean isLongClick, Context context);
        }
    }

    /**
     * Holds the single title view of a widget row.
     */
    private static class WidgetViewHolder extends RecyclerView.ViewHolder {

        TextView  vTitle;
        Context   context;

        WidgetViewHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;
            vTitle       = (TextView)itemView.findViewById(R.id.title);
        }
    }

    /**
     * Unlike ExerciseViewHolder, the whole item view carries the click and long-click listeners,
     * so a tap anywhere on the video row reaches the bound listener.
     */
    private static class VideoPlayerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener  {
        Context                  context;
        YouTubeThumbnailView     youTubeThumbnailView;
        private ClickListener    youTubeOnClickListener;
        VideoPlayerViewHolder(View itemView, Context context) {
            super(itemView);
            this.context         = context;
            youTubeThumbnailView = (YouTubeThumbnailView)itemView.findViewById(R.id.youtube_view);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            youTubeOnClickListener.onClick(v, getLayoutPosition(), false, context);
        }

        @Override
        public boolean onLongClick(View v) {
            youTubeOnClickListener.onClick(v, getLayoutPosition(), true, context);
            return true;
        }

        public void setYouTubeOnClickListener(ClickListener youTubeOnClickListener) {
            this.youTubeOnClickListener = youTubeOnClickListener;
        }
        interface ClickListener {
            void onClick(View view, int position, boolean isLongClick, Context context);
        }
    }

    /**
     * Holds the description text and workout PDF button of the header row.
     */
    private static class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView  overviewTxt;
        ImageView pdfViewImageView;
        Context   context;

        HeaderViewHolder(View itemView, Context context) {
            super(itemView);
            this.context            = context;
            overviewTxt             = (TextView)itemView.findViewById(R.id.overviewTxt);
            pdfViewImageView        = (ImageView) itemView.findViewById(R.id.pdfViewImageView);
        }
    }

    /**
     * Holds the submit button that onBindViewHolder configures for each workout.
     */
    private static class FooterViewHolder extends RecyclerView.ViewHolder {

        protected Button button_submit;
        Context   context;

        FooterViewHolder(View itemView, Context context) {
            super(itemView);
            this.context             = context;
            button_submit            = (Button)itemView.findViewById(R.id.button_submit);
        }


    }
    /**
     * Picasso callback whose only job is to carry the spinner; its methods do nothing, and the
     * anonymous subclasses in onBindViewHolder override both to hide the spinner and set the scale
     * type.
     */
    private class ImageLoadedCallback implements Callback {
        ProgressBar progressBar;

        public ImageLoadedCallback(ProgressBar progressBar){
            this.progressBar = progressBar;
        }

        @Override
        public void onSuccess() {}

        @Override
        public void onError() {}
    }

    /**
     * Builds a completion request from the stored "purchasedPlanID" (an empty string when absent)
     * and the workout id, then runs WODPlanCompleteTask with the shared preferences, showing a
     * progress dialog before it starts and handling the response afterwards.
     */
    @SuppressLint("StaticFieldLeak")
    private void submitPlanCompletedTask(int workoutID) {
        final WODPlanCompleteRequest planCompleteRequest = new WODPlanCompleteRequest();
        planCompleteRequest.setId(pref.getString("purchasedPlanID", ""));
        planCompleteRequest.setWorkout_id(workoutID);
        new WODPlanCompleteTask(pref) {
            // The initial dialog is replaced in onPreExecute by the one ProgressDialog.show
            // creates, which is the one onPostExecute dismisses.
            ProgressDialog dialog = new ProgressDialog(context);

            @Override
            protected void onPreExecute() {
                dialog = ProgressDialog.show(context, "", AUTH_PROGRESS_MSG, true);
            }

            @Override
            protected void onPostExecute(WODPostResponse result) {
                try {
                    // Success needs a non-null result whose header code is "200"; the stored plan
                    // id is then removed, a toast shown, and an "ACTION_PLAN_COMPLETED" broadcast
                    // sent for any registered receiver.
                    if (result != null && "200".equalsIgnoreCase(result.getHeader().getCode())) {
                        dialog.dismiss();
                        SharedPreferences.Editor editor = pref.edit();
                        editor.remove("purchasedPlanID");
                        editor.apply();
                        Toast.makeText(context, "Workout submitted successfully", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent();
                        intent.setAction("ACTION_PLAN_COMPLETED");
                        context.sendBroadcast(intent);
                    } else {
                        // A failed request with an UNAUTHORIZED status goes to
                        // Utils.handleFailure; any other failure shows the U004 error.
                        if (getHttpStatus() == HttpStatus.UNAUTHORIZED) {
                            dialog.dismiss();
                            Utils.handleFailure(context, pref);
                        } else {
                            dialog.dismiss();
                            Utils.error("Error", U004, context);
                        }
                    }
                } catch (Exception e) {
                    // An exception while reading the result, such as a result without a header,
                    // lands here; the dialog is still dismissed and the same unauthorized-or-error
                    // split applies.
                    dialog.dismiss();
                    if (getHttpStatus() == HttpStatus.UNAUTHORIZED) {
                        Utils.handleFailure(context, pref);
                    } else {
                        Utils.error("Error", U004, context);
                    }
                }
            }
        }.execute(planCompleteRequest);
    }
}
