/*
 * Shows a paged leaderboard of users for one workout, with the workout, location and challenge
 * flag read from shared preferences. Pages are fetched by a background task, and their users are
 * appended to static lists on FragmentLeaderboardsTabHost, which the list adapter displays. A
 * scroll listener asks for the next page while fewer rows are loaded than the tab host's total
 * record count. A retry button restarts loading from page 1, and the results decide whether the
 * list, an empty-state layout or a retry layout is shown.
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
import com.qualanor.android.adapter.LeaderBoardsAdapter;
import com.qualanor.android.fragments.listener.EndlessRecyclerOnScrollListener;
import com.qualanor.android.model.Response.WODLeaderBoardResponse;
import com.qualanor.android.model.WODLeaderboard;
import com.qualanor.android.model.WODLeaderboardUserDetails;
import com.qualanor.android.model.WODLeaderboardWorkouts;
import com.qualanor.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;

public class FragmentLeaderboards extends Fragment {

    RecyclerView recList;
    private List<WODLeaderboardWorkouts> wodLeaderboardWorkouts;
    /**
     * Text shown in the progress dialog while a page is loading.
     */
    private String AUTH_PROGRESS_MSG = "Retrieving leaderboard details.";

    LinearLayout noWorkoutsLayout;
    LinearLayout retryLayout;

    /**
     * Highest page requested so far. It starts at 1 and is reset to 1 by the retry button.
     */
    private int currentPage = 1;
    String workoutID;
    String locationId;
    boolean is_challenge;
    SharedPreferences pref;

    private FragmentActivity myContext;
    private static final String TEXT_FRAGMENT = "TEXT_FRAGMENT";
    /**
     * Preferences file from which the workout, location and challenge flag are read, opened in
     * private mode.
     */
    private static final String PREFS_FILE = "WODGlobalPrefs";

    /**
     * Builds a separate fragment, not this one, with the text stored in its arguments under
     * TEXT_FRAGMENT.
     */
    public FragmentLeaderboards newInstance(String text) {

        FragmentLeaderboards f = new FragmentLeaderboards();
        Bundle b = new Bundle();
        b.putString(TEXT_FRAGMENT, text);

        f.setArguments(b);

        return f;
    }

    @Override
    public void onAttach(Context context) {
        // The context is cast to FragmentActivity, so this fragment must be attached to one. Every
        // later use of myContext depends on this cast.
        myContext = (FragmentActivity) context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        pref = myContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

        View rootView = inflater.inflate(R.layout.fragment_leaderboard, container, false);

        Typeface robotoBoldFont = Typeface.createFromAsset(myContext.getResources().getAssets(),"RobotoCondensed-Bold.ttf");
        Typeface robotoRegularFont = Typeface.createFromAsset(myContext.getResources().getAssets(),"RobotoCondensed-Regular.ttf");

        retryLayout = (LinearLayout) rootView.findViewById(R.id.retryLayout);
        retryLayout.setVisibility(View.GONE);

        noWorkoutsLayout = (LinearLayout) rootView.findViewById(R.id.noWorkoutsLayout);
        noWorkoutsLayout.setVisibility(View.GONE);

        // Missing keys give a null workout or location and a false challenge flag. These values
        // are passed unchanged to every page request.
        workoutID = pref.getString("NewWorkoutID",null);;
        locationId = pref.getString("NewLocationID",null);;
        is_challenge = pref.getBoolean("NewIsChallenge",false);;

        TextView noWorkoutsLabelText = (TextView) rootView.findViewById(R.id.noWorkoutLabel);
        noWorkoutsLabelText.setTypeface(robotoRegularFont);

        TextView retryHeadingLabel = (TextView) rootView.findViewById(R.id.retryLabelTxt);
        retryHeadingLabel.setTypeface(robotoRegularFont);

        final Button retryButton = (Button) rootView.findViewById(R.id.retryButton);
        retryButton.setTypeface(robotoBoldFont);
        // Clears both the fragment's list and the shared user list before asking again for page 1,
        // so rows from before the retry are not shown twice.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentPage =1;
                wodLeaderboardWorkouts.clear();
                FragmentLeaderboardsTabHost.leaderboardUserDetails.clear();
                getLeaderboardUserDetailsTask(workoutID,locationId, String.valueOf(1),is_challenge);
            }
        });

        // Starts empty so the retry handler can clear it before any page has loaded. Later, each
        // successful response replaces it.
        wodLeaderboardWorkouts = new ArrayList<>(0);
        recList = (RecyclerView) rootView.findViewById(R.id.cardList);

        recList.setHasFixedSize(true);
        final LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recList.setLayoutManager(llm);
        // The adapter wraps the static shared list itself, so rows added to that list by any page
        // appear in this list.
        LeaderBoardsAdapter ca = new LeaderBoardsAdapter(FragmentLeaderboardsTabHost.leaderboardUserDetails,FragmentLeaderboardsTabHost.wodWorkouts, myContext);
        recList.setAdapter(ca);

        recList.addOnScrollListener(new EndlessRecyclerOnScrollListener(llm) {
            @Override
            public void onLoadMore(int current_page) {

                // For example, with totalRecords 45, 40 rows loaded, currentPage 2 and the
                // listener reporting page 3, the counter becomes 3 and page 3 is requested. Once
                // 45 rows are loaded, no further request is made.
                if(current_page > currentPage  && FragmentLeaderboardsTabHost.leaderboardUserDetails.size() < FragmentLeaderboardsTabHost.totalRecords) {
                    currentPage++;

                    getLeaderboardUserDetailsTask(workoutID,locationId, String.valueOf(currentPage),is_challenge);
                }
            }
        });

        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @SuppressLint("StaticFieldLeak")
    public void getLeaderboardUserDetailsTask(final String workoutID,final String locationId, final String page, final boolean is_challenge){

        // The page string must be numeric. Otherwise this throws before any view changes or any
        // request is made.
        final int currPage = Integer.valueOf(page);

        // For a first page, every state layout and the list are hidden until the result decides
        // which one to show.
        if(currPage == 1) {
            noWorkoutsLayout.setVisibility(View.GONE);
            recList.setVisibility(View.GONE);
            retryLayout.setVisibility(View.GONE);
        }

        // Runs with four string parameters, in this order: workout id, location id, page number,
        // and the challenge flag as "1" or "0".
        new WODLeaderBoardUserDetailsTask(pref) {

            ProgressDialog pdialog = new ProgressDialog(myContext.getBaseContext());

            @Override
            protected void onPreExecute(){
                // Replaces the dialog created in the field initializer with an indeterminate one
                // that has an empty title, shown before the background work starts.
                pdialog =  ProgressDialog.show(getActivity(), "", AUTH_PROGRESS_MSG, true);
            }

            @Override
            protected void onPostExecute(final WODLeaderBoardResponse result){
                // Dismissed first, so the dialog closes whatever the outcome.
                pdialog.dismiss();

                try {

                    // Success means the header code equals the text "200", compared without regard
                    // to case. A null header throws and is handled by the catch block.
                    if (result != null && "200".equalsIgnoreCase(result.getHeader().getCode())) {

                        //Nothing to show, so show no workout data
                        if(FragmentLeaderboardsTabHost.totalRecords == 0) {
                            noWorkoutsLayout.setVisibility(View.VISIBLE);
                        } else {
                            // Only the first workout in the response is used. An empty workouts
                            // list throws here, and that case falls through to the catch block.
                            WODLeaderboard wodLeaderboard = result.getData();
                            wodLeaderboardWorkouts = wodLeaderboard.getWorkouts();
                            List<WODLeaderboardUserDetails> users = wodLeaderboardWorkouts.get(0).getUsers();
                            if (users != null && !users.isEmpty()) {
                                recList.setVisibility(View.VISIBLE);
                                FragmentLeaderboardsTabHost.wodWorkouts = wodLeaderboardWorkouts.get(0).getWorkout();
                                FragmentLeaderboardsTabHost.leaderboardUserDetails.addAll(users);
                                // A new adapter is set for every page, built over the shared list
                                // that now includes the appended users.
                                recList.setAdapter(new LeaderBoardsAdapter(FragmentLeaderboardsTabHost.leaderboardUserDetails,FragmentLeaderboardsTabHost.wodWorkouts, myContext));
                                // On later pages this scrolls to the last row that was there
                                // before the append. With 20 old rows and 20 new ones, that is
                                // position 19. It reads the fragment's counter, not the page
                                // parameter.
                                if(currentPage > 1)
                                    recList.scrollToPosition(FragmentLeaderboardsTabHost.leaderboardUserDetails.size() - users.size() - 1);
                            } else {

                                //No users returned: offer a retry if more records are expected, otherwise show no workout data
                                if(FragmentLeaderboardsTabHost.leaderboardUserDetails.size() < FragmentLeaderboardsTabHost.totalRecords)
                                    retryLayout.setVisibility(View.VISIBLE);
                                else
                                    noWorkoutsLayout.setVisibility(View.VISIBLE);

                                // The shared list is emptied whenever a page returns no users, so
                                // rows already loaded are dropped as well, and the list is told so.
                                FragmentLeaderboardsTabHost.leaderboardUserDetails.clear();
                                recList.getAdapter().notifyDataSetChanged();
                            }

                        }

                    } else if (getHttpStatus() == HttpStatus.UNAUTHORIZED) {
                        // On an unauthorized status the failure handler receives the activity and
                        // preferences. The list and both state layouts are hidden, so no retry is
                        // offered.
                        Utils.handleFailure(getActivity(), pref);
                        recList.setVisibility(View.GONE);
                        noWorkoutsLayout.setVisibility(View.GONE);
                        retryLayout.setVisibility(View.GONE);
                    } else {
                        // Any other non-success response, including a null result, shows only the
                        // retry layout.
                        recList.setVisibility(View.GONE);
                        noWorkoutsLayout.setVisibility(View.GONE);
                        retryLayout.setVisibility(View.VISIBLE);
                    }
                }catch (Exception e) {
                    // Exceptions from reading the response, such as a missing header or an empty
                    // workout list, get the same status-based handling as a failed response.
                    e.printStackTrace();
                    if(getHttpStatus() == HttpStatus.UNAUTHORIZED) {
                        Utils.handleFailure(getActivity(),pref);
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

        }.execute(workoutID,locationId, String.valueOf(currPage), String.valueOf(is_challenge ? 1 : 0));

    }
}
