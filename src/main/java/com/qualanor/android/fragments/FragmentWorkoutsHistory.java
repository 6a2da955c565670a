/*
 * Loads the user's workout history page by page through WODRecentWorkoutsTask into a vertical
 * RecyclerView, switching between the list, a "no workouts" panel and a retry panel. onCreateView
 * requests page 1; an endless-scroll listener asks for the next page while fewer rows are held
 * than the total the server reports, and the retry button starts again from page 1. Rows from
 * every page pile up in workoutsList, and each successful page sets a new adapter over the whole
 * list. An unauthorized reply is passed to Utils.handleFailure, and the running task and its
 * progress dialog are kept so onDestroyView can cancel and dismiss them.
 */
package com.qualanor.android.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import com.qualanor.android.activity.tasks.WODRecentWorkoutsTask;
import com.qualanor.android.adapter.WorkoutHistoryAdapter;
import com.qualanor.android.fragments.listener.EndlessRecyclerOnScrollListener;
import com.qualanor.android.model.Response.WODRecentWorkoutsResponse;
import com.qualanor.android.model.WODWorkouts;
import com.qualanor.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;

public class FragmentWorkoutsHistory extends Fragment {
  private static final String PREFS_FILE = "WODGlobalPrefs";
  private static final String TEXT_FRAGMENT = "TEXT_FRAGMENT";

  private FragmentActivity myContext;
  /**
   * Holds every row loaded since the last reset; it is cleared by the retry button and when a page
   * comes back empty.
   */
  private List<WODWorkouts> workoutsList = new ArrayList<>(0);
  private RecyclerView recList;
  LinearLayout noWorkoutsLayout;
  LinearLayout retryLayout;
  SharedPreferences pref;
  private String AUTH_PROGRESS_MSG = "Retrieving your workout's history.";
  /**
   * Taken from the response header's count; it stays 0 until the first success, so onLoadMore
   * cannot fetch while page 1 is pending (0 < 0 is false).
   */
  private int totalRecords = 0;
  /**
   * The last page requested; it is raised before the request is sent, not after it succeeds.
   */
  private int currentPage = 1;
  // The page request under way and its dialog, stopped and closed with the view.
  private WODRecentWorkoutsTask recentWorkoutsTask;
  private ProgressDialog historyDialog;

  public FragmentWorkoutsHistory newInstance(String text) {
    FragmentWorkoutsHistory f = new FragmentWorkoutsHistory();
    Bundle b = new Bundle();
    b.putString(TEXT_FRAGMENT, text);
    f.setArguments(b);
    return f;
  }

  @Override
  public void onAttach(Context context) {
    myContext = (FragmentActivity) context;
    super.onAttach(context);
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    pref = myContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    View v = inflater.inflate(R.layout.fragment_workouts_history, container, false);

    Typeface boldTypeface =
        Typeface.createFromAsset(myContext.getResources().getAssets(), "RobotoCondensed-Bold.ttf");
    Typeface regularTypeface = Typeface.createFromAsset(myContext.getResources().getAssets(),
        "RobotoCondensed-Regular.ttf");
    TextView noWorkoutLabel = (TextView) v.findViewById(R.id.noWorkoutLabel);
    noWorkoutLabel.setTypeface(regularTypeface);
    TextView retryLabelTxt = (TextView) v.findViewById(R.id.retryLabelTxt);
    retryLabelTxt.setTypeface(regularTypeface);
    Button retryButton = (Button) v.findViewById(R.id.retryButton);
    retryButton.setTypeface(boldTypeface);
    retryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Resetting the page and rows first keeps the fresh page 1 from being appended after the
        // old rows.
        currentPage = 1;
        workoutsList.clear();
        getWorkoutHistoryList(1);
      }
    });
    retryLayout = (LinearLayout) v.findViewById(R.id.retryLayout);
    retryLayout.setVisibility(View.GONE);
    noWorkoutsLayout = (LinearLayout) v.findViewById(R.id.noWorkoutsLayout);
    noWorkoutsLayout.setVisibility(View.GONE);
    recList = (RecyclerView) v.findViewById(R.id.cardList);
    recList.setHasFixedSize(true);
    LinearLayoutManager llm = new LinearLayoutManager(getActivity());
    llm.setOrientation(LinearLayoutManager.VERTICAL);
    recList.setLayoutManager(llm);
    getWorkoutHistoryList(1);
    recList.addOnScrollListener(new EndlessRecyclerOnScrollListener(llm) {
      @Override
      public void onLoadMore(int current_page) {
        // Both tests must pass: the listener's own page counter must be ahead of ours, and rows
        // must still be missing. With 25 records and 10 rows after page 1, current_page 2 beats 1,
        // so page 2 is requested; once 25 rows are held, no more requests go out.
        if (current_page > currentPage && workoutsList.size() < totalRecords) {
          currentPage += 1;
          getWorkoutHistoryList(currentPage);
        }
      }
    });
    v.setLayoutParams(
        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    return v;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @SuppressLint("StaticFieldLeak")
  public void getWorkoutHistoryList(int page) {
    // Only a first-page load hides all three panels; later pages leave the current list on screen
    // while they load.
    if (page == 1) {
      noWorkoutsLayout.setVisibility(View.GONE);
      recList.setVisibility(View.GONE);
      retryLayout.setVisibility(View.GONE);
    }
    recentWorkoutsTask = new WODRecentWorkoutsTask(pref) {
      // This dialog is replaced in onPreExecute by the one actually shown, which is also stored in
      // historyDialog so onDestroyView can close it.
      ProgressDialog dialog = new ProgressDialog(myContext.getBaseContext());

      @Override
      protected void onPreExecute() {
        dialog = historyDialog = ProgressDialog.show(FragmentWorkoutsHistory.this.getActivity(), "",
            AUTH_PROGRESS_MSG, true);
      }

      @Override
      protected void onPostExecute(WODRecentWorkoutsResponse response) {
        // The dialog is closed before any branch runs, so it never outlives the result.
        dialog.dismiss(); // dismiss the progress dialog
        try {
          // Success needs both a response and a header code of "200"; anything else is split by
          // the HTTP status into unauthorized and retry.
          if (response == null || !"200".equalsIgnoreCase(response.getHeader().getCode())) {
            if (getHttpStatus() == HttpStatus.UNAUTHORIZED) {
              Utils.handleFailure(FragmentWorkoutsHistory.this.getActivity(), pref);
              recList.setVisibility(View.GONE);
              noWorkoutsLayout.setVisibility(View.GONE);
              retryLayout.setVisibility(View.GONE);
            } else {
              recList.setVisibility(View.GONE);
              noWorkoutsLayout.setVisibility(View.GONE);
              retryLayout.setVisibility(View.VISIBLE);
            }
          } else {
            // A count that is not a number throws here and lands in the catch below, which shows
            // the retry panel unless the status is unauthorized.
            totalRecords = Integer.parseInt(response.getHeader().getCount());
            if(totalRecords == 0){
              // The list stays hidden from the page-1 reset, so only the empty panel shows.
              noWorkoutsLayout.setVisibility(View.VISIBLE);
            }else {
              List<WODWorkouts> pageWorkouts = response.getData().getResult();
              if (pageWorkouts != null && !pageWorkouts.isEmpty()) {
                recList.setVisibility(View.VISIBLE);
                workoutsList.addAll(pageWorkouts);
                // Each page sets a new adapter over the full list, which resets the scroll
                // position, hence the scroll below.
                WorkoutHistoryAdapter ca = new WorkoutHistoryAdapter(workoutsList, myContext);
                recList.setAdapter(ca);
                // keep the list near the last item shown before this page was loaded
                if (currentPage > 1) {
                  // With 10 rows held and a page of 10 added, the size is 20 and it scrolls to 20
                  // - 10 - 1 = 9, the last row of the page before.
                  recList.scrollToPosition(workoutsList.size() - pageWorkouts.size() - 1);
                }
              } else {
                // An empty page while rows are still owed means the server fell short, so retry is
                // offered; otherwise the list is simply empty.
                if (workoutsList.size() < totalRecords) {
                  retryLayout.setVisibility(View.VISIBLE);
                } else {
                  noWorkoutsLayout.setVisibility(View.VISIBLE);
                }
                workoutsList.clear();
                // The list shown from earlier pages is told it is now empty (page 1 has none yet).
                if (recList.getAdapter() != null) recList.getAdapter().notifyDataSetChanged();
              }
            }
          }
        } catch (Exception e) {
          // Catches any exception thrown in the handling above, such as a missing header or data,
          // and shows the same outcomes as a failed response.
          if (getHttpStatus() == HttpStatus.UNAUTHORIZED) {
            Utils.handleFailure(FragmentWorkoutsHistory.this.getActivity(), pref);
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
    // The page number is passed to the task as its execute parameter.
    recentWorkoutsTask.execute(page);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // A cancelled request never reaches onPostExecute; onCreateView loads page 1 again.
    if (recentWorkoutsTask != null) recentWorkoutsTask.cancel(true);
    if (historyDialog != null) historyDialog.dismiss();
  }
}
