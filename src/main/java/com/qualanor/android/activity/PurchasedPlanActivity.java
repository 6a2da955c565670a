/*
 * Shows the workout groups of one purchased plan, taken from the launching intent. Each load hides
 * all content and runs a WODPurchasedPlanTask with the plan id behind a progress dialog. It then
 * shows one of three views (the group list, a no-workouts label or a retry panel), or hands a 401
 * to Utils.handleFailure. The plan id is written to the preferences before the first load, and
 * again on each plan-completed broadcast before the reload. Both receivers are registered in
 * onCreate and unregistered in onDestroy.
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
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualanor.android.R;
import com.qualanor.android.activity.tasks.WODPurchasedPlanTask;
import com.qualanor.android.adapter.PurchasedPlanWorkoutAdapter;
import com.qualanor.android.model.Response.WODPurchasedPlanResponse;
import com.qualanor.android.model.WODTrainingPlanDetails;
import com.qualanor.android.model.WODWorkoutList;
import com.qualanor.android.utils.Utils;

import java.util.List;

import org.springframework.http.HttpStatus;

/**
 * One purchased training plan (extra "purchased_plans"): loads its workout groups from the server
 * and lists them. While this screen is shown, pref "purchasedPlanID" holds the plan's id, which a
 * plan workout's completion sends. Reloads when a plan workout is completed; closes on logout.
 */
public class PurchasedPlanActivity extends AppCompatActivity {

    /**
     * Same file name as WODApplication uses, so pref here and
     * WODApplication.getSharedPreferences() read and write one store.
     */
    private static final String PREFS_FILE = "WODGlobalPrefs";
    /**
     * Text of the progress dialog shown during each load.
     */
    private String AUTH_PROGRESS_MSG = "Retrieving plan workouts.";
    /**
     * Also handed to the task and to Utils.handleFailure, not only used for the plan id.
     */
    SharedPreferences pref;
    /**
     * Set in onCreate; its id is both saved to preferences and sent with every load.
     */
    private WODTrainingPlanDetails plan;
    /**
     * This view, noWorkoutLabel and retryLayout are the three content views, and showOnly keeps at
     * most one of them visible.
     */
    private RecyclerView cardList;
    private LinearLayout retryLayout;
    private TextView noWorkoutLabel;
    private BroadcastReceiver planCompletedMessageReceiver;
    private BroadcastReceiver logoutMessageReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_purchased_plan);
        pref = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        // Must be present and hold a WODTrainingPlanDetails, since the calls below dereference it.
        plan = (WODTrainingPlanDetails) getIntent().getSerializableExtra("purchased_plans");

        Typeface robotoBold = Typeface.createFromAsset(getResources().getAssets(), "RobotoCondensed-Bold.ttf");
        Typeface robotoRegular = Typeface.createFromAsset(getResources().getAssets(), "RobotoCondensed-Regular.ttf");

        setTitle(plan.getName());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(plan.getName());
        toolbarTitle.setTypeface(robotoBold);
        setSupportActionBar(toolbar);
        toolbar.setContentInsetStartWithNavigation(0);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        IntentFilter planCompletedFilter = new IntentFilter();
        planCompletedFilter.addAction("ACTION_PLAN_COMPLETED");
        planCompletedMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The completion removed "purchasedPlanID"; the plan is still open, so it is put back.
                savePlanId();
                // Reloads so the list reflects the workout just completed; the load hides the
                // current list first.
                loadPlanWorkouts();
            }
        };
        registerReceiver(planCompletedMessageReceiver, planCompletedFilter);
        IntentFilter logoutFilter = new IntentFilter();
        logoutFilter.addAction("ACTION_LOGOUT");
        logoutMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        registerReceiver(logoutMessageReceiver, logoutFilter);

        cardList = (RecyclerView) findViewById(R.id.cardList);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        cardList.setLayoutManager(llm);
        noWorkoutLabel = (TextView) findViewById(R.id.noWorkoutLabel);
        noWorkoutLabel.setTypeface(robotoRegular);
        retryLayout = (LinearLayout) findViewById(R.id.retryLayout);
        TextView retryLabelTxt = (TextView) findViewById(R.id.retryLabelTxt);
        retryLabelTxt.setTypeface(robotoRegular);
        Button retryButton = (Button) findViewById(R.id.retryButton);
        retryButton.setTypeface(robotoBold);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry runs the full load again, progress dialog included.
                loadPlanWorkouts();
            }
        });

        // The id is saved before the first load, so it is already in place when a workout from the
        // loaded list is opened and completed.
        savePlanId();
        loadPlanWorkouts();
    }

    /** Read by ExerciseDetailScreenAdapter when a workout of this plan is completed. */
    private void savePlanId() {
        // apply writes to the in-memory store at once and to disk in the background, so a reader
        // of the same preferences file sees the id immediately.
        pref.edit().putString("purchasedPlanID", plan.getId()).apply();
    }

    /**
     * Passing null hides all three views; passing one of them shows it and hides the other two.
     */
    private void showOnly(View visible) {
        cardList.setVisibility(visible == cardList ? View.VISIBLE : View.GONE);
        noWorkoutLabel.setVisibility(visible == noWorkoutLabel ? View.VISIBLE : View.GONE);
        retryLayout.setVisibility(visible == retryLayout ? View.VISIBLE : View.GONE);
    }

    // Loads the plan's workout groups
    @SuppressLint("StaticFieldLeak")
    public void loadPlanWorkouts() {
        // Nothing is shown while the request runs, so a stale list or retry panel does not stay on
        // screen.
        showOnly(null);
        // A fresh task is made per call, since an AsyncTask instance can be executed only once.
        new WODPurchasedPlanTask(pref) {
            ProgressDialog dialog;

            @Override
            protected void onPreExecute() {
                dialog = ProgressDialog.show(PurchasedPlanActivity.this, "", AUTH_PROGRESS_MSG, true);
            }

            @Override
            protected void onPostExecute(WODPurchasedPlanResponse response) {
                // Dismissed first, so every outcome below, including the catch, removes the
                // dialog.
                dialog.dismiss();
                try {
                    // Only a non-null response with header code "200" counts as success; a null
                    // header or data throws and is handled in the catch.
                    if (response != null && "200".equalsIgnoreCase(response.getHeader().getCode())) {
                        List<WODWorkoutList> groups = response.getData().getWorkout_list();
                        // A null or empty group list shows the no-workouts label rather than an
                        // empty list.
                        if (groups != null && !groups.isEmpty()) {
                            showOnly(cardList);
                            cardList.setAdapter(new PurchasedPlanWorkoutAdapter(groups, PurchasedPlanActivity.this));
                        } else {
                            showOnly(noWorkoutLabel);
                        }
                    } else if (getHttpStatus() == HttpStatus.UNAUTHORIZED) {
                        // A 401 status from the task goes to Utils.handleFailure with the
                        // preferences; any other failed reply shows the retry panel.
                        Utils.handleFailure(PurchasedPlanActivity.this, pref);
                    } else {
                        showOnly(retryLayout);
                    }
                } catch (Exception e) {
                    // Any exception while reading the response gets the same 401-or-retry decision
                    // as a failed reply.
                    if (getHttpStatus() == HttpStatus.UNAUTHORIZED) {
                        Utils.handleFailure(PurchasedPlanActivity.this, pref);
                    } else {
                        showOnly(retryLayout);
                    }
                }
            }
        }.execute(plan.getId());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow takes the back path, so the flag reset in onBackPressed also runs.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the superclass has handled back, for both the back key and the up arrow.
        MainActivity.isAppMinimize = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the two registerReceiver calls in onCreate.
        unregisterReceiver(planCompletedMessageReceiver);
        unregisterReceiver(logoutMessageReceiver);
    }
}
