/*
 * Lists the workouts of one workout list, received as a serialized intent extra, and passes the
 * rows to ExerciseSelectionAdapter. An empty placeholder comes first when the list has a
 * description. Three broadcast receivers registered in onCreate finish the screen on leaderboard,
 * plan-completed or logout actions, and onDestroy unregisters them. Both the up arrow and the back
 * key go through onBackPressed, which clears MainActivity.isAppMinimize.
 */
package com.qualanor.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.qualanor.android.R;
import com.qualanor.android.adapter.ExerciseSelectionAdapter;
import com.qualanor.android.model.WODWorkoutList;
import com.qualanor.android.model.WODWorkouts;

import java.util.ArrayList;
import java.util.List;

/**
 * These are the Activity class for the Workout Selection Screen
 */
public class ExercisesSelectionActivity extends AppCompatActivity
{
    /**
     * Each receiver only calls finish(); all three must be unregistered in onDestroy.
     */
    private BroadcastReceiver leaderboardMessageReceiver;
    private BroadcastReceiver planCompletedMessageReceiver;
    private BroadcastReceiver logoutMessageReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_exercises_selection);
        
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
        IntentFilter logoutFilter = new IntentFilter();
        logoutFilter.addAction("ACTION_LOGOUT");
        logoutMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        registerReceiver(logoutMessageReceiver, logoutFilter);
        
        // The extra must be present with a non-empty name, because the first letter is taken
        // without checks.
        WODWorkoutList wodWorkoutLists = (WODWorkoutList) getIntent().
                getSerializableExtra("wodWorkoutLists");
        String title = wodWorkoutLists.getWorkout_name();
        // Capitalizes only the first letter, e.g. "hero wods" becomes "Hero wods".
        ExercisesSelectionActivity.this.setTitle(title.substring(0, 1).toUpperCase() + title.substring(1));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setContentInsetStartWithNavigation(0);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        RecyclerView rv = (RecyclerView) findViewById(R.id.cardList);
        rv.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        rv.setLayoutManager(llm);
        List<WODWorkouts> list = new ArrayList<>(0);
        // The description must be non-null, since isEmpty is called on it directly.
        if (!wodWorkoutLists.getDescription().isEmpty())
            list.add(new WODWorkouts()); //0th Position is meant for Description
        // getWorkouts must not be null, because ArrayList.addAll throws on a null collection.
        // Example: a description and four workouts give five rows.
        list.addAll(wodWorkoutLists.getWorkouts());
        rv.setAdapter(new ExerciseSelectionAdapter(list, wodWorkoutLists, this));
    }

    // Menu icons are inflated just as they were with actionbar
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.empty_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow is handled like the back key.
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
        // Matches the three registrations in onCreate.
        unregisterReceiver(leaderboardMessageReceiver);
        unregisterReceiver(planCompletedMessageReceiver);
        unregisterReceiver(logoutMessageReceiver);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Runs after the superclass has handled back, so the flag is cleared whether or not the
        // activity finishes.
        MainActivity.isAppMinimize = false;
    }
}
