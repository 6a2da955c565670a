/*
 * Shows a calendar and, below it, the workouts for the selected day fetched from the server. The
 * selected day is kept as a yyyy-MM-dd string in selectedDateCal. Startup, date taps, the retry
 * button and an "ACTION_CALENDAR" broadcast all pass that string to getWorkoutList. getWorkoutList
 * runs WODCalendarWorkoutTask behind a progress dialog, then shows the list, the empty-state
 * layout or the retry layout. After an unauthorized response it hides all three and calls
 * Utils.handleFailure. The broadcast receiver is registered on the host activity in onCreateView
 * and removed in onDestroyView.
 */
package com.qualanor.android.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.qualanor.android.R;
import com.qualanor.android.activity.tasks.WODCalendarWorkoutTask;
import com.qualanor.android.adapter.CalendarWorkoutAdapter;
import com.qualanor.android.model.Response.WODCalendarWorkoutResponse;
import com.qualanor.android.model.WODWorkouts;
import com.qualanor.android.utils.ConnectionUtils;
import com.qualanor.android.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.springframework.http.HttpStatus;

public class FragmentCalendarWorkout extends Fragment implements OnDateSelectedListener {
    private static final String PREFS_FILE = "WODGlobalPrefs";
    private static final String TEXT_FRAGMENT = "TEXT_FRAGMENT";
    /**
     * Message shown in the progress dialog during each fetch.
     */
    private String AUTH_PROGRESS_MSG = "Retrieving workouts.";
    SharedPreferences pref;
    MaterialCalendarView calendarView;
    private BroadcastReceiver calendarWorkoutMessageReceiver;
    RecyclerView recList;
    /**
     * Replaced by the list from each successful response, and that same list is handed to the
     * adapter.
     */
    private List<WODWorkouts> workoutLists;
    LinearLayout retryLayout, noWorkoutsLayout;
    private FragmentActivity myContext;
    /**
     * The day currently being shown, formatted with df; retries and broadcasts reload this value.
     */
    private String selectedDateCal;
    @SuppressLint("SimpleDateFormat")
    final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Builds a separate fragment with the text stored under TEXT_FRAGMENT; the instance it is
     * called on is left unchanged.
     */
    public FragmentCalendarWorkout newInstance(String text) {
        FragmentCalendarWorkout f = new FragmentCalendarWorkout();
        Bundle b = new Bundle();
        b.putString(TEXT_FRAGMENT, text);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onAttach(Context activity) {
        // The host must be a FragmentActivity, or this cast throws. The stored activity supplies
        // the preferences, receiver registration, dialogs' context and the adapter's context.
        myContext = (FragmentActivity) activity;
        super.onAttach(activity);
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pref = myContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        View view = inflater.inflate(R.layout.fragment_calendar_workout, container, false);
        IntentFilter intentFilter = new IntentFilter();
        calendarWorkoutMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast's own data is ignored; it reloads whatever day is currently
                // selected.
                getWorkoutList(selectedDateCal);
            }
        };
        intentFilter.addAction("ACTION_CALENDAR");
        // Registered on the activity, so it must be unregistered on the same object in
        // onDestroyView, which pairs with this method.
        myContext.registerReceiver(calendarWorkoutMessageReceiver, intentFilter);

        Typeface fontTypeBold = Typeface.createFromAsset(myContext.getResources().getAssets(),
                "RobotoCondensed-Bold.ttf");
        Typeface fontTypeRegular = Typeface.createFromAsset(myContext.getResources().getAssets(),
                "RobotoCondensed-Regular.ttf");

        retryLayout = (LinearLayout) view.findViewById(R.id.retryLayout);
        retryLayout.setVisibility(View.GONE);
        noWorkoutsLayout = (LinearLayout) view.findViewById(R.id.noWorkoutsLayout);
        noWorkoutsLayout.setVisibility(View.GONE);

        calendarView = (MaterialCalendarView) view.findViewById(R.id.calendarView);
        Calendar calendar = Calendar.getInstance();
        // Today starts selected, matching the first fetch below.
        calendarView.setSelectedDate(calendar.getTime());
        // Either only today and later, or the last 180 days up to today
        if (getResources().getString(R.string.isCalendarWorkoutFutureDatesEnabled).equalsIgnoreCase("true"))
            calendarView.state().edit().setMinimumDate(calendar.getTime()).commit();
        else {
            Calendar earliestDate = Calendar.getInstance();
            earliestDate.add(Calendar.DATE, -180);
            calendarView.state().edit().setMinimumDate(earliestDate.getTime()).setMaximumDate(calendar.getTime()).commit();
        }
        calendarView.setOnDateChangedListener(FragmentCalendarWorkout.this);
        calendarView.setTileWidth(-1);
        calendarView.setTileHeight(-1);
        Date date = Calendar.getInstance().getTime();
        selectedDateCal = df.format(date);
        // The fetch starts before recList and workoutLists are assigned further down. Because
        // onPostExecute uses them, it must not run before this method returns.
        getWorkoutList(selectedDateCal);
        TextView placeHolderLabel = (TextView) view.findViewById(R.id.noWorkoutLabel);
        placeHolderLabel.setTypeface(fontTypeRegular);
        TextView retryLabel = (TextView) view.findViewById(R.id.retryLabelTxt);
        retryLabel.setTypeface(fontTypeRegular);
        Button retryBtn = (Button) view.findViewById(R.id.retryButton);
        retryBtn.setTypeface(fontTypeBold);
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getWorkoutList(selectedDateCal);
            }
        });
        // An empty placeholder until the first successful response replaces it.
        workoutLists = new ArrayList<>(0);
        recList = (RecyclerView) view.findViewById(R.id.cardList);
        recList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recList.setLayoutManager(llm);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recList.getContext(),
                llm.getOrientation());
        recList.addItemDecoration(dividerItemDecoration);
        // Hidden until a fetch returns at least one workout.
        recList.setVisibility(View.GONE);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    @SuppressLint("StaticFieldLeak")
    public void getWorkoutList(String date) {
        {
            // Each call creates a new task with its own dialog, so repeated taps can run several
            // fetches at once.
            new WODCalendarWorkoutTask(pref) {
                // Replaced by the dialog actually shown in onPreExecute.
                ProgressDialog dialog = new ProgressDialog(myContext.getBaseContext());

                @SuppressLint("SimpleDateFormat")
                @Override
                protected void onPreExecute() {
                    dialog = ProgressDialog.show(getActivity(), "", FragmentCalendarWorkout.this.AUTH_PROGRESS_MSG, true);
                }

                @SuppressLint("LongLogTag")
                @Override
                protected void onPostExecute(WODCalendarWorkoutResponse response) {
                    ConnectionUtils.dismissDialog(dialog);
                    try {
                        // Success requires a non-null response whose header code is "200". A
                        // missing header or data object throws and is handled in the catch block.
                        if (response != null && "200".equalsIgnoreCase(response.getHeader().getCode())) {
                            if (workoutLists != null)
                                workoutLists.clear();
                            workoutLists = response.getData().getWorkout_list();
                            // A null or empty list shows the empty-state layout instead of the
                            // list.
                            if (workoutLists != null && !workoutLists.isEmpty()) {
                                recList.setVisibility(View.VISIBLE);
                                noWorkoutsLayout.setVisibility(View.GONE);
                                retryLayout.setVisibility(View.GONE);
                                recList.setAdapter(new CalendarWorkoutAdapter(workoutLists, myContext));
                            } else {
                                recList.setVisibility(View.GONE);
                                noWorkoutsLayout.setVisibility(View.VISIBLE);
                                retryLayout.setVisibility(View.GONE);
                            }
                        } else if (getHttpStatus() == HttpStatus.UNAUTHORIZED) {
                            Utils.handleFailure(getActivity(), FragmentCalendarWorkout.this.pref);
                            recList.setVisibility(View.GONE);
                            noWorkoutsLayout.setVisibility(View.GONE);
                            retryLayout.setVisibility(View.GONE);
                        } else {
                            recList.setVisibility(View.GONE);
                            noWorkoutsLayout.setVisibility(View.GONE);
                            retryLayout.setVisibility(View.VISIBLE);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (getHttpStatus() == HttpStatus.UNAUTHORIZED) {
                            Utils.handleFailure(getActivity(), FragmentCalendarWorkout.this.pref);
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
            }.execute(date);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration on the same activity in onCreateView.
        myContext.unregisterReceiver(calendarWorkoutMessageReceiver);
    }

    @Override
    public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
        if (selected) {
            Date newDate = null;
            try {
                // CalendarDay months are zero-based, hence the +1. The string is not zero-padded;
                // for month index 2 and day 7 it ends "-3-7", which df still parses and formats
                // back as "-03-07".
                newDate = df.parse(date.getYear() + "-" + (date.getMonth() + 1) + "-" + date.getDay());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            selectedDateCal = df.format(newDate);
            getWorkoutList(selectedDateCal);
        }
    }
}
