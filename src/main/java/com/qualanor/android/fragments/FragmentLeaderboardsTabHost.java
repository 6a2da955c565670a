/*
 * Runs a full-screen leaderboard screen in two steps: it first fetches the list of workouts to
 * fill a spinner, then, each time a spinner item is selected, fetches that workout's user results
 * and shows a two-page pager of leaderboard and feed fragments. Both requests run as background
 * tasks whose completion callbacks switch among three areas: the tab area, a retry panel and a
 * no-workouts panel. Results are published through public static fields (user list, record count,
 * workout), while the page fragments are built with only a label. Shared preferences carry the
 * selected tab, a one-time preselected workout and location, and the latest spinner choice.
 */
package com.qualanor.android.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.qualanor.android.R;
import com.qualanor.android.activity.MainActivity;
import com.qualanor.android.activity.tasks.WODLeaderBoardUserDetailsTask;
import com.qualanor.android.activity.tasks.WODLeaderBoardWorkoutsTask;
import com.qualanor.android.adapter.LeaderboardCustomSpinnerAdapter;
import com.qualanor.android.model.Response.WODLeaderBoardResponse;
import com.qualanor.android.model.WODLeaderboard;
import com.qualanor.android.model.WODLeaderboardUserDetails;
import com.qualanor.android.model.WODLeaderboardWorkouts;
import com.qualanor.android.model.WODWorkouts;
import com.qualanor.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;

public class FragmentLeaderboardsTabHost extends AppCompatActivity {

    /**
     * Workouts from the latest user-details response; only its first entry is ever read.
     */
    private List<WODLeaderboardWorkouts> wodLeaderboardWorkouts;
    /**
     * Workouts from the workouts response that back the spinner; spinner positions index directly
     * into this list.
     */
    private List<WODLeaderboardWorkouts> wodLeaderboardWorkoutsSpinner;
    /**
     * Users of the selected workout, filled by the details request. It is replaced with an empty
     * list before each workouts request and cleared before each details request, so a workouts
     * request must run first or that clear would meet null.
     */
    public static List<WODLeaderboardUserDetails> leaderboardUserDetails;
    /**
     * Record count parsed from the details response header, reset to 0 whenever a new details
     * request starts.
     */
    public static int totalRecords = 0;

    SharedPreferences pref;
    private String AUTH_PROGRESS_MSG = "Retrieving workout details.";
    private String AUTH_PROGRESS_MSG_FEED = "Retrieving feed details.";
    private String AUTH_PROGRESS_MSG_LEADERBOARD = "Retrieving leaderboard details.";
    /**
     * Every preference key read or written in this class lives in this file.
     */
    private static final String PREFS_FILE = "WODGlobalPrefs";

    private Spinner workoutSpinner;
    private ViewPager viewPager;
    /**
     * First workout entry of the latest details response; being static, it can be read without a
     * reference to this activity.
     */
    public static WODWorkouts wodWorkouts;
    private ViewPagerAdapter adapter;
    RelativeLayout tabViewLayout;
    LinearLayout retryLayout, noWorkoutsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.fragment_leaderboard_tab_host);

        // The title comes from the "workoutTitle" intent extra and falls back to "Leaderboards"
        // when that extra is absent.
        setTitle(getIntent().getStringExtra("workoutTitle") != null ? getIntent().getStringExtra("workoutTitle") : "Leaderboards");

        pref = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Removes the extra start inset Toolbar adds after the up arrow, so the title sits right
        // beside it.
        toolbar.setContentInsetStartWithNavigation(0);

        ActionBar actionbar = getSupportActionBar();

        if (actionbar != null) {
            actionbar.setHomeButtonEnabled(true);
            actionbar.setDisplayHomeAsUpEnabled(true);
        }

        Typeface regularTypeface = Typeface.createFromAsset(getResources().getAssets(), "RobotoCondensed-Regular.ttf");
        Typeface boldTypeface = Typeface.createFromAsset(getResources().getAssets(), "RobotoCondensed-Bold.ttf");

        // All three content areas start hidden; the request callbacks decide which one to show.
        retryLayout = (LinearLayout) findViewById(R.id.retryLayout);
        retryLayout.setVisibility(View.GONE);

        noWorkoutsLayout = (LinearLayout) findViewById(R.id.noWorkoutsLayout);
        noWorkoutsLayout.setVisibility(View.GONE);

        tabViewLayout = (RelativeLayout) findViewById(R.id.tabViewLayout);
        tabViewLayout.setVisibility(View.GONE);

        TextView noWorkoutTxt = (TextView) findViewById(R.id.noWorkoutLabel);
        noWorkoutTxt.setTypeface(regularTypeface);

        TextView retryTxt = (TextView) findViewById(R.id.retryLabelTxt);
        retryTxt.setTypeface(regularTypeface);

        Button retryBtn = (Button) findViewById(R.id.retryButton);
        retryBtn.setTypeface(boldTypeface);

        retryBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Retry reruns the whole sequence from the workouts request, not just a failed
                // details request.
                getLeaderboardWorkoutsTask();
            }
        });

        workoutSpinner = (Spinner) findViewById(R.id.workoutSpinner);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        // Set the text for each tab
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.addTab(tabLayout.newTab().setText("Leaderboard"));
        tabLayout.addTab(tabLayout.newTab().setText("Feed"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // The adapter is built now but attached to the pager only once user details arrive, so no
        // page exists before data loads.
        adapter = new ViewPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());

        // Swiping the pager moves the tab indicator; the tab listener below does the reverse.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            // One editor is created with the listener and reused for every tab selection.
            SharedPreferences.Editor editor = pref.edit();
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The chosen tab is persisted so that the progress message and the page restored
                // after each details load follow it, including on later launches, since the value
                // stays in preferences.
                editor.putInt("tabPosition", tab.getPosition());
                editor.apply();
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        // Starts the first load; the details request follows from the spinner selection made once
        // the workouts arrive.
        getLeaderboardWorkoutsTask();
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.empty_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow behaves exactly like the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clears MainActivity's static flag after the default back handling has run.
        MainActivity.isAppMinimize = false;
    }

    @SuppressLint("StaticFieldLeak")
    public void getLeaderboardWorkoutsTask() {
        tabViewLayout.setVisibility(View.GONE);
        retryLayout.setVisibility(View.GONE);
        noWorkoutsLayout.setVisibility(View.GONE);
        workoutSpinner.setVisibility(View.VISIBLE);
        // A fresh list, so the clear() in the details request never meets null.
        leaderboardUserDetails = new ArrayList<>(0);

        new WODLeaderBoardWorkoutsTask(pref) {

            // Placeholder only; onPreExecute replaces it with the dialog it shows, and
            // onPostExecute dismisses that dialog before anything else.
            ProgressDialog dialog = new ProgressDialog(FragmentLeaderboardsTabHost.this);

            @Override
            protected void onPreExecute() {

                dialog = ProgressDialog.show(FragmentLeaderboardsTabHost.this, "",
                        AUTH_PROGRESS_MSG, true);
            }

            @Override
            protected void onPostExecute(WODLeaderBoardResponse wodLeaderBoardResponse) {

                dialog.dismiss();

                try {
                    // A null response, a header code other than "200", or any exception while
                    // reading fields ends in the error branches below.
                    if (wodLeaderBoardResponse != null && "200".equalsIgnoreCase(wodLeaderBoardResponse.getHeader().getCode())) {
                        WODLeaderboard wodLeaderboard = wodLeaderBoardResponse.getData();
                        // Kept in a field because the spinner listener later indexes into it by
                        // position.
                        wodLeaderboardWorkoutsSpinner = wodLeaderboard.getWorkouts();

                        if (wodLeaderboardWorkoutsSpinner != null && wodLeaderboardWorkoutsSpinner.size() > 0) {
                            try {
                                tabViewLayout.setVisibility(View.VISIBLE);

                                LeaderboardCustomSpinnerAdapter spinnerAdapter = new LeaderboardCustomSpinnerAdapter(FragmentLeaderboardsTabHost.this, android.R.layout.simple_spinner_dropdown_item, wodLeaderboardWorkoutsSpinner);
                                workoutSpinner.setAdapter(spinnerAdapter);

                                // A saved workout and location pair preselects the matching entry;
                                // saved "12" and "3" select the first item whose workout_id is 12
                                // and location_id is 3. The keys are removed after a match, so
                                // this happens only once; with no match they stay. A non-numeric
                                // value throws into the inner catch after the tab area is already
                                // visible.
                                final String previousWorkoutID = pref.getString("WorkoutID", null);
                                final String previousLocationID = pref.getString("leaderboardLocationID", null);
                                if (previousWorkoutID != null && previousLocationID != null) {
                                    for (int i = 0; i < wodLeaderboardWorkoutsSpinner.size(); i++) {
                                        if (Integer.parseInt(previousWorkoutID) == wodLeaderboardWorkoutsSpinner.get(i).getWorkout_id() && Integer.parseInt(previousLocationID) == wodLeaderboardWorkoutsSpinner.get(i).getLocation_id()) {
                                            workoutSpinner.setSelection(i);
                                            SharedPreferences.Editor editorRemove = pref.edit();
                                            editorRemove.remove("WorkoutID");
                                            editorRemove.remove("leaderboardLocationID");
                                            editorRemove.apply();
                                            break;
                                        }
                                    }
                                }

                                // The spinner calls this for its initial selection once laid out,
                                // as well as for user picks, so this listener triggers the first
                                // details request. Each selection stores the chosen IDs and
                                // challenge flag under the New* keys before loading.
                                workoutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        SharedPreferences.Editor editor = pref.edit();
                                        editor.putString("NewWorkoutID", String.valueOf(wodLeaderboardWorkoutsSpinner.get(position).getWorkout_id()));
                                        editor.putString("NewLocationID", String.valueOf(wodLeaderboardWorkoutsSpinner.get(position).getLocation_id()));
                                        editor.putBoolean("NewIsChallenge", wodLeaderboardWorkoutsSpinner.get(position).is_challenge());
                                        editor.apply();

                                        getLeaderboardUserDetailsTask(String.valueOf(wodLeaderboardWorkoutsSpinner.get(position).getWorkout_id()), String.valueOf(wodLeaderboardWorkoutsSpinner.get(position).getLocation_id()), wodLeaderboardWorkoutsSpinner.get(position).is_challenge());
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {
                                    }
                                });

                            } catch (Exception ex) {
                                // A failure while building the spinner is only printed; the tab
                                // area may already be visible at that point.
                                ex.printStackTrace();
                            }
                        } else {
                            // A missing or empty workout list hides the spinner and shows the
                            // no-workouts panel.
                            workoutSpinner.setVisibility(View.GONE);
                            noWorkoutsLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (getHttpStatus() == HttpStatus.UNAUTHORIZED) {
                            // An unauthorized status is passed to Utils.handleFailure, and every
                            // area stays hidden with no retry offered.
                            Utils.handleFailure(FragmentLeaderboardsTabHost.this, pref);
                            tabViewLayout.setVisibility(View.GONE);
                            noWorkoutsLayout.setVisibility(View.GONE);
                            retryLayout.setVisibility(View.GONE);
                        } else {
                            tabViewLayout.setVisibility(View.GONE);
                            noWorkoutsLayout.setVisibility(View.GONE);
                            retryLayout.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception ex) {
                    // Failures while handling the response, such as a missing header or data
                    // object, get the same status-based handling as an error response.
                    if (getHttpStatus() == HttpStatus.UNAUTHORIZED) {
                        Utils.handleFailure(FragmentLeaderboardsTabHost.this, pref);
                        tabViewLayout.setVisibility(View.GONE);
                        noWorkoutsLayout.setVisibility(View.GONE);
                        retryLayout.setVisibility(View.GONE);
                    } else {
                        tabViewLayout.setVisibility(View.GONE);
                        noWorkoutsLayout.setVisibility(View.GONE);
                        retryLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }.execute("");
    }

    @SuppressLint("StaticFieldLeak")
    public void getLeaderboardUserDetailsTask(String workoutId, String locationId, boolean isChallenge) {
        tabViewLayout.setVisibility(View.GONE);
        retryLayout.setVisibility(View.GONE);
        noWorkoutsLayout.setVisibility(View.GONE);
        workoutSpinner.setVisibility(View.VISIBLE);
        // Emptied in place rather than replaced, so anything holding this same list reference sees
        // the reset.
        leaderboardUserDetails.clear();
        totalRecords = 0;

        new WODLeaderBoardUserDetailsTask(pref) {

            ProgressDialog dialog = new ProgressDialog(FragmentLeaderboardsTabHost.this);

            @Override
            protected void onPreExecute() {

                dialog = ProgressDialog.show(FragmentLeaderboardsTabHost.this, "",
                        pref.getInt("tabPosition", 0) == 0 ? AUTH_PROGRESS_MSG_LEADERBOARD : AUTH_PROGRESS_MSG_FEED, true);
            }

            @Override
            protected void onPostExecute(WODLeaderBoardResponse wodLeaderBoardResponse) {

                dialog.dismiss();

                try {
                    if (wodLeaderBoardResponse != null && "200".equalsIgnoreCase(wodLeaderBoardResponse.getHeader().getCode())) {
                        // A non-numeric count throws and is handled by the catch below.
                        totalRecords = Integer.parseInt(wodLeaderBoardResponse.getHeader().getCount());
                        tabViewLayout.setVisibility(View.VISIBLE);

                        WODLeaderboard wodLeaderboard = wodLeaderBoardResponse.getData();
                        wodLeaderboardWorkouts = wodLeaderboard.getWorkouts();
                        if (wodLeaderboardWorkouts != null && wodLeaderboardWorkouts.size() > 0) {
                            // Only the first workout entry is used; a null users list makes addAll
                            // throw and lands in the catch.
                            List<WODLeaderboardUserDetails> users = wodLeaderboardWorkouts.get(0).getUsers();
                            leaderboardUserDetails.addAll(users);
                            wodWorkouts = wodLeaderboardWorkouts.get(0).getWorkout();

                            // Setting the adapter on each load, together with POSITION_NONE below,
                            // makes the pager build fresh fragments after every load instead of
                            // keeping old ones.
                            viewPager.setAdapter(adapter);
                            viewPager.setCurrentItem(pref.getInt("tabPosition", 0));
                        } else {
                            // A missing or empty workout list shows the no-workouts panel in place
                            // of the tabs.
                            tabViewLayout.setVisibility(View.GONE);
                            noWorkoutsLayout.setVisibility(View.VISIBLE);
                            retryLayout.setVisibility(View.GONE);
                        }
                    } else {
                        if (getHttpStatus() == HttpStatus.UNAUTHORIZED) {
                            Utils.handleFailure(FragmentLeaderboardsTabHost.this, pref);
                            tabViewLayout.setVisibility(View.GONE);
                            noWorkoutsLayout.setVisibility(View.GONE);
                            retryLayout.setVisibility(View.GONE);
                        } else {
                            tabViewLayout.setVisibility(View.GONE);
                            noWorkoutsLayout.setVisibility(View.GONE);
                            retryLayout.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (getHttpStatus() == HttpStatus.UNAUTHORIZED) {
                        Utils.handleFailure(FragmentLeaderboardsTabHost.this, pref);
                        tabViewLayout.setVisibility(View.GONE);
                        noWorkoutsLayout.setVisibility(View.GONE);
                        retryLayout.setVisibility(View.GONE);
                    } else {
                        tabViewLayout.setVisibility(View.GONE);
                        noWorkoutsLayout.setVisibility(View.GONE);
                        retryLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }.execute(workoutId, locationId, String.valueOf(1), String.valueOf(isChallenge ? 1 : 0));
    }

    /**
     * Supplies pages by position, with 0 the leaderboard fragment and 1 the feed fragment; the
     * page count is the tab count given in onCreate.
     */
    private class ViewPagerAdapter extends FragmentStatePagerAdapter {
        int mNumOfTabs;

        ViewPagerAdapter(FragmentManager fm, int numOfTabs) {
            super(fm);
            this.mNumOfTabs = numOfTabs;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // getItem is called to instantiate the fragment for the given page

            switch (position) {
                case 0: {
                    fragment = new FragmentLeaderboards().newInstance("Leaderboards");
                    break;
                }
                case 1: {
                    fragment = new FragmentFeeds().newInstance("Feeds");
                    break;
                }
                default: {
                    // Not reached while there are two tabs, since getCount returns the tab count.
                    fragment = null;
                    break;
                }
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE marks every existing page as removed on a data change, so the pager
            // recreates pages through getItem.
            return POSITION_NONE;
        }
    }
}
