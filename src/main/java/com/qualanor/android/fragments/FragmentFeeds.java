/*
 * Shows a paged feed of leaderboard users for the workout, location and challenge flag stored in
 * shared preferences. The data lives in static fields of FragmentLeaderboardsTabHost: the user
 * list, the workout, and totalRecords, which caps paging. Within this class, loads start from the
 * retry button (page 1, after clearing) and from the endless scroll listener (next page).
 * getFeedsDetailsTask runs WODLeaderBoardUserDetailsTask and, on the result, appends users and
 * rebuilds the adapter, or switches to the empty-state or retry layout. Pages are appended to the
 * shared list, so it must be cleared before a fresh first page.
 */
package com.qualanor.android.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualanor.android.R;
import com.qualanor.android.activity.tasks.WODLeaderBoardUserDetailsTask;
import com.qualanor.android.adapter.FeedsAdapter;
import com.qualanor.android.fragments.listener.EndlessRecyclerOnScrollListener;
import com.qualanor.android.model.Response.WODLeaderBoardResponse;
import com.qualanor.android.model.WODLeaderboard;
import com.qualanor.android.model.WODLeaderboardUserDetails;
import com.qualanor.android.model.WODLeaderboardWorkouts;
import com.qualanor.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;

public class FragmentFeeds extends Fragment {
	RecyclerView recList;
	private static final String TEXT_FRAGMENT = "TEXT_FRAGMENT";
	/**
	 * Replaced by the workout list of each successful response; the retry button clears it.
	 */
	private List<WODLeaderboardWorkouts> wodLeaderboardWorkouts;
	/**
	 * Host activity saved in onAttach and used for preferences, fonts and adapter context; the
	 * cast means the host must be a FragmentActivity.
	 */
	private FragmentActivity myContext;
	SharedPreferences pref;
	LinearLayout noWorkoutsLayout;
	private static final String PREFS_FILE = "WODGlobalPrefs";
	/**
	 * Workout, location and challenge values are read once in onCreateView (defaults null, null,
	 * false) and passed unchanged to every page request.
	 */
	String workoutID;
	String locationId;
	boolean is_challenge;
	private String AUTH_PROGRESS_MSG = "Retrieving feed details.";
	LinearLayout retryLayout;

	/**
	 * Highest page requested: it starts at 1, the retry button resets it to 1, and the scroll
	 * listener raises it by one per load.
	 */
	private int currentPage = 1;

	public FragmentFeeds() {
	}

	/**
	 * Instance method that returns a new fragment carrying the text under TEXT_FRAGMENT; the
	 * receiver instance itself is left unchanged.
	 */
	public FragmentFeeds newInstance(String text) {

		FragmentFeeds f = new FragmentFeeds();
		Bundle b = new Bundle();
		b.putString(TEXT_FRAGMENT, text);

		f.setArguments(b);

		return f;
	}

	@Override
	public void onAttach(Context activity) {
		// Stored before super.onAttach so the context is set before any later lifecycle call.
		myContext = (FragmentActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		pref = myContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		View rootView = inflater.inflate(
				R.layout.fragment_feeds, container, false);
		Typeface typeface_bold = Typeface.createFromAsset(myContext.getResources().getAssets(), "RobotoCondensed-Bold.ttf");
		Typeface typeface_regular = Typeface.createFromAsset(myContext.getResources().getAssets(), "RobotoCondensed-Regular.ttf");
		retryLayout = (LinearLayout) rootView.findViewById(R.id.retryLayout);
		// The retry and empty-state layouts start hidden; load results decide which layout
		// appears.
		retryLayout.setVisibility(View.GONE);
		noWorkoutsLayout = (LinearLayout) rootView.findViewById(R.id.noWorkoutsLayout);
		noWorkoutsLayout.setVisibility(View.GONE);
		workoutID = pref.getString("NewWorkoutID", null);
		locationId = pref.getString("NewLocationID", null);
		is_challenge = pref.getBoolean("NewIsChallenge", false);
		TextView mNoWorkoutsAlertTxt = (TextView) rootView.findViewById(R.id.noWorkoutLabel);
		mNoWorkoutsAlertTxt.setTypeface(typeface_regular);
		TextView mRetryAlertTxt = (TextView) rootView.findViewById(R.id.retryLabelTxt);
		mRetryAlertTxt.setTypeface(typeface_regular);
		Button retryButton = (Button) rootView.findViewById(R.id.retryButton);
		retryButton.setTypeface(typeface_bold);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Paging and both lists are reset so page 1 replaces the old rows instead of
				// appending to them.
				currentPage = 1;
				wodLeaderboardWorkouts.clear();
				FragmentLeaderboardsTabHost.leaderboardUserDetails.clear();
				getFeedsDetailsTask(workoutID, locationId, String.valueOf(1), is_challenge);
			}
		});
		wodLeaderboardWorkouts = new ArrayList<>(0);
		recList = (RecyclerView) rootView.findViewById(R.id.cardList);
		recList.setHasFixedSize(true);
		LinearLayoutManager llm = new LinearLayoutManager(getActivity());
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		recList.setLayoutManager(llm);
		// The first adapter shows whatever the tab host already holds; each later load builds a
		// new adapter.
		FeedsAdapter ca = new FeedsAdapter(FragmentLeaderboardsTabHost.leaderboardUserDetails, FragmentLeaderboardsTabHost.wodWorkouts, myContext);
		recList.setAdapter(ca);
		recList.addOnScrollListener(new EndlessRecyclerOnScrollListener(llm) {
			@Override
			public void onLoadMore(int current_page) {
				// A load starts only when the listener's page number passes currentPage and fewer
				// users are loaded than totalRecords. Example: with 10 users loaded, totalRecords
				// 25 and the listener at page 2 against currentPage 1, page 2 is requested; once
				// 25 are loaded, scrolling requests nothing.
				if (current_page > currentPage) {
					if (FragmentLeaderboardsTabHost.leaderboardUserDetails.size() < FragmentLeaderboardsTabHost.totalRecords) {
						currentPage++;
						getFeedsDetailsTask(workoutID, locationId, String.valueOf(currentPage), is_challenge);
					}
				}
			}
		});

		rootView.setLayoutParams(new
				ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@SuppressLint("StaticFieldLeak")
	public void getFeedsDetailsTask(String workoutID, String locationId, String page, boolean is_challenge) {
		// The page string is parsed back to an int. On page 1 the list and both status layouts are
		// hidden so only the result decides what shows; later pages leave the visible list in
		// place.
		int page_val = Integer.valueOf(page);
		if (page_val == 1) {
			noWorkoutsLayout.setVisibility(View.GONE);
			recList.setVisibility(View.GONE);
			retryLayout.setVisibility(View.GONE);
		}
		WODLeaderBoardUserDetailsTask feedsDetailsTask = new WODLeaderBoardUserDetailsTask(pref) {
			ProgressDialog dialog = new ProgressDialog(myContext.getBaseContext());

			@Override
			protected void onPreExecute() {
				dialog = ProgressDialog.show(getActivity(), "", AUTH_PROGRESS_MSG, true);
			}

			@Override
			protected void onPostExecute(WODLeaderBoardResponse result) {
				// Dismissed before any branch, so no path leaves the dialog open.
				dialog.dismiss();
				try {
					if (result != null && "200".equalsIgnoreCase(result.getHeader().getCode())) {
						// The empty state depends on totalRecords already held by the tab host,
						// not on a count read from this response.
						if (FragmentLeaderboardsTabHost.totalRecords == 0) {
							noWorkoutsLayout.setVisibility(View.VISIBLE);
						} else {
							WODLeaderboard leaderboardData = result.getData();
							wodLeaderboardWorkouts = leaderboardData.getWorkouts();
							// Only the first workout's users and workout are taken from the
							// response.
							List<WODLeaderboardUserDetails> users = wodLeaderboardWorkouts.get(0).getUsers();
							if (users != null && !users.isEmpty()) {
								recList.setVisibility(View.VISIBLE);
								FragmentLeaderboardsTabHost.wodWorkouts = wodLeaderboardWorkouts.get(0).getWorkout();
								// The page's users are appended to the shared list and a new
								// adapter is built over the whole list.
								FragmentLeaderboardsTabHost.leaderboardUserDetails.addAll(users);
								FeedsAdapter ca = new FeedsAdapter(FragmentLeaderboardsTabHost.leaderboardUserDetails, FragmentLeaderboardsTabHost.wodWorkouts, myContext);
								recList.setAdapter(ca);
								if (currentPage > 1) {
									// Scrolls to the last row of the earlier pages: with two pages
									// of 10 users the list holds 20, so the position is 20 - 10 -
									// 1 = 9.
									recList.scrollToPosition(FragmentLeaderboardsTabHost.leaderboardUserDetails.size() - users.size() - 1);
								}
							} else {
								// An empty page offers retry if records remain, and the empty
								// state otherwise. The shared list is cleared either way, so the
								// next load starts from nothing, and the list is told so.
								if (FragmentLeaderboardsTabHost.leaderboardUserDetails.size() < FragmentLeaderboardsTabHost.totalRecords) {
									retryLayout.setVisibility(View.VISIBLE);
								} else {
									noWorkoutsLayout.setVisibility(View.VISIBLE);
								}
								FragmentLeaderboardsTabHost.leaderboardUserDetails.clear();
								recList.getAdapter().notifyDataSetChanged();
							}
						}
					} else {
						// On failure, 401 goes to Utils.handleFailure and every layout is hidden;
						// any other failure shows only the retry layout.
						if (getHttpStatus() == HttpStatus.UNAUTHORIZED) {
							Utils.handleFailure(getActivity(), pref);
							recList.setVisibility(View.GONE);
							noWorkoutsLayout.setVisibility(View.GONE);
							retryLayout.setVisibility(View.GONE);
						} else {
							recList.setVisibility(View.GONE);
							noWorkoutsLayout.setVisibility(View.GONE);
							retryLayout.setVisibility(View.VISIBLE);
						}
					}
				} catch (Exception e) {
					// Exceptions take the same status-based path as an unsuccessful response.
					e.printStackTrace();
					if (getHttpStatus() == HttpStatus.UNAUTHORIZED) {
						Utils.handleFailure(getActivity(), pref);
						recList.setVisibility(View.GONE);
						noWorkoutsLayout.setVisibility(View.GONE);
						retryLayout.setVisibility(View.GONE);
					} else {
						recList.setVisibility(View.GONE);
						noWorkoutsLayout.setVisibility(View.GONE);
						retryLayout.setVisibility(View.VISIBLE);
					}
				}
			}
		};
		// The arguments are workout, location, page and challenge flag, with the flag sent as "1"
		// or "0". The page is reformatted from the parsed int, so "02" is sent as "2".
		feedsDetailsTask.execute(workoutID, locationId, String.valueOf(page_val), String.valueOf(is_challenge ? 1 : 0));
	}
}
