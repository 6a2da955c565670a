/*
 * Shows one available training plan, taken from the launching intent, as swipeable tabs under a
 * custom toolbar title. onCreate builds the list of tab titles from the fields the plan carries.
 * The pager adapter maps each position back to a page by comparing that title with the same string
 * resources, and hands the plan data to the fragment through its arguments bundle. A logout
 * receiver lives from onCreate to onDestroy, and leaving by back or the up arrow clears
 * MainActivity.isAppMinimize.
 */
package com.qualanor.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import com.qualanor.android.R;
import com.qualanor.android.fragments.FragmentTrainingPlanDescription;
import com.qualanor.android.fragments.FragmentTrainingPlanVideo;
import com.qualanor.android.fragments.FragmentTrainingPlanWorkouts;
import com.qualanor.android.model.WODTrainingPlanDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * One available training plan (extra "available_plans"), shown in tabs: its description, its video
 * (when it has one) and its workouts (when it lists them). Closes on logout.
 */
public class AvailablePlanActivity extends AppCompatActivity {

    /**
     * Set once in onCreate and read later by the adapter's getItem, so it must be assigned before
     * the pager adapter is attached.
     */
    private WODTrainingPlanDetails plan;
    /**
     * Kept so onDestroy can unregister the same receiver that onCreate registered.
     */
    private BroadcastReceiver logoutMessageReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_available_plan);
        // The extra must be present and hold a WODTrainingPlanDetails, otherwise the getName calls
        // below fail.
        plan = (WODTrainingPlanDetails) getIntent().getSerializableExtra("available_plans");

        setTitle(plan.getName());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The name goes in the toolbar's own TextView, and the built-in action bar title is
        // switched off below so the name does not appear twice.
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(plan.getName());
        toolbarTitle.setTypeface(Typeface.createFromAsset(getResources().getAssets(), "RobotoCondensed-Bold.ttf"));
        setSupportActionBar(toolbar);
        // Drops the gap between the up arrow and the custom title.
        toolbar.setContentInsetStartWithNavigation(0);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        IntentFilter logoutFilter = new IntentFilter();
        logoutFilter.addAction("ACTION_LOGOUT");
        logoutMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver stays registered for the whole life of the activity, so a logout
                // broadcast closes this screen even while it is in the background.
                finish();
            }
        };
        registerReceiver(logoutMessageReceiver, logoutFilter);

        // Tab titles double as keys, because getItem maps a position to a page by matching its
        // title; a plan with workouts but no video gives [description, workouts], so position 1
        // becomes the workouts page.
        List<String> tabs = new ArrayList<>();
        tabs.add(getString(R.string.plan_tab_description));
        // The video page needs a URL and the workouts page a list, so a plan without them has no such tab.
        if (plan.getVideo_url() != null) {
            tabs.add(getString(R.string.plan_tab_video));
        }
        if (plan.getWorkouts() != null) {
            tabs.add(getString(R.string.plan_tab_workouts));
        }

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(), tabs));
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setupWithViewPager(viewPager);
    }

    private class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private final List<String> tabs;

        ViewPagerAdapter(FragmentManager fm, List<String> tabs) {
            super(fm);
            this.tabs = tabs;
        }

        @Override
        public Fragment getItem(int position) {
            String tab = tabs.get(position);
            Fragment fragment;
            if (tab.equals(getString(R.string.plan_tab_video))) {
                // newInstance is called on a throwaway instance and must return a fragment whose
                // arguments bundle is already set, since getArguments is written to straight
                // after.
                fragment = new FragmentTrainingPlanVideo().newInstance(tab);
                fragment.getArguments().putString("videoUrl", plan.getVideo_url());
            } else if (tab.equals(getString(R.string.plan_tab_workouts))) {
                fragment = new FragmentTrainingPlanWorkouts().newInstance(tab);
                // The whole plan goes in under "workout", not just its workout list.
                fragment.getArguments().putSerializable("workout", plan);
            } else {
                // Description is the fallback for any title that matches neither of the other two.
                fragment = new FragmentTrainingPlanDescription().newInstance(tab);
                fragment.getArguments().putString("description", plan.getDescription());
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Between one and three, depending on whether the plan has a video URL and a workout
            // list.
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // TabLayout takes its tab labels from here through setupWithViewPager.
            return tabs.get(position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow takes the same path as the back key, so the flag reset in onBackPressed
            // also runs.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the superclass has handled back, so the flag is cleared whenever this screen
        // is left by back or up.
        MainActivity.isAppMinimize = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(logoutMessageReceiver);
    }
}
