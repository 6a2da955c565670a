/*
 * Shows a home screen of five category tiles whose titles and workout lists come from two chained
 * background requests. Loading starts in onCreateView with getTodaysWorkoutCounts, which saves the
 * first location from the counts result in preferences and then calls getTodaysWorkoutList for
 * that location. The second request fills wodCategories and the category lists that the tile click
 * listeners pass to the screens they open. On failure the tile panel is swapped for a retry panel;
 * when the task reports HTTP 401, Utils.handleFailure runs and both panels are hidden. An
 * "ACTION_LEADERBOARD" broadcast restarts the chain and may set a flag that makes the finished
 * list load open the leaderboard screen by itself.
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
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.qualanor.android.R;
import com.qualanor.android.activity.TodayChallengesActivity;
import com.qualanor.android.activity.TodayWorkoutsActivity;
import com.qualanor.android.activity.TrainingPlanActivity;
import com.qualanor.android.activity.tasks.WODTodaysWorkoutCountsTask;
import com.qualanor.android.activity.tasks.WODTodaysWorkoutTask;
import com.qualanor.android.model.Response.WODTodayWorkoutResponse;
import com.qualanor.android.model.Response.WODTodaysWorkoutCountsResponse;
import com.qualanor.android.model.WODCategories;
import com.qualanor.android.model.WODTodaysWorkoutCounts;
import com.qualanor.android.model.WODWorkoutCounts;
import com.qualanor.android.model.WODWorkouts;
import com.qualanor.android.utils.ConnectionUtils;
import com.qualanor.android.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;

public class FragmentHomePage extends Fragment {

    /**
     * Name of the preferences file that this class reads and writes through pref; keys written
     * here include LocationID, LocationName, LocID, LocName, isFromTrainingPlans, tabPosition and
     * isLeaderBoardRedirection.
     */
    private static final String PREFS_FILE = "WODGlobalPrefs";
    private static final String TEXT_FRAGMENT = "TEXT_FRAGMENT";

    /**
     * Set in onAttach and used for preferences, receiver registration and unregistration and the
     * placeholder progress dialogs, so it must be set before onCreateView runs.
     */
    private FragmentActivity myContext;
    SharedPreferences pref;

    private BroadcastReceiver leaderboardMessageReceiver;
    /**
     * getTodaysWorkoutList replaces these references with the lists from its response; until that
     * succeeds, a tile passes on the empty list created in onCreateView.
     */
    private List<WODWorkouts> wodCategory1List;
    private List<WODWorkouts> wodCategory2List;
    private List<WODWorkouts> wodCategory5List;
    /**
     * Results of the last successful counts request; the retry button reads its first entry to
     * repeat only the list request.
     */
    private List<WODTodaysWorkoutCounts> wodTodaysWorkoutCountsList;
    private String AUTH_PROGRESS_MSG = "Retrieving today's workouts.";
    private TextView category1TitleTextView, category2TitleTextView, category5TitleTextView, category6TitleTextView, category7TitleTextView;

    public ImageView category2BGImageView, category5BGImageView, category1BGImageView, category6BGImageView, category7BGImageView;
    ConstraintLayout category7Layout;

    /**
     * Builds and returns a separate fragment; the argument bundle is attached to that new
     * instance, not to this one.
     */
    public FragmentHomePage newInstance(String text) {
        FragmentHomePage f = new FragmentHomePage();
        Bundle b = new Bundle();
        b.putString(TEXT_FRAGMENT, text);

        f.setArguments(b);
        return f;
    }

    /**
     * Order matters: indices 0 to 4 become the backgrounds of categories 1, 5, 2, 6 and 7
     * respectively in onCreateView.
     */
    public int[] drawableId = {
            R.drawable.homepage_bg_image_1,
            R.drawable.homepage_bg_image_2,
            R.drawable.homepage_bg_image_3,
            R.drawable.homepage_bg_image_4,
            R.drawable.homepage_bg_image_5
    };

    /**
     * Set by a successful list request; the tile listeners for categories 1, 2 and 5 read their
     * workoutTitle alias from it, so it must be loaded before those clicks.
     */
    WODCategories wodCategories;
    /**
     * Both request paths show at most one of these two panels, and hide both on a 401 or on an
     * empty counts result.
     */
    ScrollView workoutBaseLayout;
    LinearLayout retryLayout;

    @Override
    public void onAttach(Context context) {
        // The host activity is cast to FragmentActivity here.
        myContext = (FragmentActivity) context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Loaded first because the receiver and click listeners created below all write to pref.
        pref = myContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        View view = inflater.inflate(R.layout.fragment_home_page, container, false);
        // Both fonts are read from the app's assets; bold is used for the titles and retry button,
        // regular for the retry label.
        Typeface boldTypeface = Typeface.createFromAsset(myContext.getResources().getAssets(), "RobotoCondensed-Bold.ttf");
        Typeface regularTypeface = Typeface.createFromAsset(myContext.getResources().getAssets(), "RobotoCondensed-Regular.ttf");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_LEADERBOARD");
        // On a leaderboard broadcast, records the redirect flag only when the
        // isLeaderBoardAvailable string resource equals "true" ignoring case, then reloads from
        // the counts request; getTodaysWorkoutList later reads and removes that flag.
        leaderboardMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (getResources().getString(R.string.isLeaderBoardAvailable).equalsIgnoreCase("true")) {
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putBoolean("isLeaderBoardRedirection", true);
                    edit.apply();
                }
                getTodaysWorkoutCounts();
            }
        };

        // Registered each time the view is created and unregistered in onDestroyView. The
        // receiver writes to pref, so pref must be set before any broadcast arrives.
        myContext.registerReceiver(leaderboardMessageReceiver, intentFilter);

        ConstraintLayout category1Layout = (ConstraintLayout) view.findViewById(R.id.category1Layout);
        ConstraintLayout category2Layout = (ConstraintLayout) view.findViewById(R.id.category2Layout);

        ConstraintLayout category5Layout = (ConstraintLayout) view.findViewById(R.id.category5Layout);
        ConstraintLayout category6Layout = (ConstraintLayout) view.findViewById(R.id.category6Layout);
        category7Layout = (ConstraintLayout) view.findViewById(R.id.category7Layout);

        category1BGImageView = (ImageView) view.findViewById(R.id.category1BGImageView);
        category2BGImageView = (ImageView) view.findViewById(R.id.category2BGImageView);
        category5BGImageView = (ImageView) view.findViewById(R.id.category5BGImageView);
        category6BGImageView = (ImageView) view.findViewById(R.id.category6BGImageView);
        category7BGImageView = (ImageView) view.findViewById(R.id.category7BGImageView);

        category1TitleTextView = (TextView) view.findViewById(R.id.category1TitleTextView);
        category2TitleTextView = (TextView) view.findViewById(R.id.category2TitleTextView);
        category5TitleTextView = (TextView) view.findViewById(R.id.category5TitleTextView);
        category6TitleTextView = (TextView) view.findViewById(R.id.category6TitleTextView);
        category7TitleTextView = (TextView) view.findViewById(R.id.category7TitleTextView);

        category1TitleTextView.setTypeface(boldTypeface);
        category2TitleTextView.setTypeface(boldTypeface);
        category5TitleTextView.setTypeface(boldTypeface);
        category6TitleTextView.setTypeface(boldTypeface);
        category7TitleTextView.setTypeface(boldTypeface);
        ((TextView) view.findViewById(R.id.retryLabelTxt)).setTypeface(regularTypeface);

        Button retryButton = (Button) view.findViewById(R.id.retryButton);
        retryButton.setTypeface(boldTypeface);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When counts are already loaded, retry repeats only the list request for the
                // first location; otherwise it restarts the whole chain from the counts request.
                if (wodTodaysWorkoutCountsList != null && wodTodaysWorkoutCountsList.size() > 0) {
                    getTodaysWorkoutList(String.valueOf(wodTodaysWorkoutCountsList.get(0).getLocation_id()), String.valueOf(wodTodaysWorkoutCountsList.get(0).getLocation_name()));
                } else {
                    getTodaysWorkoutCounts();
                }
            }
        });

        // Start empty so tile clicks before any data arrives pass an empty list rather than null.
        wodCategory1List = new ArrayList<>(0);
        wodCategory2List = new ArrayList<>(0);
        wodCategory5List = new ArrayList<>(0);

        retryLayout = (LinearLayout) view.findViewById(R.id.retryLayout);
        // Hidden at start; only a failed request makes it visible.
        retryLayout.setVisibility(View.GONE);

        workoutBaseLayout = (ScrollView) view.findViewById(R.id.workoutBaseLayout);


        // Each background is loaded with disk and memory caching turned off, so it is decoded
        // again every time the view is created; the onResourceReady override only delegates to the
        // parent target.
        Glide.with(getActivity()).load(drawableId[0]).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(new GlideDrawableImageViewTarget(category1BGImageView) {
            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                super.onResourceReady(resource, animation);
            }

        });

        Glide.with(getActivity()).load(drawableId[1]).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(new GlideDrawableImageViewTarget(category5BGImageView) {
            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                super.onResourceReady(resource, animation);
            }

        });

        Glide.with(getActivity()).load(drawableId[2]).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(new GlideDrawableImageViewTarget(category2BGImageView) {
            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                super.onResourceReady(resource, animation);
            }

        });

        Glide.with(getActivity()).load(drawableId[3]).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(new GlideDrawableImageViewTarget(category6BGImageView) {
            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                super.onResourceReady(resource, animation);
            }

        });

        Glide.with(getActivity()).load(drawableId[4]).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(new GlideDrawableImageViewTarget(category7BGImageView) {
            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                super.onResourceReady(resource, animation);
            }

        });


        // Tiles 1 and 2 open TodayWorkoutsActivity with their category's list, alias and number
        // after setting isFromTrainingPlans to false.
        category1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("isFromTrainingPlans", false);
                editor.apply();
                Intent intent = new Intent(getActivity(), TodayWorkoutsActivity.class);
                intent.putExtra("wodWorkoutLists", (Serializable) wodCategory1List);
                intent.putExtra("workoutTitle", wodCategories.get_1().getAlias());
                intent.putExtra("category", 1);
                startActivity(intent);
            }
        });

        category2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("isFromTrainingPlans", false);
                editor.apply();
                Intent intent = new Intent(getActivity(), TodayWorkoutsActivity.class);
                intent.putExtra("wodWorkoutLists", (Serializable) wodCategory2List);
                intent.putExtra("workoutTitle", wodCategories.get_2().getAlias());
                intent.putExtra("category", 2);
                startActivity(intent);
            }
        });

        // Tile 5 opens TodayChallengesActivity and passes its list under the key wodChallengeLists
        // rather than wodWorkoutLists.
        category5Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("isFromTrainingPlans", false);
                editor.apply();
                Intent intent = new Intent(getActivity(), TodayChallengesActivity.class);
                intent.putExtra("wodChallengeLists", (Serializable) wodCategory5List);
                intent.putExtra("workoutTitle", wodCategories.get_5().getAlias());
                intent.putExtra("category", 5);
                startActivity(intent);
            }
        });

        // The only tile that sets isFromTrainingPlans to true; its title comes from the text view,
        // which getTodaysWorkoutList sets to "Training Plans".
        category6Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("isFromTrainingPlans", true);
                editor.apply();
                Intent intent = new Intent(getActivity(), TrainingPlanActivity.class);
                intent.putExtra("workoutTitle", category6TitleTextView.getText().toString());
                startActivity(intent);
            }
        });

        // Removes tabPosition before opening FragmentLeaderboardsTabHost; getTodaysWorkoutList
        // also fires this listener through performClick when the redirect flag is set.
        category7Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("isFromTrainingPlans", false);
                editor.remove("tabPosition");
                editor.apply();
                Intent intent = new Intent(getActivity(), FragmentLeaderboardsTabHost.class);
                intent.putExtra("workoutTitle", category7TitleTextView.getText().toString());
                startActivity(intent);
            }
        });

        // Starts the load chain each time the view is created, not only on first attach.
        getTodaysWorkoutCounts();

        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * First of the two chained requests: shows the tile panel and hides retry while loading, then
     * hands the first result's location id and name to getTodaysWorkoutList. The task receives
     * pref, and execute passes an empty string as its argument.
     */
    @SuppressLint("StaticFieldLeak")
    public void getTodaysWorkoutCounts() {
        workoutBaseLayout.setVisibility(View.VISIBLE);
        retryLayout.setVisibility(View.GONE);
        new WODTodaysWorkoutCountsTask(pref) {
            // Replaced in onPreExecute by the dialog that ProgressDialog.show returns, so this
            // initial instance is never displayed.
            ProgressDialog dialog = new ProgressDialog(myContext.getBaseContext());

            @Override
            protected void onPreExecute() {
                dialog = ProgressDialog.show(getActivity(), "", AUTH_PROGRESS_MSG, true);
            }

            @Override
            protected void onPostExecute(WODTodaysWorkoutCountsResponse response) {
                ConnectionUtils.dismissDialog(dialog);

                try {
                    // A null response and a header code other than "200" share one path; only a
                    // 401 from the task's getHttpStatus hides the retry panel as well as the
                    // tiles.
                    if (response == null || !"200".equalsIgnoreCase(response.getHeader().getCode())) {
                        if (getHttpStatus() == HttpStatus.UNAUTHORIZED) {
                            Utils.handleFailure(getActivity(), pref);
                            workoutBaseLayout.setVisibility(View.GONE);
                            retryLayout.setVisibility(View.GONE);
                        } else {
                            workoutBaseLayout.setVisibility(View.GONE);
                            retryLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Example: if the results list locations A then B, only A is saved and
                        // loaded; entries after the first are not used.
                        WODWorkoutCounts wodWorkoutCounts = response.getData();
                        wodTodaysWorkoutCountsList = wodWorkoutCounts.getResults();
                        if (wodTodaysWorkoutCountsList != null && wodTodaysWorkoutCountsList.size() > 0) {
                            try {
                                // Empties the lists left from an earlier load before the list
                                // request replaces the references.
                                if (wodCategory1List != null && wodCategory1List.size() > 0)
                                    wodCategory1List.clear();
                                if (wodCategory2List != null && wodCategory2List.size() > 0)
                                    wodCategory2List.clear();
                                if (wodCategory5List != null && wodCategory5List.size() > 0)
                                    wodCategory5List.clear();

                                SharedPreferences.Editor editor = pref.edit();
                                // Saved under LocationID and LocationName here, while a successful
                                // list load saves the same values again under LocID and LocName.
                                editor.putString("LocationID", String.valueOf(wodTodaysWorkoutCountsList.get(0).getLocation_id()));
                                editor.putString("LocationName", String.valueOf(wodTodaysWorkoutCountsList.get(0).getLocation_name()));
                                editor.apply();

                                // Any exception from the block above is only printed, and the
                                // panels stay as they were when this method started.
                                getTodaysWorkoutList(String.valueOf(wodTodaysWorkoutCountsList.get(0).getLocation_id()), String.valueOf(wodTodaysWorkoutCountsList.get(0).getLocation_name()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // An empty results list hides both panels and offers no retry.
                            workoutBaseLayout.setVisibility(View.GONE);
                            retryLayout.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    // Reached when reading the response throws, for example when the header or
                    // data is null; the panels are then set the same way as for a failed response.
                    if (getHttpStatus() == HttpStatus.UNAUTHORIZED) {
                        Utils.handleFailure(getActivity(), pref);
                        workoutBaseLayout.setVisibility(View.GONE);
                        retryLayout.setVisibility(View.GONE);
                    } else {
                        workoutBaseLayout.setVisibility(View.GONE);
                        retryLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }.execute("");
    }


    /**
     * Second request, run with loc_id. On success it saves the location under LocID and LocName,
     * stores wodCategories and the lists for categories 1, 2 and 5, sets all five titles, and then
     * acts on the leaderboard redirect flag.
     */
    @SuppressLint("StaticFieldLeak")
    public void getTodaysWorkoutList(final String loc_id, final String loc_name) {
        workoutBaseLayout.setVisibility(View.VISIBLE);
        retryLayout.setVisibility(View.GONE);
        new WODTodaysWorkoutTask(pref) {
            ProgressDialog dialog = new ProgressDialog(myContext.getBaseContext());

            @Override
            protected void onPreExecute() {
                dialog = ProgressDialog.show(getActivity(), "", AUTH_PROGRESS_MSG, true);
            }

            @SuppressLint("SetTextI18n")
            @Override
            protected void onPostExecute(WODTodayWorkoutResponse response) {
                ConnectionUtils.dismissDialog(dialog);

                try {
                    if (response == null || !"200".equalsIgnoreCase(response.getHeader().getCode())) {
                        if (getHttpStatus() == HttpStatus.UNAUTHORIZED) {
                            Utils.handleFailure(getActivity(), pref);
                            workoutBaseLayout.setVisibility(View.GONE);
                            retryLayout.setVisibility(View.GONE);
                        } else {
                            workoutBaseLayout.setVisibility(View.GONE);
                            retryLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("LocName", loc_name);
                        editor.putString("LocID", loc_id);
                        editor.apply();
                        workoutBaseLayout.setVisibility(View.VISIBLE);
                        // get_1, get_2 and get_5 must all be present; if reading any of them
                        // throws, the catch below shows the failure panels.
                        wodCategories = response.getData();

                        category1TitleTextView.setText(wodCategories.get_1().getAlias());
                        wodCategory1List = wodCategories.get_1().getWorkouts();

                        category2TitleTextView.setText(wodCategories.get_2().getAlias());
                        wodCategory2List = wodCategories.get_2().getWorkouts();

                        category5TitleTextView.setText(wodCategories.get_5().getAlias());
                        wodCategory5List = wodCategories.get_5().getWorkouts();

                        // Fixed titles; tiles 6 and 7 pass these texts on as workoutTitle.
                        category6TitleTextView.setText("Training Plans");
                        category7TitleTextView.setText("Leaderboards");
                        // The flag is removed before the click so the redirect happens once per
                        // broadcast; performClick runs the tile 7 listener, which opens the
                        // leaderboard screen.
                        if (pref.getBoolean("isLeaderBoardRedirection", false)) {
                            SharedPreferences.Editor redirectEditor = pref.edit();
                            redirectEditor.remove("isLeaderBoardRedirection");
                            redirectEditor.apply();
                            category7Layout.performClick();
                        }

                    }
                } catch (Exception e) {
                    // Prints the exception, then chooses the panels using the same 401 rule as a
                    // failed response.
                    e.printStackTrace();
                    if (getHttpStatus() == HttpStatus.UNAUTHORIZED) {
                        Utils.handleFailure(getActivity(), pref);
                        workoutBaseLayout.setVisibility(View.GONE);
                        retryLayout.setVisibility(View.GONE);
                    } else {
                        workoutBaseLayout.setVisibility(View.GONE);
                        retryLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }.execute(loc_id);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with the registration in onCreateView, so each registration is matched by one
        // unregistration whenever the view is recreated.
        myContext.unregisterReceiver(leaderboardMessageReceiver);
    }
}
