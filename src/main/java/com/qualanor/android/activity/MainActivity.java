/*
 * Hosts the app's main screen: a toolbar whose title and QR-code icon follow the chosen tab, a
 * five-item bottom navigation bar, and a frame into which one fragment at a time is swapped. The
 * tab listener maps position 0 to home, 1 to calendar workouts, 3 to account and 4 to more, while
 * 2 opens a support conversation without replacing the fragment. The current tab index is kept
 * under Position in the preferences file; onStop and onResume read it to refresh home after the
 * app returns from the background and to restore the tab after the support screen. Two broadcasts
 * steer it: ACTION_LOGOUT closes the activity and ACTION_TODAYSWORKOUT forces the home tab to
 * reload.
 */
package com.qualanor.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.helpshift.support.Support;
import com.qualanor.android.R;
import com.qualanor.android.fragments.FragmentCalendarWorkout;
import com.qualanor.android.fragments.FragmentHomePage;
import com.qualanor.android.fragments.FragmentMore;
import com.qualanor.android.fragments.FragmentMyAccount;
import com.qualanor.android.utils.ImagePopupView;

import java.util.HashMap;

/**
 * Main class which contains Bottom navigation and Fragment contents
 */
public class MainActivity extends AppCompatActivity {

    private AHBottomNavigation bottomNavigation;
    /**
     * Set when tab 2 opens the support conversation; onResume uses it once to reselect the stored
     * Position tab when the user comes back.
     */
    boolean isContactUsButtonClicked = false;
    private SharedPreferences pref;
    private static final String PREFS_FILE = "WODGlobalPrefs";
    private ImageView qrCodeImageView;

    /**
     * Static flag shared with PDFViewerActivity, which clears it on back; onStop sets it while
     * home is the stored tab and onResume consumes it to trigger a home refresh.
     */
    public static boolean isAppMinimize;

    private BroadcastReceiver logoutMessageReceiver;
    private BroadcastReceiver todaysWorkoutMessageReceiver;

    /**
     * Lets tabs 0 and 1 rebuild their fragment even when reselected; set by the
     * ACTION_TODAYSWORKOUT receiver and cleared by whichever of those two cases handles it.
     */
    boolean isRefreshPage = false;

    TextView toolbarTitle;

    /**
     * on create
     *
     * @param savedInstanceState saved Instance State
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        setTitle("");

        pref = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        qrCodeImageView = toolbar.findViewById(R.id.qrCodeImageView);
        setSupportActionBar(toolbar);
        // Removes the start inset that the toolbar adds when a navigation icon is present.
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);


        toolbarTitle.setText(getResources().getString(R.string.home));

        // Shows or hides the QR icon for the initial home tab from the stored QR_IMAGE value.
        checkForQrCode();

        // The built-in title is hidden because toolbarTitle carries the tab name.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        //Register for Broadcast
        IntentFilter todaysWorkoutFilter = new IntentFilter();
        todaysWorkoutFilter.addAction("ACTION_TODAYSWORKOUT");
        // Sets isRefreshPage before reselecting tab 0 with notification, so case 0 reloads
        // FragmentHomePage even when home is already the current tab.
        todaysWorkoutMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                isRefreshPage = true;
                bottomNavigation.setCurrentItem(0, true);
            }
        };
        this.registerReceiver(todaysWorkoutMessageReceiver, todaysWorkoutFilter);

        //Register for BroadcastReceiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_LOGOUT");


        // Closes the main screen on ACTION_LOGOUT, as the tutorial screen does.
        logoutMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };


        this.registerReceiver(logoutMessageReceiver, intentFilter);
        // A new instance starts with no pending background refresh.
        isAppMinimize = false;

        // Initialize the AHBottomNavigation
        bottomNavigation = (AHBottomNavigation) findViewById(R.id.bottom_navigation);

        // Create items
        AHBottomNavigationItem homeItem = new AHBottomNavigationItem(R.string.home, R.drawable.home, R.color.myWindowBackground);

        AHBottomNavigationItem workoutsItem = null;

        // The resource string is compared with "true" ignoring case; any other value picks the
        // calendarWorkouts label.
        if ((getResources().getString(R.string.isCalendarWorkoutFutureDatesEnabled)).equalsIgnoreCase("true")) {

            workoutsItem = new AHBottomNavigationItem(R.string.workout, R.drawable.calendar, R.color.myWindowBackground);
        } else {
            workoutsItem = new AHBottomNavigationItem(R.string.calendarWorkouts, R.drawable.calendar, R.color.myWindowBackground);
        }


        AHBottomNavigationItem contactUsItem = new AHBottomNavigationItem(R.string.contact_us, R.drawable.contact_us, R.color.myWindowBackground);

        AHBottomNavigationItem myAccountItem = new AHBottomNavigationItem(R.string.my_account, R.drawable.user, R.color.myWindowBackground);

        AHBottomNavigationItem moreItem = new AHBottomNavigationItem(R.string.more, R.drawable.more, R.color.myWindowBackground);

        // Add items
        bottomNavigation.addItem(homeItem);
        // Items are added in this order, so their indices 0 to 4 are the positions the tab
        // listener switches on.
        bottomNavigation.addItem(workoutsItem);
        bottomNavigation.addItem(contactUsItem);
        bottomNavigation.addItem(myAccountItem);
        bottomNavigation.addItem(moreItem);


        // Change colors
        bottomNavigation.setDefaultBackgroundColor(ContextCompat.getColor(this, R.color.bottomNavigationBG));

        bottomNavigation.setBehaviorTranslationEnabled(true);

        bottomNavigation.setAccentColor(ContextCompat.getColor(this, R.color.tabBlueColor));
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);

        // This runs before the tab listener is attached, so it loads no fragment. The Home page is
        // committed below, so Home is the tab highlighted and stored.
        bottomNavigation.setCurrentItem(0);
        pref.edit().putInt("Position", 0).apply();


        FragmentManager fm;
        Fragment fragment;

        fm = getSupportFragmentManager();
        fragment = new FragmentHomePage().newInstance(getString(R.string.home));

        if (fragment != null) {
            FragmentTransaction fragmentTransaction = fm.beginTransaction().replace(R.id.frame, fragment);
            // A plain commit is allowed here because onCreate runs before the activity's state is
            // saved.
            fragmentTransaction.commit();
        }

        // Set listeners
        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                // Stays null when a tab needs no new content, which skips the transaction after
                // the switch.
                Fragment fragment = null;
                FragmentManager fm = getSupportFragmentManager();
                SharedPreferences.Editor editor = pref.edit();

                switch (position) {
                    case 0: {

                        // Example: tapping home while already on home with no refresh pending does
                        // nothing; a first tap or a pending refresh rebuilds the fragment and
                        // rechecks the QR icon.
                        if (!wasSelected || isRefreshPage) {
                            isRefreshPage = false;
                            // Clears tabPosition and records 0 as the current tab.
                            editor.remove("tabPosition");
                            editor.putInt("Position", 0);

                            fragment = new FragmentHomePage().newInstance(getString(R.string.home));
                            toolbarTitle.setText(getResources().getString(R.string.home));

                            checkForQrCode();

                        }

                        break;
                    }
                    case 1: {

                        if (!wasSelected || isRefreshPage) {
                            isRefreshPage = false;
                            editor.remove("tabPosition");
                            editor.putInt("Position", 1);
                            editor.putBoolean("isFromTrainingPlans", false);
                            editor.apply();
                            fragment = new FragmentCalendarWorkout().newInstance(getString(R.string.calendarWorkouts));

                            // The title follows the same resource flag that chose the tab label,
                            // while the fragment always gets the calendarWorkouts string as its
                            // argument.
                            if ((getResources().getString(R.string.isCalendarWorkoutFutureDatesEnabled)).equalsIgnoreCase("true")) {

                                toolbarTitle.setText(getResources().getString(R.string.workout));
                            } else {
                                toolbarTitle.setText(getResources().getString(R.string.calendarWorkouts));
                            }

                            qrCodeImageView.setVisibility(View.GONE);

                        }

                        break;
                    }
                    case 2: {

                        // This case neither replaces the fragment nor writes Position, so the
                        // stored value still names the tab shown before; onResume reselects it on
                        // return.
                        if (!wasSelected) {
                            isContactUsButtonClicked = true;
                            HashMap<String, Object> config = new HashMap<>();
                            config.put("hideNameAndEmail", true);
                            Support.showConversation(MainActivity.this, config);
                        }
                        break;


                    }
                    case 3: {
                        // My account is built only on a first tap; reselecting it keeps the
                        // existing fragment and title.
                        if (!wasSelected) {
                            editor.putInt("Position", 3);
                            fragment = new FragmentMyAccount().newInstance(getString(R.string.my_account));
                            toolbarTitle.setText(getResources().getString(R.string.my_account));

                            qrCodeImageView.setVisibility(View.GONE);

                        }

                        break;
                    }
                    case 4: {
                        // More is also reselected to return from the Workout History it opens.
                        if (!wasSelected || !(fm.findFragmentById(R.id.frame) instanceof FragmentMore)) {

                            editor.putInt("Position", 4);
                            fragment = new FragmentMore().newInstance(getString(R.string.more));
                            toolbarTitle.setText(getResources().getString(R.string.more));

                            qrCodeImageView.setVisibility(View.GONE);

                        }

                        break;
                    }

                }

                // Writes whatever edits the selected case made; a case that made none leaves the
                // file unchanged.
                editor.apply();

                if (fragment != null) {

                    FragmentTransaction fragmentTransaction = fm.beginTransaction().replace(R.id.frame, fragment);
                    // Allowing state loss lets a tab change go through even when it comes after
                    // the state is saved, such as a reselection from onResume or a broadcast; that
                    // change is then missing from the saved state.
                    fragmentTransaction.commitAllowingStateLoss();
                }

                // Returning true lets the bar mark the tapped tab as selected, including the
                // contact tab until onResume moves it back.
                return true;
            }
        });
    }

    /**
     * Shows the toolbar QR icon only when QR_IMAGE holds a non-empty value, builds the popup and
     * starts loading that image at once, so a tap only displays it. Called on creation and on each
     * home reload, so every call makes a new popup and click listener. Tabs 1, 3 and 4 hide the
     * icon themselves, so it appears only on home.
     */
    private void checkForQrCode(){

        if (!pref.getString("QR_IMAGE", "").equalsIgnoreCase("")) {

            qrCodeImageView.setVisibility(View.VISIBLE);

            final ImagePopupView qrCodePopup = new ImagePopupView(this);

            qrCodePopup.setBackgroundColor(ContextCompat.getColor(this, R.color.transparentBlackColor));
            qrCodePopup.setFullScreen(true);
            qrCodePopup.setHideCloseIcon(false);
            qrCodePopup.setImageOnClickClose(true);

            qrCodePopup.initiatePopupWithGlide(pref.getString("QR_IMAGE", ""));


            qrCodeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    qrCodePopup.viewPopup();
                }
            });

        } else {
            qrCodeImageView.setVisibility(View.GONE);
        }


    }

    @Override
    public void onBackPressed() {

        // Back asks for confirmation instead of leaving; the dialog can't be cancelled by touch or
        // back, and autoDismiss is off, so each button dismisses it in its own callback.
        new MaterialDialog.Builder(this)
                .title("Confirm")
                .content("Are you sure to exit the application?")
                .positiveText("Yes")
                .positiveColor(Color.parseColor("#2196F3"))
                .autoDismiss(false)
                .negativeText("No")
                .negativeColor(Color.parseColor("#2196F3"))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        SharedPreferences.Editor editor = pref.edit();
                        // Yes removes LocationID and Position before finishing, so later reads of
                        // Position fall back to 0, the home tab.
                        editor.remove("LocationID");
                        editor.remove("Position");
                        editor.apply();
                        finish();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .cancelable(false)
                .show();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers were registered in onCreate, so each is unregistered once here.
        MainActivity.this.unregisterReceiver(todaysWorkoutMessageReceiver);
        MainActivity.this.unregisterReceiver(logoutMessageReceiver);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Example: leaving while home is stored makes onStop set isAppMinimize; coming back sends
        // ACTION_TODAYSWORKOUT, whose receiver sets isRefreshPage and reselects tab 0, rebuilding
        // the home fragment.
        int position = pref.getInt("Position", 0);
        if (position == 0) {

            if (isAppMinimize) {
                isAppMinimize = false;
                Intent intentTodaysWorkout = new Intent();
                intentTodaysWorkout.setAction("ACTION_TODAYSWORKOUT");
                MainActivity.this.sendBroadcast(intentTodaysWorkout);
            }
        }

        // Returning from the support screen moves the bar off the contact tab to the tab held in
        // Position.
        if (isContactUsButtonClicked) {
            isContactUsButtonClicked = false;
            bottomNavigation.setCurrentItem(pref.getInt("Position", 0), true);
        } else {
            // On every other resume both flags end cleared, including a background flag the
            // position check above may already have consumed.
            isAppMinimize = false;
            isContactUsButtonClicked = false;
        }


    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a stop while home is the stored tab marks the app as minimized; other tabs are not
        // refreshed on return.
        int position = pref.getInt("Position", 0);
        if (position == 0) {
            isAppMinimize = true;
        }
    }


}
