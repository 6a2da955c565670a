/*
 * Fetches the user's training plans from the server and shows the purchased ones in a ViewPager,
 * or a retry view when the fetch fails. onCreate registers three broadcast receivers and wires the
 * retry button, then starts the first load. The plan-completed and purchase-completed receivers
 * and the retry button call loadTrainingPlans again, and the logout receiver finishes the screen.
 * loadTrainingPlans runs a WODTrainingPlanTask, whose onPostExecute stores purchased_plans and
 * then attaches the adapter, which reads that field when it builds the purchased page. The Restore
 * menu item asks for confirmation, then sends purchasedProductList in a WODRestoreTrainingPlanTask
 * and reloads on success. onDestroy cancels the current fetch, closes its dialog and unregisters
 * all three receivers.
 */
package com.qualanor.android.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.qualanor.android.R;
import com.qualanor.android.activity.tasks.WODRestoreTrainingPlanTask;
import com.qualanor.android.activity.tasks.WODTrainingPlanTask;
import com.qualanor.android.fragments.FragmentTrainingAvailable;
import com.qualanor.android.fragments.FragmentTrainingPurchased;
import com.qualanor.android.model.Request.WODPlanRestoreRequest;
import com.qualanor.android.model.Response.WODRestoreTrainingPlanResponse;
import com.qualanor.android.model.Response.WODTrainingPlanResponse;
import com.qualanor.android.model.WODTrainingPlanDetails;
import com.qualanor.android.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;

public class TrainingPlanActivity extends AppCompatActivity
{
    /**
     * Shared preferences, passed to both network tasks and to Utils.handleFailure.
     */
    SharedPreferences pref;
    /**
     * The tab view and the retry view are never both visible. Both are hidden while a load runs
     * and after an unauthorized response.
     */
    RelativeLayout tabViewLayout ;
    LinearLayout retryLayout ;
    private static final String PREFS_FILE = "WODGlobalPrefs";
    private String AUTH_PROGRESS_MSG = "Retrieving training plans.";
    private String AUTH_PROGRESS_MSG_RESTORE = "Restoring.";
    private ViewPager viewPager;
    private ViewPagerAdapter adapter;
    /**
     * Filled from a successful response before the adapter is attached; getItem hands it to the
     * purchased fragment.
     */
    private List<WODTrainingPlanDetails> purchased_plans;
    private BroadcastReceiver planCompletedMessageReceiver; // reloads the plans when a plan is completed
    private BroadcastReceiver purchaseCompletedMessageReceiver; // reloads the plans when a purchase is completed
    private BroadcastReceiver logoutMessageReceiver;
    /**
     * Ids sent in the restore request; restorePurchaseTask shows an error instead of starting a
     * task when this is empty.
     */
    private ArrayList<String> purchasedProductList = new ArrayList<String>();
    // The plan fetch under way and its dialog, stopped and closed in onDestroy.
    private WODTrainingPlanTask trainingPlanTask;
    /**
     * Holds the progress dialog of the latest fetch so that onDestroy can dismiss it.
     */
    private ProgressDialog trainingPlanDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_training_plan);
        pref = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_PLAN_COMPLETED");
        planCompletedMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadTrainingPlans();
            }
        };
        // Every reload this receiver triggers goes through loadTrainingPlans, which replaces
        // trainingPlanTask with the new fetch.
        registerReceiver(planCompletedMessageReceiver, intentFilter);

        // handle the broadcast message sent by the messaging service
        IntentFilter purchaseCompletedFilter = new IntentFilter();
        purchaseCompletedFilter.addAction("ACTION_PURCHASE_COMPLETED");
        purchaseCompletedMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadTrainingPlans();
            }
        };
        registerReceiver(purchaseCompletedMessageReceiver, purchaseCompletedFilter);
        // handle the broadcast message sent by the messaging service
        IntentFilter logoutFilter = new IntentFilter();
        logoutFilter.addAction("ACTION_LOGOUT");
        logoutMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        registerReceiver(logoutMessageReceiver, logoutFilter);
        Typeface roboto_bold = Typeface.createFromAsset(getResources().getAssets(), "RobotoCondensed-Bold.ttf");
        Typeface roboto_regular = Typeface.createFromAsset(getResources().getAssets(), "RobotoCondensed-Regular.ttf");
        String view_title = "Training Plans";
        if(getIntent().getStringExtra("workoutTitle") != null){
            view_title = getIntent().getStringExtra("workoutTitle");
        }
        setTitle(view_title);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setContentInsetStartWithNavigation(0);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        tabViewLayout=(RelativeLayout) findViewById(R.id.tabViewLayout);
        retryLayout =(LinearLayout) findViewById(R.id.retryLayout);
        retryLayout.setVisibility(View.GONE);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Built with a tab count of 1, so the pager requests only position 0. It is attached to
        // the pager only after a successful load.
        adapter = new ViewPagerAdapter(getSupportFragmentManager(), 1);
        TextView retryLabelTxt =(TextView) findViewById(R.id.retryLabelTxt);
        retryLabelTxt.setTypeface(roboto_regular);
        Button retryButton =(Button)findViewById(R.id.retryButton);
        retryButton.setTypeface(roboto_bold);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadTrainingPlans();
            }
        });
        // First load; the same path is reused by the retry button and the reload broadcasts.
        loadTrainingPlans();
    }


    // Restore the purchases made.
    @SuppressLint("StaticFieldLeak")
    private void restorePurchaseTask(){

        // A null or empty id list shows an error dialog and sends no request.
        if(purchasedProductList != null && !purchasedProductList.isEmpty()) {
            WODPlanRestoreRequest wodPlanRequest = new WODPlanRestoreRequest();
            wodPlanRequest.setId(purchasedProductList);
            WODRestoreTrainingPlanTask trainingPlanActivityTask = new WODRestoreTrainingPlanTask(pref) {
                // Replaced in onPreExecute by the dialog that ProgressDialog.show attaches to this
                // activity.
                ProgressDialog dialog = new ProgressDialog(
                        getBaseContext());
                @Override
                protected void onPreExecute() {
                    dialog = ProgressDialog.show(TrainingPlanActivity.this, "",
                            AUTH_PROGRESS_MSG_RESTORE, true);
                }

                @Override
                protected void onPostExecute(WODRestoreTrainingPlanResponse response) {
                    // Dismissed before the response is checked, so the dialog closes on every
                    // outcome, including the exception path.
                    dialog.dismiss();
                    try {
                        // Success needs a non-null response whose header code equals "200",
                        // ignoring case. A missing header throws, and the catch below reports it
                        // the same way as a failed restore.
                        if (response != null && "200".equalsIgnoreCase(response.getHeader().getCode())) {
                            Toast.makeText(getApplicationContext(),
                                    "Restored successfully", Toast.LENGTH_LONG).show();
                            // reload the training plans
                            loadTrainingPlans();
                        } else {
                            Utils.error("Error", "Failed to restore the purchases. Please try again", TrainingPlanActivity.this);
                        }
                    } catch (Exception e) {
                        Utils.error("Error", "Failed to restore the purchases. Please try again", TrainingPlanActivity.this);
                    }
                }

            };
            trainingPlanActivityTask.execute(wodPlanRequest);
        }else{
            Utils.error("Error", "No purchases available to be restored", TrainingPlanActivity.this);
        }

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.training_plan_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }else if (id == R.id.restore){
            // autoDismiss(false) keeps the dialog open on a button press until the button's
            // callback dismisses it. cancelable(false) stops back presses or outside taps from
            // closing it, so only the two buttons end it.
            MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title("Restore")
                    .content("Are you sure you want to restore your purchases from the store?")
                    .theme(Theme.LIGHT)
                    .positiveText("Restore")
                    .positiveColor(Color.parseColor("#2196F3"))
                    .autoDismiss(false)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                            dialog.dismiss();
                            // The confirmation is dismissed first, so only the restore progress
                            // dialog stays on screen.
                            restorePurchaseTask();

                        }
                    })
                    .negativeText("Cancel")
                    .negativeColor(Color.parseColor("#2196F3"))
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                            dialog.dismiss();
                        }
                    })
                    .cancelable(false)
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        MainActivity.isAppMinimize = false;
    }

    //Separate class of viewpager Adapter with purchased and all fragment
    private class ViewPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Returned unchanged by getCount; it sets how many pages the pager asks for.
         */
        int mNumOfTabs;

        ViewPagerAdapter(FragmentManager fm, int NumOfTabs) {
            super(fm);
            this.mNumOfTabs = NumOfTabs;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions other than 0 and 1 return null.
            Fragment fragment = null;
            Bundle bundle = new Bundle();
            switch (position) {
                // The list is read when the page is built, so a page created after a reload gets
                // the plans stored by the newest load.
                case 0: bundle.putSerializable("purchased_plans",(Serializable) purchased_plans);
                    fragment = new FragmentTrainingPurchased().newInstance("Purchased");
                    fragment.setArguments(bundle);
                    // The Available page gets an empty bundle; it receives no plan list.
                    break;case 1 : fragment=new FragmentTrainingAvailable().newInstance("Available");
                fragment.setArguments(bundle);
                break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }
    }

    // AsyncTask that loads the training plans
    @SuppressLint("StaticFieldLeak")
    public void loadTrainingPlans() {
        // Both views are hidden while loading; onPostExecute then chooses which one to show.
        tabViewLayout.setVisibility(View.GONE);
        retryLayout.setVisibility(View.GONE);
        // Stored in the field so that onDestroy can cancel it. Each call overwrites the field, so
        // only the newest fetch is tracked.
        trainingPlanTask = new WODTrainingPlanTask(pref) {
            ProgressDialog dialog = new ProgressDialog(
                    getBaseContext());
            @Override
            protected void onPreExecute() {
                // The dialog is kept both locally for onPostExecute and in trainingPlanDialog for
                // onDestroy.
                dialog = trainingPlanDialog = ProgressDialog.show(TrainingPlanActivity.this, "",
                        AUTH_PROGRESS_MSG, true);
            }

            @Override
            protected void onPostExecute(WODTrainingPlanResponse response) {
                dialog.dismiss();
                try {
                // Three outcomes. A header code of "200" shows the tabs. An HTTP 401 status from
                // the task goes to Utils.handleFailure and hides both views. Any other result
                // shows the retry view.
                if (response != null && "200".equalsIgnoreCase(response.getHeader().getCode())) {
                    tabViewLayout.setVisibility(View.VISIBLE);
                    retryLayout.setVisibility(View.GONE);
                    // Assigned before setAdapter so that the pages built next see the new list.
                    purchased_plans = response.getData().getPurchased_plans();
                    // Setting the adapter again on each successful load makes the pager rebuild
                    // its pages from the updated purchased_plans.
                    viewPager.setAdapter(adapter);
                    viewPager.setCurrentItem(0);
                }else if(getHttpStatus() == HttpStatus.UNAUTHORIZED){
                    Utils.handleFailure(TrainingPlanActivity.this, pref);
                    tabViewLayout.setVisibility(View.GONE);
                    retryLayout.setVisibility(View.GONE);
                }
                else {
                    tabViewLayout.setVisibility(View.GONE);
                    retryLayout.setVisibility(View.VISIBLE);
                }
                }catch (Exception e){
                    // A response that throws while being read, for example a missing header or
                    // data, is split on the task's HTTP status the same way as above: unauthorized
                    // is handed off, anything else gets the retry view.
                    if(getHttpStatus() == HttpStatus.UNAUTHORIZED){
                        Utils.handleFailure(TrainingPlanActivity.this, pref);
                        tabViewLayout.setVisibility(View.GONE);
                        retryLayout.setVisibility(View.GONE);
                    }
                    else {
                        tabViewLayout.setVisibility(View.GONE);
                        retryLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
        // The empty string is the single argument handed to the task.
        trainingPlanTask.execute("");
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cancelled fetch never reaches onPostExecute, so nothing touches this screen after it.
        if (trainingPlanTask != null) trainingPlanTask.cancel(true);
        if (trainingPlanDialog != null) trainingPlanDialog.dismiss();
        // One unregister call for each of the three receivers registered in onCreate.
        unregisterReceiver(planCompletedMessageReceiver);
        unregisterReceiver(purchaseCompletedMessageReceiver);
        unregisterReceiver(logoutMessageReceiver);
    }
}
