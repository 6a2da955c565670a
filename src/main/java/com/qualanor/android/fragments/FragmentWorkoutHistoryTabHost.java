/*
 * Hosts a two-tab screen, "History" and "Favorites", whose TabLayout and ViewPager are kept in
 * step both ways: swiping a page moves the tab indicator through TabLayoutOnPageChangeListener,
 * and tapping a tab moves the pager. The chosen tab's position is saved under "tabPosition" in the
 * "WODGlobalPrefs" preferences and read back when the view is next built, so the last tab picked
 * is reopened. onAttach must run before onCreateView because the preferences are opened through
 * the activity kept there. Pages come from the inner adapter, which builds a new child fragment
 * for each position.
 */
package com.qualanor.android.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.qualanor.android.R;

public class FragmentWorkoutHistoryTabHost extends Fragment {
  private static final String PREFS_FILE = "WODGlobalPrefs";
  private static final String TEXT_FRAGMENT = "TEXT_FRAGMENT";

  private ViewPager viewPager;
  RelativeLayout tabViewLayout;
  private FragmentActivity myContext;

  SharedPreferences pref;

  /**
   * Builds and returns a separate fragment, not this one, with the text bundled under
   * TEXT_FRAGMENT, so a caller needs an existing instance to call it.
   */
  public FragmentWorkoutHistoryTabHost newInstance(String text) {
    FragmentWorkoutHistoryTabHost f = new FragmentWorkoutHistoryTabHost();
    Bundle b = new Bundle();
    b.putString(TEXT_FRAGMENT, text);
    f.setArguments(b);
    return f;
  }

  @Override
  public void onAttach(Context context) {
    // The cast throws ClassCastException if the host is not a FragmentActivity.
    myContext = (FragmentActivity) context;
    super.onAttach(context);
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    pref = myContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    View v = inflater.inflate(R.layout.fragment_recent_workout_tab_host, container, false);
    tabViewLayout = (RelativeLayout) v.findViewById(R.id.tabViewLayout);
    viewPager = (ViewPager) v.findViewById(R.id.viewpager);
    TabLayout tabLayout = (TabLayout) v.findViewById(R.id.tabs);
    TabLayout.Tab historyTab = tabLayout.newTab();
    historyTab.setText("History");
    tabLayout.addTab(historyTab);
    TabLayout.Tab favoritesTab = tabLayout.newTab();
    favoritesTab.setText("Favorites");
    tabLayout.addTab(favoritesTab);
    tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    // The count is 2, from the two tabs added above, which matches the two positions getItem can
    // build.
    final ViewPagerAdapter adapter =
        new ViewPagerAdapter(getChildFragmentManager(), tabLayout.getTabCount());
    viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      // Created once with the listener and reused on every selection; pref must already be set,
      // which the assignment at the top of this method ensures.
      SharedPreferences.Editor editor = pref.edit();

      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        // The position is saved before the pager moves, so it is stored even if this view is torn
        // down right after.
        editor.putInt("tabPosition", tab.getPosition());
        editor.apply();
        viewPager.setCurrentItem(tab.getPosition());
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {

      }

      @Override
      public void onTabReselected(TabLayout.Tab tab) {

      }
    });

    viewPager.setAdapter(adapter);
    // Must follow setAdapter so the pager has pages to move to; with nothing saved yet it opens
    // page 0, History, and a saved 1 opens Favorites.
    viewPager.setCurrentItem(pref.getInt("tabPosition", 0));
    v.setLayoutParams(
        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    return v;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  /**
   * Built on the child fragment manager, so the page fragments are nested in this one and are
   * destroyed and rebuilt as they leave and re-enter the pager.
   */
  private class ViewPagerAdapter extends FragmentStatePagerAdapter {
    int mNumOfTabs;

    ViewPagerAdapter(FragmentManager fm, int numOfTabs) {
      super(fm);
      this.mNumOfTabs = numOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
      // getCount is 2 here, so in practice only positions 0 and 1 are requested and the null
      // branch is not reached.
      switch (position) {
        case 0:
          FragmentWorkoutsHistory tab1 = new FragmentWorkoutsHistory().newInstance("History");
          return tab1;
        case 1:
          FragmentWorkoutFavorites tab2 = new FragmentWorkoutFavorites().newInstance("Favorites");
          return tab2;
        default:
          return null;
      }
    }

    @Override
    public int getCount() {
      return mNumOfTabs;
    }
  }
}
