/*
 * Loads the user's favourite workouts page by page into a RecyclerView, with a placeholder for
 * none and a retry panel for failures. onCreateView builds the views and requests page 1. An
 * endless-scroll listener requests later pages while fewer items are held than the server's total.
 * Each page comes from a WODFavoriteWorkoutsTask, whose onPostExecute appends the results to
 * workoutsList and picks which of the list, placeholder and retry panel to show. The retry button
 * restarts from page 1.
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
import com.qualanor.android.activity.tasks.WODFavoriteWorkoutsTask;
import com.qualanor.android.adapter.WorkoutHistoryAdapter;
import com.qualanor.android.fragments.listener.EndlessRecyclerOnScrollListener;
import com.qualanor.android.model.Response.WODRecentWorkoutsResponse;
import com.qualanor.android.model.WODWorkouts;
import com.qualanor.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;

public class FragmentWorkoutFavorites extends Fragment {

    private RecyclerView recList;
    /**
     * Holds every page fetched so far; each adapter is built on this same list. It is cleared on
     * retry and when a page comes back empty.
     */
    private List<WODWorkouts> workoutsList = new ArrayList<>(0);

    private FragmentActivity myContext;

    private static final String TEXT_FRAGMENT = "TEXT_FRAGMENT";

    public FragmentWorkoutFavorites newInstance(String text) {
        FragmentWorkoutFavorites f = new FragmentWorkoutFavorites();
        Bundle b = new Bundle();
        b.putString(TEXT_FRAGMENT, text);

        f.setArguments(b);

        return f;
    }

    public void onAttach(Context activity) {
        myContext = (FragmentActivity) activity;
        super.onAttach(activity);
    }

    private static final String PREFS_FILE = "WODGlobalPrefs";
    SharedPreferences pref;
    LinearLayout retryLayout, noWorkoutsLayout;
    /**
     * Message of the progress dialog shown while each page is fetched.
     */
    private String AUTH_PROGRESS_MSG = "Retrieving your favorite workouts.";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pref = myContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        View view = inflater.inflate(R.layout.fragment_workouts_favorites, container, false);
        Typeface myTypefaceBold = Typeface.createFromAsset(myContext.getResources().getAssets(), "RobotoCondensed-Bold.ttf");
        final Typeface myTypefaceRegular = Typeface.createFromAsset(myContext.getResources().getAssets(), "RobotoCondensed-Regular.ttf");
        TextView noWorkoutPlaceholderTxt = (TextView) view.findViewById(R.id.noWorkoutLabel);
        noWorkoutPlaceholderTxt.setTypeface(myTypefaceRegular);
        TextView retryLabelTxt = (TextView) view.findViewById(R.id.retryLabelTxt);
        retryLabelTxt.setTypeface(myTypefaceRegular);
        Button retryButton = (Button) view.findViewById(R.id.retryButton);
        retryButton.setTypeface(myTypefaceBold);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets paging before the reload so the scroll guard compares against page 1 and
                // no rows from before the failure remain.
                currentPage = 1;
                workoutsList.clear();
                getFavoriteWorkoutsList(1);
            }
        });
        retryLayout = (LinearLayout) view.findViewById(R.id.retryLayout);
        retryLayout.setVisibility(View.GONE);
        noWorkoutsLayout = (LinearLayout) view.findViewById(R.id.noWorkoutsLayout);
        noWorkoutsLayout.setVisibility(View.GONE);
        recList = (RecyclerView) view.findViewById(R.id.cardList);
        recList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recList.setLayoutManager(llm);
        getFavoriteWorkoutsList(1);
        recList.addOnScrollListener(new EndlessRecyclerOnScrollListener(llm) {
            @SuppressLint("LongLogTag")
            @Override
            public void onLoadMore(int current_page) {
                // Requests a page only when the listener reports one past the last requested page
                // and the list is still short of totalRecords. With 25 records, 20 held and
                // currentPage 2, a report of page 3 raises currentPage to 3 and fetches it.
                if (current_page > currentPage && workoutsList.size() < totalRecords) {
                    currentPage += 1;
                    getFavoriteWorkoutsList(currentPage);
                }
            }
        });
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    /**
     * Count taken from the last successful response header. It is 0 until then, so the scroll
     * guard loads nothing before page 1 arrives.
     */
    private int totalRecords = 0;
    /**
     * The highest page requested. It rises before the request is sent, and only the retry button
     * sets it back to 1.
     */
    private int currentPage = 1;
    // The page request under way and its dialog, stopped and closed with the view.
    private WODFavoriteWorkoutsTask favoriteWorkoutsTask;
    private ProgressDialog favoritesDialog;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @SuppressLint("StaticFieldLeak")
    public void getFavoriteWorkoutsList(int page) {
        // For a first page all three panels are hidden, so only the one onPostExecute picks ends
        // up visible; later pages leave the current list on screen.
        if (page == 1) {
            noWorkoutsLayout.setVisibility(View.GONE);
            recList.setVisibility(View.GONE);
            retryLayout.setVisibility(View.GONE);
        }
        // The subclass adds the progress dialog and the handling of the response; the page number
        // passed to execute says which page to fetch.
        favoriteWorkoutsTask = new WODFavoriteWorkoutsTask(pref) {
            ProgressDialog dialog = new ProgressDialog(myContext.getBaseContext());

            @Override
            protected void onPreExecute() {
                // Also kept in the field so onDestroyView can close it if the view goes away
                // first. The dialog made by the initialiser is replaced here before it is ever
                // used.
                dialog = favoritesDialog = ProgressDialog.show(getActivity(), "", AUTH_PROGRESS_MSG, true);
            }

            @SuppressLint("LongLogTag")
            @Override
            protected void onPostExecute(WODRecentWorkoutsResponse response) {
                dialog.dismiss();
                try {
                    if (response != null && "200".equalsIgnoreCase(response.getHeader().getCode())) {
                        // A count that is not a number throws here and lands in the catch block,
                        // which shows the retry panel unless the status is unauthorized.
                        totalRecords = Integer.parseInt(response.getHeader().getCount());
                        if (totalRecords == 0)
                            noWorkoutsLayout.setVisibility(View.VISIBLE);
                        else {
                            List<WODWorkouts> pageWorkouts = response.getData().getResult();
                            if (pageWorkouts != null && !pageWorkouts.isEmpty()) {
                                recList.setVisibility(View.VISIBLE);
                                workoutsList.addAll(pageWorkouts);
                                recList.setAdapter(new WorkoutHistoryAdapter(workoutsList, myContext));
                                // After a later page, the view jumps to the last row of the
                                // earlier pages: with 10 rows per page, page 2 gives 20 - 10 - 1 =
                                // 9.
                                if (currentPage > 1)
                                    recList.scrollToPosition(workoutsList.size() - pageWorkouts.size() - 1);
                            } else {
                                // An empty page while fewer rows are held than the total is
                                // treated as a failure; otherwise there are no favourites to show.
                                if (workoutsList.size() < totalRecords) {
                                    retryLayout.setVisibility(View.VISIBLE);
                                } else {
                                    noWorkoutsLayout.setVisibility(View.VISIBLE);
                                }
                                workoutsList.clear();
                                // The list shown from earlier pages is told it is now empty.
                                if (recList.getAdapter() != null) recList.getAdapter().notifyDataSetChanged();
                            }
                        }
                    } else if (getHttpStatus() == HttpStatus.UNAUTHORIZED) {
                        // On an unauthorized status every panel is hidden and the failure is
                        // passed to Utils.handleFailure with the preferences.
                        Utils.handleFailure(getActivity(), pref);
                        recList.setVisibility(View.GONE);
                        noWorkoutsLayout.setVisibility(View.GONE);
                        retryLayout.setVisibility(View.GONE);
                    } else {
                        // Any other failure, including a null response, shows only the retry
                        // panel.
                        recList.setVisibility(View.GONE);
                        noWorkoutsLayout.setVisibility(View.GONE);
                        retryLayout.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    // Exceptions, such as a missing header or data section, take the same two
                    // branches as a failed status.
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
        favoriteWorkoutsTask.execute(page);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A cancelled request never reaches onPostExecute; onCreateView loads page 1 again.
        if (favoriteWorkoutsTask != null) favoriteWorkoutsTask.cancel(true);
        if (favoritesDialog != null) favoritesDialog.dismiss();
    }
}
