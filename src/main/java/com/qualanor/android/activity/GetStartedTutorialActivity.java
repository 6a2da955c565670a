/*
 * Shows a full-screen, swipeable tutorial of three background images with a row of indicator dots,
 * and one button whose label and effect depend on the isFromAboutUsScreen intent extra. onCreate
 * reads the extra, sets the button text, registers a receiver that closes the screen on an
 * ACTION_LOGOUT broadcast, attaches the pager adapter, then creates one dot per adapter page
 * tagged with its index so the page-change listener can find it. On the first-launch route the
 * button stores FIRSTLAUNCH as false in the preferences file and starts MainActivity; on the About
 * Us route it only closes. The receiver registered in onCreate is unregistered in onDestroy.
 */
package com.qualanor.android.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualanor.android.R;
import com.qualanor.android.adapter.GetStartedViewPagerAdapter;

public class GetStartedTutorialActivity extends AppCompatActivity {

    /**
     * Pager adapter over getStartedBGImages; its getCount sets both the number of dots created and
     * the range of the loop in onPageSelected.
     */
    PagerAdapter adapter;
    LinearLayout llDots;
    ViewPager viewPager;
    /**
     * Drawable ids of the pages in display order, handed to the adapter.
     */
    int[] getStartedBGImages;

    ImageView getStartedImageview;
    TextView getStartedTxt;
    /**
     * True only when launched with the isFromAboutUsScreen extra; decides the button label, the
     * image visibility and whether the button finishes onboarding.
     */
    private boolean isFromAboutUsScreen;
    private SharedPreferences pref;
    /**
     * Same file name as MainActivity and PDFViewerActivity use, so the flag written here lands in
     * the store they share.
     */
    private static final String PREFS_FILE = "WODGlobalPrefs";
    private BroadcastReceiver logoutMessageReceiver;
    LinearLayout getStartedButtonLayout;

    @SuppressLint("LongLogTag")
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_get_started_tutorial);
        pref = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);

        // Defaults to false, so a launch without the extra takes the first-launch route.
        isFromAboutUsScreen = getIntent().getBooleanExtra("isFromAboutUsScreen", false);


        Typeface getStartedTypeface = Typeface.createFromAsset(getResources().getAssets(), "RobotoCondensed-Bold.ttf");
        getStartedTxt = (TextView) findViewById(R.id.getStartedTxt);
        getStartedImageview = (ImageView) findViewById(R.id.getStartedImageview);

        getStartedTxt.setTypeface(getStartedTypeface);

        //Register for BroadcastReceiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_LOGOUT");
        // Any ACTION_LOGOUT broadcast closes the tutorial, whichever route opened it.
        logoutMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        // Paired with unregisterReceiver in onDestroy, so each instance registers and unregisters
        // exactly one receiver.
        this.registerReceiver(logoutMessageReceiver, intentFilter);



        getStartedBGImages = new int[]{R.drawable.pager_1, R.drawable.pager_2, R.drawable.pager_3};
        llDots = (LinearLayout) findViewById(R.id.llDots);
        getStartedButtonLayout = (LinearLayout) findViewById(R.id.button_layout);


        // Example: from About Us the button reads the close text and the image is INVISIBLE, which
        // still keeps its layout space; otherwise the skip text shows with the image visible.
        if (isFromAboutUsScreen) {
            getStartedTxt.setText(R.string.closeTxt);
            getStartedImageview.setVisibility(View.INVISIBLE);
        } else {
            getStartedTxt.setText(R.string.skipTxt);
            getStartedImageview.setVisibility(View.VISIBLE);
        }

        getStartedButtonLayout.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // Only the first-launch route records that onboarding is done and opens
                // MainActivity; the About Us route just pops this screen.
                if(!isFromAboutUsScreen) {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("FIRSTLAUNCH", false);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background.
                    editor.apply();
                    startActivity(new Intent(GetStartedTutorialActivity.this, MainActivity.class));
                }
                // Runs on both routes, so the tutorial never stays on the back stack under
                // MainActivity.
                finish();
            }
        });

        viewPager = (ViewPager) findViewById(R.id.pager);
        adapter = new GetStartedViewPagerAdapter(GetStartedTutorialActivity.this, getStartedBGImages);

        viewPager.setAdapter(adapter);


        // One page indicator dot per page, sized by screen size
        for (int i = 0; i < adapter.getCount(); i++) {
            ImageButton button;
            LinearLayout.LayoutParams params;
            button = new ImageButton(this);
            // The tag is the page index; onPageSelected finds each dot again with findViewWithTag.
            button.setTag(i);
            button.setImageResource(R.drawable.dot_selector);
            // Resource 0 clears the default button background so only the selector drawable shows.
            button.setBackgroundResource(0);
            // Example, in pixels: a LARGE screen gets 25 by 25 dots, XLARGE 30 by 30, NORMAL 45 by
            // 45 on Jelly Bean or later and 25 by 25 before it, and any other size such as SMALL
            // 45 by 45.
            if ((getResources().getConfiguration().
                    screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                if ((getResources().getConfiguration().
                        screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                        == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                    button.setPadding(5, 5, 5, 5);
                    params = new LinearLayout.LayoutParams(25, 25);
                } else {
                    button.setPadding(5, 5, 5, 5);
                    params = new LinearLayout.LayoutParams(30, 30);
                }
            } else if ((getResources().getConfiguration().
                    screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    button.setPadding(10, 10, 10, 10);
                    params = new LinearLayout.LayoutParams(45, 45);
                } else {
                    button.setPadding(5, 5, 5, 5);
                    params = new LinearLayout.LayoutParams(25, 25);
                }

            } else {
                button.setPadding(10, 10, 10, 10);
                params = new LinearLayout.LayoutParams(45, 45);
            }
            button.setLayoutParams(params);
            // Only the first dot starts selected, matching the pager's initial page 0.
            if (i == 0) {
                button.setSelected(true);
            }
            llDots.addView(button);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Every other dot is cleared before the new one is set, so one dot is selected at
                // a time; with three pages and position 2, dots 0 and 1 are cleared and dot 2 is
                // set.
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (i != position) {
                        llDots.findViewWithTag(i).setSelected(false);
                    }

                }
                llDots.findViewWithTag(position).setSelected(true);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the logout receiver created in onCreate.
        GetStartedTutorialActivity.this.unregisterReceiver(logoutMessageReceiver);
    }


    // Back navigation is disabled on the tutorial
    @Override
    public void onBackPressed() {
    }

}
