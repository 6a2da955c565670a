/*
 * Records a result for a workout passed in through the launching intent, lets the user share it to
 * Facebook, and posts it to the server. onCreate reads the intent extras and shapes the form
 * according to the workout's scoring unit ("Time", "None" or any other). It prefills the form from
 * a stopped timer or from an existing score, and wires the score field to a time or number picker.
 * onSubmitButton checks connectivity and the score, then either opens the Facebook share dialog,
 * whose success callback calls submitScore, or calls submitScore directly. submitScoreTask runs
 * the request asynchronously; on success it stores leaderboard preferences and broadcasts an
 * action that this activity's own receivers also catch, which closes the screen.
 */
package com.qualanor.android.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.codetroopers.betterpickers.hmspicker.HmsPickerBuilder;
import com.codetroopers.betterpickers.hmspicker.HmsPickerDialogFragment;
import com.codetroopers.betterpickers.numberpicker.NumberPickerBuilder;
import com.codetroopers.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.qualanor.android.R;
import com.qualanor.android.WODApplication;
import com.qualanor.android.activity.tasks.WODSubmitScoreTask;
import com.qualanor.android.model.Request.WODSubmitScoreRequest;
import com.qualanor.android.model.Response.WODPostResponse;
import com.qualanor.android.model.WODWorkouts;
import com.qualanor.android.utils.ConnectionUtils;
import com.qualanor.android.utils.Utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

import org.springframework.http.HttpStatus;

/**
 * Implements both picker handlers. The hours-minutes-seconds picker serves "Time" scoring and the
 * number picker serves every other scored unit. Both callbacks write their result into
 * scoreEditTxt as text, which submitScore later sends unchanged.
 */
public class SaveWorkoutActivity extends AppCompatActivity implements HmsPickerDialogFragment.HmsPickerDialogHandler,NumberPickerDialogFragment.NumberPickerDialogHandlerV2 {

    private EditText scoreEditTxt;
    /**
     * Holds the elapsed workout time as minutes.seconds.hundredths. It is filled from the timer
     * extra or from the stored workout time, and its text is sent as workout_time.
     */
    private TextView workoutTimeEditTxt;
    private EditText commentsEditTxt;
    /**
     * Opened in onCreate and shared with WODSubmitScoreTask. It supplies "WorkoutUrl" for the
     * share image and "LocationID" for the leaderboard, and it receives the leaderboard keys after
     * a successful submit.
     */
    SharedPreferences pref;
    private static final String PREFS_FILE = "WODGlobalPrefs";
    /**
     * Toggled by onFacebookClick. It decides whether submitting goes through the share dialog
     * first, and it sets social_share_id in the request.
     */
    private boolean isFacebookChecked;
    private ImageView likeImage;
    private ImageView facebookImageView;
    /**
     * Read from the "wodWorkouts" extra. Nearly every method reads its scoring unit to choose the
     * layout, the picker, the messages and the score that is sent.
     */
    private WODWorkouts wodWorkouts;
    /**
     * Set when the screen opens after a timer stops. The intent then also carries a "workoutTime"
     * extra, which is shown and sent as workout_time.
     */
    private boolean isFromTimerStop;
    /**
     * Starts false, or takes the stored value when editing. onLikeButtonClick toggles it, and it
     * is sent as is_favorite.
     */
    private boolean isFavoriteWorkout;
    /**
     * Each of the three receivers simply finishes this activity. They are registered in onCreate
     * and unregistered in onDestroy.
     */
    private BroadcastReceiver leaderboardMessageReceiver;
    private BroadcastReceiver logoutMessageReceiver;
    private BroadcastReceiver calendarWorkoutMessageReceiver;
    private boolean isFromCalendarWorkout;
    /**
     * Set when an existing score is being edited. The form is then prefilled from wodWorkouts and
     * the request is flagged as an edit.
     */
    private boolean isFromEditScoreScreen;
    private static final String NO_CONNECTIVITY_MSG = "Please check your WiFi / Mobile Data connection. You are offline";
    private String AUTH_PROGRESS_MSG = "Submitting your score.";
    private String AUTH_PROGRESS_MSG_No_Score = "Submitting your workout.";
    private String FAILED_SCORE_MSG = "Failed to submit your score. Please try again later.";
    private String FAILED_WORKOUT_MSG = "Failed to complete your workout. Please try again later.";
    CallbackManager callbackManager;
    ShareDialog shareDialog;
    /**
     * Set only by the share callback. Once it is true, later submits skip sharing, so a failed
     * upload can be retried without posting to Facebook again.
     */
    private boolean isFbShareSuccess=false;
    /**
     * Recorded by shareToFB before the dialog opens, because the success callback judges the
     * result differently for the native and feed modes.
     */
    private ShareDialog.Mode currentMode;


    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides the status bar for this screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_save_workout);
        setTitle("Save Workout");
        wodWorkouts = (WODWorkouts) getIntent().getSerializableExtra("wodWorkouts");

        isFromTimerStop = getIntent().getBooleanExtra("isFromTimerStop",false);
        isFromEditScoreScreen = getIntent().getBooleanExtra("isFromEditScoreScreen",false);
        isFromCalendarWorkout = getIntent().getBooleanExtra("isFromCalendarWorkout",false);
        isFacebookChecked = false;
        isFavoriteWorkout = false;
        isFbShareSuccess = false;

        // The SDK is initialised before the CallbackManager and ShareDialog below are created,
        // since both are built from it.
        FacebookSdk.sdkInitialize(getApplicationContext());

        callbackManager = CallbackManager.Factory.create();

        // Create the ShareDialog.
        shareDialog = new ShareDialog(SaveWorkoutActivity.this);

        // Set up the callback
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                // In native mode any success counts as shared. In feed mode it counts only when a
                // post id comes back; otherwise a cancellation toast is shown and nothing is
                // submitted.
                if (currentMode == ShareDialog.Mode.NATIVE || result.getPostId() != null) {
                    isFbShareSuccess = true;
                }
                if(isFbShareSuccess){
                    // After a confirmed share, submission continues automatically, so the user
                    // does not press submit a second time.
                    submitScore();
                }else{
                    Toast.makeText(getApplicationContext(), "Facebook sharing cancelled", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancel() {
                Toast.makeText(getApplicationContext(), "Facebook sharing cancelled", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(FacebookException e) {
                // On error isFbShareSuccess stays false, so the next press of submit opens the
                // share dialog again.
                e.printStackTrace();
                Utils.error("Error", "Facebook sharing failed", SaveWorkoutActivity.this);
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Remove the gap between the back navigation button and the title
        toolbar.setContentInsetStartWithNavigation(0);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        pref = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);

        Typeface robotoRegular = Typeface.createFromAsset(getResources().getAssets(), "RobotoCondensed-Regular.ttf");
        Typeface robotoBold = Typeface.createFromAsset(getResources().getAssets(), "RobotoCondensed-Bold.ttf");

        // The leaderboard and calendar actions are the ones this activity broadcasts after a
        // successful submit. These receivers therefore close this screen as well as any other
        // listener, and a logout broadcast also closes it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_LEADERBOARD");
        leaderboardMessageReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };

        registerReceiver(leaderboardMessageReceiver, intentFilter);

        IntentFilter calendarFilter = new IntentFilter();
        calendarFilter.addAction("ACTION_CALENDAR");
        calendarWorkoutMessageReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };

        registerReceiver(calendarWorkoutMessageReceiver, calendarFilter);

        IntentFilter logoutFilter = new IntentFilter();
        logoutFilter.addAction("ACTION_LOGOUT");
        logoutMessageReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };

        registerReceiver(logoutMessageReceiver, logoutFilter);

        TextView scoreTxt = (TextView) findViewById(R.id.scoreTxt);
        TextView commentsTxt = (TextView) findViewById(R.id.commentsTxt);
        TextView maxTxt = (TextView) findViewById(R.id.maxTxt);
        TextView shareToTxt = (TextView) findViewById(R.id.shareToTxt);
        TextView favoriteTxt = (TextView) findViewById(R.id.favoriteTxt);
        TextView workoutTimeTxt = (TextView) findViewById(R.id.workoutTimeTxt);
        facebookImageView = (ImageView) findViewById(R.id.facebookImage);
        likeImage = (ImageView) findViewById(R.id.likeImage);
        Button submitButton = (Button) findViewById(R.id.button_submit);
        Button discardButton = (Button) findViewById(R.id.button_discard);
        scoreEditTxt = (EditText) findViewById(R.id.scoreEditTxt);
        workoutTimeEditTxt = (TextView) findViewById(R.id.workoutTimeEditTxt);
        commentsEditTxt = (EditText) findViewById(R.id.commentsEditTxt);
        LinearLayout workoutTimeLayout = (LinearLayout) findViewById(R.id.workoutTimeLayout);
        LinearLayout scoreLayout = (LinearLayout) findViewById(R.id.scoreLayout);

        scoreTxt.setTypeface(robotoBold);
        commentsTxt.setTypeface(robotoBold);
        workoutTimeTxt.setTypeface(robotoBold);
        workoutTimeEditTxt.setTypeface(robotoRegular);
        submitButton.setTypeface(robotoBold);
        discardButton.setTypeface(robotoBold);
        shareToTxt.setTypeface(robotoBold);
        favoriteTxt.setTypeface(robotoBold);
        maxTxt.setTypeface(robotoRegular);


        // For time scores the label tells the user that the value is entered as minutes.seconds.
        if(wodWorkouts.getScoring_unit().equalsIgnoreCase("Time")){
            scoreTxt.setText("Score: ".concat(wodWorkouts.getScoring_type() + " (mm.ss)"));
        }else{
            scoreTxt.setText("Score: ".concat(wodWorkouts.getScoring_type()));
        }

        // The timer extra is parsed as hours:minutes:seconds:hundredths. For example, "1:05:30:75"
        // shows as workout time "65.30.75" and, for time scoring, prefills the score as "65.31".
        if (isFromTimerStop) {
            workoutTimeLayout.setVisibility(View.VISIBLE);
            workoutTimeEditTxt.setText(getMmSsSs(getIntent().getStringExtra("workoutTime")));
            if(wodWorkouts.getScoring_unit().equalsIgnoreCase("Time")){
                scoreEditTxt.setText(getMmSs(getIntent().getStringExtra("workoutTime")));
            }
        } else {
            workoutTimeLayout.setVisibility(View.GONE);
        }

        // Scored units keep the field enabled but not focusable, so no keyboard opens. Input
        // arrives only through the picker opened by the click listener set below.
        if(wodWorkouts.getScoring_unit().equalsIgnoreCase("None")){
            scoreLayout.setVisibility(View.GONE);
        }else{
            scoreLayout.setVisibility(View.VISIBLE);
            scoreEditTxt.setEnabled(true);
            scoreEditTxt.setFocusable(false);
            scoreEditTxt.setHint(wodWorkouts.getScoring_unit());
        }

        // Editing restores the saved workout time, score, comments and favourite state. These
        // values replace anything set above, and a stored is_favorite of 0 means not favourite
        // while any other value means favourite.
        if (isFromEditScoreScreen) {
            if (wodWorkouts.getWorkout_time()!=null && !wodWorkouts.getWorkout_time().isEmpty()) {
                workoutTimeLayout.setVisibility(View.VISIBLE);
                workoutTimeEditTxt.setText(wodWorkouts.getWorkout_time());
                if(wodWorkouts.getScoring_unit().equalsIgnoreCase("Time")){
                    scoreEditTxt.setText(wodWorkouts.getScore());
                }
            } else {
                workoutTimeLayout.setVisibility(View.GONE);
            }
            if(!wodWorkouts.getScoring_unit().equalsIgnoreCase("None")){
                scoreEditTxt.setText(wodWorkouts.getScore());
            }
            // append adds the stored comments after any text the field already holds.
            if (wodWorkouts.getComments()!=null && !wodWorkouts.getComments().isEmpty()) {
                commentsEditTxt.append(wodWorkouts.getComments());
            }
            if (wodWorkouts.getIs_favorite() == 0) {
                likeImage.setBackgroundResource(R.drawable.dislike);
                isFavoriteWorkout = false;
            } else {
                likeImage.setBackgroundResource(R.drawable.like);
                isFavoriteWorkout = true;
            }
        }


        // The picker is chosen once, here, by scoring unit: the duration picker for "Time" and a
        // plain number picker for everything else.
        if(wodWorkouts.getScoring_unit().equalsIgnoreCase("Time")) {
            scoreEditTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HmsPickerBuilder hpb = new HmsPickerBuilder()
                            .setFragmentManager(getSupportFragmentManager())
                            .setStyleResId(R.style.BetterPickersDialogFragment);
                    hpb.show();
                }
            });
        }else{
            scoreEditTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Caps entries at 9999.99. Hiding the plus/minus control keeps negative scores
                    // from being offered.
                    BigDecimal maxScore = new BigDecimal("9999.99");
                    NumberPickerBuilder npb = new NumberPickerBuilder()
                            .setFragmentManager(getSupportFragmentManager())
                            .setStyleResId(R.style.BetterPickersDialogFragment)
                            .setMaxNumber(maxScore)
                            .setPlusMinusVisibility(View.INVISIBLE);
                    npb.show();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow behaves like the back key, which leaves without submitting.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the border drawable and the flag change here; nothing is shared until submit.
     */
    public void onFacebookClick(View view) {
        if (!isFacebookChecked) {
            facebookImageView.setBackgroundResource(R.drawable.image_background_border);
            isFacebookChecked = true;
        } else {
            facebookImageView.setBackgroundResource(R.drawable.image_background);
            isFacebookChecked = false;
        }
    }

    /**
     * Flips the favourite flag and its icon. The value is sent with the next submitted score.
     */
    public void onLikeButtonClick(View view) {
        if (!isFavoriteWorkout) {
            likeImage.setBackgroundResource(R.drawable.like);
            isFavoriteWorkout = true;
        } else {
            likeImage.setBackgroundResource(R.drawable.dislike);
            isFavoriteWorkout = false;
        }
    }

    /**
     * The order of checks is connectivity, then a non-empty score (skipped for "None"), then
     * either sharing or direct submission.
     */
    public void onSubmitButton(View view) {

        if (!ConnectionUtils.isOnline(SaveWorkoutActivity.this)) {
            Utils.error("Error", NO_CONNECTIVITY_MSG,
                    SaveWorkoutActivity.this);
        } else {
            if(wodWorkouts.getScoring_unit().equalsIgnoreCase("None")){
                // Sharing is required only while the box is checked and no share has succeeded
                // yet. Otherwise the score goes straight to the server.
                if(isFacebookChecked && !isFbShareSuccess ) {
                    shareToFB();
                }else{
                    submitScore();
                }
            }else{
                if (scoreEditTxt.getText().toString().trim().isEmpty()) {
                    Utils.error("Error", "Please enter the valid score",
                            SaveWorkoutActivity.this);
                } else {
                    if(isFacebookChecked && !isFbShareSuccess) {
                        shareToFB();
                    }else{
                        submitScore();
                    }
                }
            }
        }
    }

    /**
     * Workouts scored as "None" always send "0" as their score. Other units send the trimmed field
     * text.
     */
    public void submitScore(){
        if(wodWorkouts.getScoring_unit().equalsIgnoreCase("None")){
            submitScoreTask(String.valueOf(0));
        }else{
            submitScoreTask(scoreEditTxt.getText().toString().trim());
        }
    }

    /**
     * For "None" the description is the comments, or the workout description when there are none.
     * Otherwise it is type, score and optional comments, e.g. "Rounds : 12.00 - felt good". The
     * link falls back to the base_url_share resource when the workout has no URL, and the image
     * comes from the "WorkoutUrl" preference, which defaults to an empty string.
     */
    public void shareToFB(){

        try {
        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentTitle(wodWorkouts.getName())
                .setContentDescription(wodWorkouts.getScoring_unit().equalsIgnoreCase("None") ? commentsEditTxt.getText().toString().trim().isEmpty() ?
                        wodWorkouts.getDescription() : commentsEditTxt.getText().toString().trim() :
                        wodWorkouts.getScoring_type() + " : " + scoreEditTxt.getText().toString().trim() +
                                (commentsEditTxt.getText().toString().trim().isEmpty() ? "" : " - "
                                        + commentsEditTxt.getText().toString().trim()))
                .setContentUrl(Uri.parse(wodWorkouts.getWorkout_url() != null ? wodWorkouts.getWorkout_url() : WODApplication.getContext().getString(R.string.base_url_share)))
                .setImageUrl(Uri.parse(pref.getString("WorkoutUrl", "")))
                .build();

            // The native share app is used when it can show the content; otherwise the web feed
            // dialog is used. The mode is stored before showing so the callback can read it.
            if (shareDialog.canShow(linkContent, ShareDialog.Mode.NATIVE)) {
                currentMode = ShareDialog.Mode.NATIVE;
                shareDialog.show(linkContent, ShareDialog.Mode.NATIVE);
            } else {
                currentMode = ShareDialog.Mode.FEED;
                shareDialog.show(linkContent, ShareDialog.Mode.FEED);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void onDiscardButton(View view) {
        onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding the result to the CallbackManager is what lets the ShareDialog callback
        // registered in onCreate fire.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Callback method when the time is set on {@link HmsPickerDialogFragment}
     *
     * @param reference
     *            An arbitrary reference number that can be set by the caller
     *            via {@link HmsPickerBuilder#setReference(int)} to distinguish
     *            between different callers
     * @param hours
     *            The hours that were set
     * @param minutes
     *            The minutes that were set
     * @param seconds
     *            The seconds that were set
     */
    @Override
    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    public void onDialogHmsSet(int reference, int hours, int minutes, int seconds) {
        // Seconds of 60 or more are carried into minutes, and hours are folded into minutes. For
        // example, 1h 2m 75s gives minutes 3 and seconds 15, displayed as "63.15".
        if(seconds >= 60){
            minutes += seconds / 60;
            seconds = seconds % 60;
        }

            // Hiding the cursor keeps the picker-filled field looking read-only.
            scoreEditTxt.setCursorVisible(false);
            scoreEditTxt.setText(String.format("%02d", (hours * 60 + minutes)) + "."
                    + String.format("%02d", seconds));

    }

    /**
     * The workout and location ids are numeric strings parsed with Integer.valueOf, which throws
     * on anything else. The group id is sent only when present, and the workout date is the
     * current time converted by Utils to UTC.
     */
    @SuppressLint("StaticFieldLeak")
    private void submitScoreTask(String score) {

        final WODSubmitScoreRequest wodSubmitScoreRequest = new WODSubmitScoreRequest();
        wodSubmitScoreRequest.setScore(score);
        wodSubmitScoreRequest.setWorkout_id(Integer.valueOf(wodWorkouts.getId()));
        wodSubmitScoreRequest.setWorkout_date(Utils.convertLocalTimeToUTC());
        wodSubmitScoreRequest.setLocation_id(Integer.valueOf(wodWorkouts.getLoc_id()));
        if(wodWorkouts.getGroup_id() != null){
            wodSubmitScoreRequest.setGroup_id(Integer.valueOf(wodWorkouts.getGroup_id()));
        }
        wodSubmitScoreRequest.setIsis_challenge(wodWorkouts.is_challenge());
        wodSubmitScoreRequest.setComments(commentsEditTxt.getText().toString().trim());
        // Workout time is sent for the timer path, or when editing a score that already has a
        // stored time; in all other cases it is left unset.
        if(isFromTimerStop){
            wodSubmitScoreRequest.setWorkout_time(workoutTimeEditTxt.getText().toString().trim());
        }
        if(isFromEditScoreScreen){
            if (wodWorkouts.getWorkout_time() != null && !wodWorkouts.getWorkout_time().isEmpty()) {
                wodSubmitScoreRequest.setWorkout_time(workoutTimeEditTxt.getText().toString().trim());
            }
            wodSubmitScoreRequest.setIsis_edit(true);
        }else{
            wodSubmitScoreRequest.setIsis_edit(false);
        }

        // The share id reflects the checkbox state, not whether a share was confirmed.
        if(isFacebookChecked){
            wodSubmitScoreRequest.setSocial_share_id(1);
        }else{
            wodSubmitScoreRequest.setSocial_share_id(0);
        }

        wodSubmitScoreRequest.setIsis_favorite(isFavoriteWorkout);

        WODSubmitScoreTask wodSubmitScoreTask = new WODSubmitScoreTask(pref) {
            // This placeholder dialog is replaced in onPreExecute by the one actually shown, so
            // every dismiss below closes the visible dialog.
            ProgressDialog dialog = new ProgressDialog(SaveWorkoutActivity.this);

            @Override
            protected void onPreExecute() {
                if(wodWorkouts.getScoring_unit().equalsIgnoreCase("None")){
                    dialog = ProgressDialog.show(SaveWorkoutActivity.this, "",
                            AUTH_PROGRESS_MSG_No_Score, true);
                }else{
                    dialog = ProgressDialog.show(SaveWorkoutActivity.this, "",
                            AUTH_PROGRESS_MSG, true);
                }
            }

            @Override
            protected void onPostExecute(WODPostResponse result) {
                try {
                    // Success needs a non-null response whose header code is "200". Otherwise an
                    // HTTP 401 is handed to Utils.handleFailure, and anything else shows the
                    // workout or score failure message according to the unit.
                    if ((result != null)
                            && ("200".equalsIgnoreCase(result.getHeader().getCode()))) {
                        dialog.dismiss();

                            // The leaderboard keys are written only when the
                            // isLeaderBoardAvailable string resource reads "true", ignoring case.
                            if (getResources().getString(R.string.isLeaderBoardAvailable).equalsIgnoreCase("true")) {
                                // Remember the workout and location for the leaderboard
                                SharedPreferences.Editor editor = pref.edit();

                                editor.putString("WorkoutID", wodWorkouts.getId());

                                // Copies the current LocationID into leaderboardLocationID; the
                                // value is null if no location was ever saved.
                                editor.putString("leaderboardLocationID", pref.getString("LocationID", null));

                                editor.apply();
                            }
                        if(isFbShareSuccess) {
                            Toast.makeText(getApplicationContext(), "Workout shared and submitted successfully", Toast.LENGTH_LONG).show();
                        }else{
                            Toast.makeText(getApplicationContext(), "Workout submitted successfully", Toast.LENGTH_LONG).show();
                        }

                        final Intent intent = new Intent();
                        // The broadcast goes to the calendar when the workout came from there,
                        // otherwise to the leaderboard. Because this activity listens for both
                        // actions, it finishes itself too.
                        if (isFromCalendarWorkout) {
                            intent.setAction("ACTION_CALENDAR");
                        } else {
                            intent.setAction("ACTION_LEADERBOARD");
                        }
                        sendBroadcast(intent);

                    } else if (getHttpStatus() == HttpStatus.UNAUTHORIZED) {
                        dialog.dismiss();
                        Utils.handleFailure(SaveWorkoutActivity.this, pref);
                    } else {
                        dialog.dismiss();
                        if(wodWorkouts.getScoring_unit().equalsIgnoreCase("None")){
                            Utils.error("Error", FAILED_WORKOUT_MSG,
                                    SaveWorkoutActivity.this);
                        }else {
                            Utils.error("Error", FAILED_SCORE_MSG,
                                    SaveWorkoutActivity.this);
                        }
                    }
                }
                catch (Exception ex) {
                    dialog.dismiss();
                    if (getHttpStatus() == HttpStatus.UNAUTHORIZED) {
                        Utils.handleFailure(SaveWorkoutActivity.this, pref);
                    } else {
                        if(wodWorkouts.getScoring_unit().equalsIgnoreCase("None")) {
                            Utils.error("Error", FAILED_WORKOUT_MSG,
                                    SaveWorkoutActivity.this);
                        }else {
                            Utils.error("Error", FAILED_SCORE_MSG,
                                    SaveWorkoutActivity.this);
                        }
                    }
                }
            }

        };
        wodSubmitScoreTask.execute(wodSubmitScoreRequest);
    }

    /**
     * Expects at least four colon-separated integers and throws otherwise. Hours are folded into
     * minutes and nothing is rounded, so "0:02:07:05" becomes "02.07.05".
     */
    @SuppressLint("DefaultLocale")
    public String getMmSsSs(String time) {
        String[] components = time.split(":");
        int hours = Integer.parseInt(components[0]);
        int minutes = Integer.parseInt(components[1]);
        int seconds = Integer.parseInt(components[2]);
        int hundredths = Integer.parseInt(components[3]);

        return String.format("%02d", (hours*60 + minutes)) + "." +
                String.format("%02d", seconds) + "." +
                String.format("%02d", hundredths);
    }

    /**
     * Drops the hundredths, rounding half up to the next second and carrying into minutes. For
     * example, "0:09:59:50" bumps seconds to 60, which becomes minutes 10 and seconds 0, giving
     * "10.00".
     */
    @SuppressLint("DefaultLocale")
    public String getMmSs(String time) {
        String[] components = time.split(":");
        int hours = Integer.parseInt(components[0]);
        int minutes = Integer.parseInt(components[1]);
        int seconds = Integer.parseInt(components[2]);
        int hundredths = Integer.parseInt(components[3]);

        // Round up to the next second
        if(hundredths >= 50){
            seconds++;
            minutes+=seconds/60;
            seconds = seconds%60;
        }

        return String.format("%02d", (hours*60 + minutes)) + "." +
                String.format("%02d", seconds);
    }


    /**
     * Unregisters the three receivers registered in onCreate, so none of them outlives the
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(leaderboardMessageReceiver);
        unregisterReceiver(calendarWorkoutMessageReceiver);
        unregisterReceiver(logoutMessageReceiver);
    }

    /**
     * Keeps at most two decimals without rounding up, so 12.349 is shown as "12.34". The text
     * becomes the score sent on submit.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public void onDialogNumberSet(int reference, BigInteger number, double decimal, boolean isNegative, BigDecimal fullNumber) {
        // Truncate to two decimal places
        scoreEditTxt.setText(String.format("%.2f", fullNumber.setScale(2, RoundingMode.DOWN)));
    }


}
