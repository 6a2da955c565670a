/*
 * Shows the workouts passed in through the launching Intent as a vertical list, or a "No ...
 * found!" message when the list is missing or empty. onCreate reads the list and an optional title
 * from the Intent and the saved location from shared preferences. It then sets up the toolbar and
 * the RecyclerView and calls showTodaysWorkouts, which decides which of the two views appears. Two
 * broadcast receivers registered in onCreate close the screen on leaderboard or logout actions,
 * and onDestroy unregisters both, so each registration must keep its matching unregister call.
 */
package com.qualanor.android.activity;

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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualanor.android.R;
import com.qualanor.android.adapter.TodaysWorkoutAdapter;
import com.qualanor.android.model.WODWorkouts;

import java.util.List;

public class TodayWorkoutsActivity extends AppCompatActivity {
    SharedPreferences pref;
    private static final String PREFS_FILE = "WODGlobalPrefs";
    private RecyclerView recList;
    private List<WODWorkouts> wodWorkoutLists;
    LinearLayout noWorkoutsLayout;
    TextView noWorkoutLabel;
    String locationName, locationId;
    private BroadcastReceiver leaderboardMessageReceiver; // closes this screen when the leaderboard broadcast arrives
    /**
     * Closes this screen when an ACTION_LOGOUT broadcast arrives; it is released in onDestroy
     * together with the leaderboard receiver.
     */
    private BroadcastReceiver logoutMessageReceiver;

    /**
     * Read from the "category" extra and set to 1 when the extra is absent.
     */
    private int category;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.fragment_today_workouts);
        String view_title = "Today's Workouts";
        pref = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_LEADERBOARD");
        leaderboardMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        // Registered here and released in onDestroy; a second registration without a matching
        // unregister would leave a receiver attached after the screen is gone.
        registerReceiver(leaderboardMessageReceiver, intentFilter);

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
        // Unchecked cast of the Serializable extra; it is null when the caller sent no
        // "wodWorkoutLists" extra, and showTodaysWorkouts treats that the same as an empty list.
        wodWorkoutLists = (List<WODWorkouts>) getIntent().getSerializableExtra("wodWorkoutLists");
        if(getIntent().getStringExtra("workoutTitle") != null){
            view_title = getIntent().getStringExtra("workoutTitle");
        }
        category = getIntent().getIntExtra("category",1);

        setTitle(view_title);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setContentInsetStartWithNavigation(0);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        Typeface roboto_regular = Typeface.createFromAsset(getResources().getAssets(), "RobotoCondensed-Regular.ttf");
        noWorkoutLabel = (TextView)findViewById(R.id.noWorkoutLabel);
        noWorkoutLabel.setTypeface(roboto_regular);

        // Both stay null when these keys were never saved in the preferences.
        locationName = pref.getString("LocName", null);
        locationId = pref.getString("LocID", null);

        // With the default title this reads "No Today's Workouts found!". It is built after the
        // Intent override, so a custom title also appears in the empty message.
        noWorkoutLabel.setText("No ".concat(view_title+" found!"));
        noWorkoutsLayout = (LinearLayout) findViewById(R.id.noWorkoutsLayout);
        noWorkoutsLayout.setVisibility(View.GONE);

        recList = (RecyclerView) findViewById(R.id.cardList);
        recList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recList.setLayoutManager(llm);
        // Must run after recList and noWorkoutsLayout are looked up, because it sets their
        // visibility.
        showTodaysWorkouts();
    }

    // displays the WOD Today workouts.
    public void showTodaysWorkouts(){
        // Both views are hidden first so that exactly one of them ends up visible, whatever state
        // an earlier call left behind.
        recList.setVisibility(View.GONE);
        noWorkoutsLayout.setVisibility(View.GONE);

        if(wodWorkoutLists != null && !wodWorkoutLists.isEmpty())
        {
            recList.setVisibility(View.VISIBLE);

            // Each call builds a new adapter over the same list held in wodWorkoutLists.
            TodaysWorkoutAdapter wodTodayWorkoutAdapter = new TodaysWorkoutAdapter(wodWorkoutLists, TodayWorkoutsActivity.this);
            recList.setAdapter(wodTodayWorkoutAdapter);

        }
        else
        {
            noWorkoutsLayout.setVisibility(View.VISIBLE);
        }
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

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the two registerReceiver calls in onCreate; each receiver is registered once, so
        // each is unregistered once.
        unregisterReceiver(leaderboardMessageReceiver);
        unregisterReceiver(logoutMessageReceiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default back handling has finished this screen and clears the shared
        // MainActivity.isAppMinimize flag.
        MainActivity.isAppMinimize = false;
    }
}
