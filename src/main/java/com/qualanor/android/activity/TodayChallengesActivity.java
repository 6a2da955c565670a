/*
 * Lists a set of workouts passed in through the intent, or shows a "No ... found!" message when
 * the list is missing or empty. onCreate registers receivers that close the screen on
 * ACTION_LEADERBOARD and ACTION_LOGOUT, sets up the toolbar with an up button, and prepares a
 * vertical RecyclerView. It then calls showTodaysChallenges, which shows either the list through
 * TodaysWorkoutAdapter or the empty message. Both receivers are removed in onDestroy. Leaving
 * through the up button or the back key clears MainActivity.isAppMinimize.
 */
package com.qualanor.android.activity;

import android.annotation.SuppressLint;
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

public class TodayChallengesActivity extends AppCompatActivity {

	private RecyclerView recList;
	private List<WODWorkouts> wodChallengeLists;
	private int category;
	SharedPreferences pref;
	private static final String PREFS_FILE = "WODGlobalPrefs";
	TextView noWorkoutLabel;
	LinearLayout noWorkoutsLayout;
	String locationName, locationId;
	private BroadcastReceiver leaderboardMessageReceiver;


	private BroadcastReceiver logoutMessageReceiver;


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.fragment_today_challenges);
		pref = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);

		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_LEADERBOARD");
		leaderboardMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		// Another screen can close this one by sending ACTION_LEADERBOARD.
		registerReceiver(leaderboardMessageReceiver, filter);

		IntentFilter logoutFilter = new IntentFilter();
		logoutFilter.addAction("ACTION_LOGOUT");
		logoutMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		// A logout broadcast closes this screen too, so it does not stay on the back stack after
		// logout.
		registerReceiver(logoutMessageReceiver, logoutFilter);

		wodChallengeLists = (List<WODWorkouts>) getIntent()
				.getSerializableExtra("wodChallengeLists");
		// category defaults to 5 when the caller does not pass it.
		category = getIntent().getIntExtra("category", 5);

		// The title falls back to "Challenges" when no workoutTitle extra is given. The same text
		// is also used in the empty-list message.
		String workoutTitle=getIntent().getStringExtra("workoutTitle")!=null?getIntent().getStringExtra("workoutTitle"):"Challenges";
		setTitle(workoutTitle);

		final android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Removes the start inset next to the navigation icon so the title sits right beside the
		// up arrow.
		toolbar.setContentInsetStartWithNavigation(0);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		Typeface robotoRegular = Typeface.createFromAsset(getResources().getAssets(), "RobotoCondensed-Regular.ttf");

		noWorkoutLabel = (TextView) findViewById(R.id.noWorkoutLabel);
		noWorkoutLabel.setTypeface(robotoRegular);

		// Location name and id are read with a null default when they are not stored.
		locationName = pref.getString("LocName", null);
		locationId = pref.getString("LocID", null);
		noWorkoutsLayout = (LinearLayout) findViewById(R.id.noWorkoutsLayout);
		noWorkoutsLayout.setVisibility(View.GONE);

		recList = (RecyclerView) findViewById(R.id.cardList);
		// setHasFixedSize tells the RecyclerView that adapter changes do not resize the view,
		// which saves layout passes.
		recList.setHasFixedSize(true);
		LinearLayoutManager llm = new LinearLayoutManager(this);
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		recList.setLayoutManager(llm);

		showTodaysChallenges(workoutTitle);
	}
	@SuppressLint("SetTextI18n")
	public void showTodaysChallenges(String workoutTitle) {

		// Both views are hidden first, so exactly one of them ends up visible after each call.
		recList.setVisibility(View.GONE);
		noWorkoutsLayout.setVisibility(View.GONE);
		if (wodChallengeLists == null || wodChallengeLists.isEmpty()) {
			// A workoutTitle of "Challenges" gives "No Challenges found!".
			noWorkoutLabel.setText("No "+workoutTitle.concat(" found!"));
			noWorkoutsLayout.setVisibility(View.VISIBLE);
		} else {
			recList.setVisibility(View.VISIBLE);
			// The adapter is given the activity as well as the list.
			TodaysWorkoutAdapter todaysWorkoutAdapter = new TodaysWorkoutAdapter(wodChallengeLists, TodayChallengesActivity.this);
			recList.setAdapter(todaysWorkoutAdapter);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.empty_menu, menu);
		// Returning true lets the inflated empty_menu appear on the toolbar.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();

		// android.R.id.home is the up arrow enabled in onCreate, and it is routed through
		// onBackPressed so it does the same as the back key.
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both receivers are registered unconditionally in onCreate, so both are removed here.
		unregisterReceiver(leaderboardMessageReceiver);
		unregisterReceiver(logoutMessageReceiver);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The flag is cleared after super.onBackPressed() has started finishing this activity.
		MainActivity.isAppMinimize = false;
	}
}
