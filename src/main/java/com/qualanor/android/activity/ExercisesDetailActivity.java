/*
 * Shows one workout, received as a serialized intent extra, as a vertical card list and can run a
 * stopwatch for it. The list starts with empty placeholder rows for a video and a description when
 * the workout has them, then the exercises, then an optional trailing placeholder row. Pressing
 * the start button first runs a beeping countdown whose length comes from the workout; when it
 * finishes, timerRunning becomes true and a Handler-posted runnable keeps repainting the elapsed
 * time. Pausing folds the elapsed time into timeSwap and resuming takes a fresh start time, so the
 * count stays continuous across the confirmation dialogs. Confirming completion hands the shown
 * time to SaveWorkoutActivity. Four broadcast receivers registered in onCreate close the screen,
 * and onDestroy unregisters them.
 */
package com.qualanor.android.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.qualanor.android.R;
import com.qualanor.android.adapter.ExerciseDetailScreenAdapter;
import com.qualanor.android.model.WODExercises;
import com.qualanor.android.model.WODWorkouts;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * These are the Activity class of the Exercise Detail Screen
 */
public class ExercisesDetailActivity extends AppCompatActivity {

    /**
     * Shows the stopwatch as HH:MM:SS.cc while running; its text is also read back as the finished
     * workout time.
     */
    TextView timerTxtView;
    private TextView countDownTimerTxt;
    private RelativeLayout countDownTimerLayout;
    /**
     * Milliseconds in the current run segment, measured from startTime and updated only by
     * updateTimerThread.
     */
    long timeInMilliseconds = 0L;
    /**
     * Total milliseconds of earlier segments, added by pauseTimer and cleared by resetTimer.
     */
    long timeSwap = 0L;
    /**
     * timeSwap plus the current segment, converted to hundredths of a second on each repaint.
     */
    long updatedTime = 0L;
    private long startTime = 0L;
    /**
     * Created on the thread that builds the activity, so the stopwatch runnable runs on that
     * thread's looper and may touch views.
     */
    private Handler customHandler = new Handler();
    private ToneGenerator toneGenerator;
    /**
     * True from the end of the countdown until the user confirms completion or stopTimer runs;
     * pauses do not clear it.
     */
    private boolean timerRunning = false;
    Typeface robotoCondensedBold;
    Typeface robotoCondensedRegular;
    ImageView btnStart;
    /**
     * Only the isFromTrainingPlans flag is read from this preferences file.
     */
    private static final String PREFS_FILE = "WODGlobalPrefs";
    ExerciseDetailScreenAdapter detailScreenAdapter;
    private CountDownTimer countDownTimer;
    /**
     * Passed on unchanged to the adapter and to SaveWorkoutActivity.
     */
    boolean isFromCalendarWorkout;
    private WODWorkouts wodWorkouts;
    /**
     * Each receiver only calls finish(); all four must be unregistered in onDestroy.
     */
    private BroadcastReceiver leaderboardMessageReceiver;
    private BroadcastReceiver planCompletedMessageReceiver;
    private BroadcastReceiver calendarWorkoutMessageReceiver;
    private BroadcastReceiver logoutMessageReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_exercises_detail);
        // Read twice below, once for timer visibility and once for the trailing list row.
        SharedPreferences globalPreferences = getSharedPreferences(PREFS_FILE,
                Context.MODE_PRIVATE);

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_LEADERBOARD");
        leaderboardMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        registerReceiver(leaderboardMessageReceiver, filter);
        IntentFilter planCompletedFilter = new IntentFilter();
        planCompletedFilter.addAction("ACTION_PLAN_COMPLETED");
        planCompletedMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        registerReceiver(planCompletedMessageReceiver, planCompletedFilter);
        IntentFilter calendarFilter = new IntentFilter();
        calendarFilter.addAction("ACTION_CALENDAR");
        calendarWorkoutMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        registerReceiver(calendarWorkoutMessageReceiver, calendarFilter);
        IntentFilter logoutFilter = new IntentFilter();
        logoutFilter.addAction("ACTION_LOGOUT");
        logoutMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        registerReceiver(logoutMessageReceiver, logoutFilter);

        robotoCondensedRegular = Typeface.createFromAsset(getResources().getAssets(), "RobotoCondensed-Regular.ttf");
        robotoCondensedBold = Typeface.createFromAsset(getResources().getAssets(), "RobotoCondensed-Bold.ttf");
        // The extra must be present and its name must be non-empty, because substring(0, 1) runs
        // on it without checks.
        wodWorkouts = (WODWorkouts) getIntent().getSerializableExtra("wodWorkouts");
        boolean isFromWorkoutHistory = getIntent().getBooleanExtra("isFromWorkoutHistory", false);
        isFromCalendarWorkout = getIntent().getBooleanExtra("isFromCalendarWorkout", false);
        String title = wodWorkouts.getName();
        // Capitalizes only the first letter, e.g. "murph" becomes "Murph".
        ExercisesDetailActivity.this.setTitle(title.substring(0, 1).toUpperCase() + title.substring(1));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setContentInsetStartWithNavigation(0);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        timerTxtView = (TextView) findViewById(R.id.timerTxtView);
        countDownTimerTxt = (TextView) findViewById(R.id.countDownTimerTxt);
        countDownTimerLayout=(RelativeLayout)findViewById(R.id.countDownTimerLayout);
        RelativeLayout layout=(RelativeLayout) findViewById(R.id.timerLayout);
        btnStart = (ImageView) findViewById(R.id.btnStart);
        timerTxtView.setTypeface(robotoCondensedBold);
        // The timer bar shows only for a timer workout that is opened outside training plans and
        // workout history and whose status is not 1.
        if (wodWorkouts.isTimer())
        {
            if (!globalPreferences.getBoolean("isFromTrainingPlans", false)
                    && !isFromWorkoutHistory)
            {
                if (wodWorkouts.getStatus()!=1) layout.setVisibility(View.VISIBLE);
                else layout.setVisibility(View.GONE);
            } else layout.setVisibility(View.GONE);
        }
        else layout.setVisibility(View.GONE);

        RecyclerView rv = (RecyclerView) findViewById(R.id.cardList);
        rv.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        rv.setLayoutManager(llm);
        List<WODExercises> list = new ArrayList<>(0);
        // A video row is added only when the URL carries a YouTube-style id, e.g. "…watch?v=ab_1"
        // matches after "v=" and "youtu.be/xyz" matches after the host; other URLs add nothing.
        if (wodWorkouts.getWorkout_video_url() != null && !wodWorkouts.getWorkout_video_url().isEmpty())
        {
            String webUrl = wodWorkouts.getWorkout_video_url();
            String pattern = "(?<=(v=|v/))([-a-zA-Z0-9_]+)|(?<=youtu\\.be/)([-a-zA-Z0-9_]+)";
            if (Pattern.compile(pattern).matcher(webUrl).find())
                list.add(new WODExercises()); //0th Position is meant for YouTube Video
        }
        if (wodWorkouts.getDescription() != null && !wodWorkouts.getDescription().isEmpty())
            list.add(new WODExercises()); //Next Position is meant for Description
        if (wodWorkouts.getExercises() != null && !wodWorkouts.getExercises().isEmpty())
            list.addAll(wodWorkouts.getExercises());
        // Outside training plans, the trailing row is added unless the screen comes from history
        // or the scoring type is "No Leaderboard" in any case; inside training plans, only history
        // suppresses it. Example: video, description, three exercises and the trailing row give
        // six rows.
        if (!globalPreferences.getBoolean("isFromTrainingPlans", false))
        {
            if (!isFromWorkoutHistory && !wodWorkouts.getScoring_type().equalsIgnoreCase("No Leaderboard"))
                list.add(new WODExercises());
        } else if (!isFromWorkoutHistory)
            list.add(new WODExercises());
        detailScreenAdapter = new ExerciseDetailScreenAdapter(list, wodWorkouts,
                this, isFromWorkoutHistory, isFromCalendarWorkout);
        rv.setAdapter(detailScreenAdapter);
    }

    /**
     * Does nothing unless the stopwatch is running; it stops the repaint loop and restores the
     * start icon and placeholder text.
     */
    public void stopTimer() {
        if (timerRunning) {
            btnStart.setImageResource(R.drawable.start_timer);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            customHandler.removeCallbacks(updateTimerThread);
            timerRunning = false;
            timerTxtView.setText(getResources().getString(R.string.timer));
        }
    }


    /**
     * Example: timeSwap 0 and 3,725,430 ms elapsed give 372,543 hundredths, 3,725 seconds, 62
     * minutes and 1 hour, which is shown as "01:02:05.43". Posting itself again with no delay
     * repaints on every pass of the looper until removeCallbacks is called.
     */
    private Runnable updateTimerThread = new Runnable() {
        @SuppressLint({"DefaultLocale", "SetTextI18n"})
        public void run() {
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
            updatedTime = timeSwap + timeInMilliseconds;
            updatedTime = updatedTime / 10;
            int secs = (int) (updatedTime / 100);
            int mins = secs / 60;
            int hours = mins / 60;
            mins = mins % 60;
            secs = secs % 60;
            timerTxtView.setText(String.format("%02d", hours) + ":"
                    + String.format("%02d", mins) + ":" + String.format("%02d", secs)
                    + "." + String.format("%02d", updatedTime % 100));
            customHandler.postDelayed(this, 0);
        }
    };

    /**
     * Leaves timerRunning true. It must alternate with resumeTimer, because timeInMilliseconds is
     * not cleared here and a second call would add the same segment again.
     */
    public void pauseTimer()
    {
        timeSwap += timeInMilliseconds;
        customHandler.removeCallbacks(updateTimerThread);
    }

    /**
     * Starts a new segment from now, so the paused time is not counted.
     */
    public void resumeTimer()
    {
        startTime = SystemClock.uptimeMillis();
        customHandler.postDelayed(updateTimerThread, 0);
    }

    /**
     * Clears only the accumulated total; callers reset the displayed text themselves.
     */
    public void resetTimer() {
        timeSwap = 0L;
    }

    public boolean isTimerRunning() {
        return timerRunning;
    }

    public void onTimerStart(View view) {
        // timerRunning is true only while the workout timer runs. Starting it goes through the
        // countdown instead.
        if (timerRunning) {
            pauseTimer();
            // autoDismiss(false) means each button callback dismisses the dialog itself;
            // cancelable(false) forces a choice.
            new MaterialDialog.Builder(ExercisesDetailActivity.this)
                    .title("Confirm")
                    .content("Have you completed this workout?")
                    .positiveText("Yes, Proceed")
                    .positiveColor(Color.parseColor("#2196F3"))
                    .autoDismiss(false).negativeText("No, Stay here")
                    .negativeColor(Color.parseColor("#2196F3"))
                    .onPositive(new MaterialDialog.SingleButtonCallback()
                    {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                        {
                            dialog.dismiss();
                            btnStart.setImageResource(R.drawable.start_timer);
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            customHandler.removeCallbacks(updateTimerThread);
                            timerRunning = false;
                            resetTimer();
                            // The text is read before it is reset below. The last repaint came
                            // before pauseTimer stopped the loop, so it holds the paused time,
                            // e.g. "01:02:05.43" is sent as "01:02:05:43".
                            Intent saveWorkoutIntent = new Intent(
                                    ExercisesDetailActivity.this,
                                    SaveWorkoutActivity.class);
                            saveWorkoutIntent.putExtra("wodWorkouts", wodWorkouts);
                            saveWorkoutIntent.putExtra("isFromTimerStop", true);
                            saveWorkoutIntent.putExtra("isFromCalendarWorkout", isFromCalendarWorkout);
                            String workoutTime = timerTxtView.getText().toString().trim();
                            workoutTime = workoutTime.replace(".", ":");
                            saveWorkoutIntent.putExtra("workoutTime", workoutTime);
                            startActivity(saveWorkoutIntent);
                            timerTxtView.setText(getResources().getString(R.string.timer));
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                            // Continues counting from the paused total.
                            resumeTimer();
                        }
                    }).cancelable(false).show();
        }
        else { setCountDownTimer(); }
    }

    //Countdown shown before the workout timer starts
    private void setCountDownTimer() {
        countDownTimerLayout.setVisibility(View.VISIBLE);
        // One tone generator serves every countdown of this screen and is released in onDestroy.
        if (toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        // The start time is read as whole seconds, e.g. "10" gives a 10,000 ms countdown ticking
        // each second. A missing value counts as "0", and a non-numeric value makes parseLong
        // throw.
        String workout_time = "0";
        if (wodWorkouts.getStart_workout_time()!=null) workout_time = wodWorkouts.getStart_workout_time();
        countDownTimer = new CountDownTimer(TimeUnit.SECONDS.toMillis(Long.parseLong(workout_time)), 1000) {
            @SuppressLint("DefaultLocale")
            @Override
            public void onTick(long millis) {
                // Each tick beeps and blocks touches on the window, so the start button cannot be
                // pressed again during the countdown.
                toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                // Shows the remaining time as mm:ss, e.g. 65,000 ms gives 1 minute and 65 − 60 = 5
                // seconds, shown as "01:05".
                countDownTimerTxt.setText(String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millis),
                        TimeUnit.MILLISECONDS.toSeconds(millis) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))));
            }
            @Override
            public void onFinish() {
                // Restores touch, marks the stopwatch running, keeps the screen on and starts the
                // first segment, in that order.
                countDownTimerLayout.setVisibility(View.GONE);
                toneGenerator.startTone(ToneGenerator.TONE_SUP_ERROR, 300);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                timerRunning = true;
                btnStart.setImageResource(R.drawable.stop_timer);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                startTime = SystemClock.uptimeMillis();
                customHandler.postDelayed(updateTimerThread, 0);
            }
        };
        countDownTimer.start();
    }

    // Menu icons are inflated just as they were with actionbar
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates an empty menu, so the toolbar shows only the up arrow.
        getMenuInflater().inflate(R.menu.empty_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow goes through onBackPressed, so a running stopwatch still asks for
        // confirmation.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops a pending countdown and the running stopwatch so neither touches this screen
        // after it is destroyed.
        if (countDownTimer!=null) countDownTimer.cancel();
        customHandler.removeCallbacks(updateTimerThread);
        // The tone generator exists only if a countdown was started.
        if (toneGenerator != null) toneGenerator.release();
        // Matches the four registrations in onCreate.
        unregisterReceiver(leaderboardMessageReceiver);
        unregisterReceiver(planCompletedMessageReceiver);
        unregisterReceiver(calendarWorkoutMessageReceiver);
        unregisterReceiver(logoutMessageReceiver);
    }

    @Override
    public void onBackPressed()
    {
        // Cleared before either branch, including when the user then chooses to stay.
        MainActivity.isAppMinimize = false;
        // When running, the stopwatch is paused while asking. "Yes" calls the superclass directly,
        // which skips this dialog and leaves without saving; "No" resumes counting.
        if (timerRunning)
        {
            pauseTimer();
            new MaterialDialog.Builder(this)
                    .title("Confirm")
                    .content("Are you sure you want to abort the workout timer?")
                    .positiveText("Yes")
                    .positiveColor(Color.parseColor("#2196F3"))
                    .autoDismiss(false).negativeText("No")
                    .negativeColor(Color.parseColor("#2196F3"))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                            ExercisesDetailActivity.super.onBackPressed();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                            resumeTimer();
                        }
                    }).cancelable(false).show();
        }
        else
        {
            // Cancels a countdown in progress so its onFinish cannot start the stopwatch after the
            // screen is left.
            if (countDownTimer!=null) countDownTimer.cancel();
            super.onBackPressed();
        }
    }
}
