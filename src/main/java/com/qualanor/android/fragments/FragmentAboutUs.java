/*
 * An Activity that shows a custom toolbar title, a description text and a button that opens
 * GetStartedTutorialActivity. onCreate loads two typefaces from assets and applies them, registers
 * a logout receiver that stays active until onDestroy, and wires the tutorial button. Leaving by
 * back or the up arrow clears MainActivity.isAppMinimize.
 */
package com.qualanor.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.qualanor.android.R;
import com.qualanor.android.activity.GetStartedTutorialActivity;
import com.qualanor.android.activity.MainActivity;

/**
 * About Us screen (an Activity, opened from More): says what the app is and replays the tutorial,
 * which then only closes back to this screen. Closes on logout.
 */
public class FragmentAboutUs extends AppCompatActivity {

    /**
     * Kept so onDestroy can unregister the receiver that onCreate registered.
     */
    private BroadcastReceiver logoutMessageReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_about_us);

        // Each typeface is loaded once here and shared by the views below.
        Typeface typeface = Typeface.createFromAsset(getResources().getAssets(), "RobotoCondensed-Regular.ttf");
        Typeface typefaceBold = Typeface.createFromAsset(getResources().getAssets(), "RobotoCondensed-Bold.ttf");

        setTitle(R.string.about_us_title);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The custom TextView carries the title, and the built-in action bar title is switched off
        // below so it does not show twice.
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.about_us_title);
        toolbarTitle.setTypeface(typefaceBold);
        setSupportActionBar(toolbar);
        toolbar.setContentInsetStartWithNavigation(0);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_LOGOUT");
        logoutMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Closes this screen on a logout broadcast, even in the background, since the
                // receiver stays registered until onDestroy.
                finish();
            }
        };
        registerReceiver(logoutMessageReceiver, intentFilter);

        TextView aboutUsDescriptionTxt = (TextView) findViewById(R.id.aboutUsDescriptionTxt);
        aboutUsDescriptionTxt.setTypeface(typeface);

        Button tutorialButton = (Button) findViewById(R.id.tutorialButton);
        tutorialButton.setTypeface(typefaceBold);
        tutorialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FragmentAboutUs.this, GetStartedTutorialActivity.class);
                // Tells the tutorial screen that it was opened from here.
                intent.putExtra("isFromAboutUsScreen", true);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow follows the back path, so the flag reset in onBackPressed also runs.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the superclass has handled back, for both the back key and the up arrow.
        MainActivity.isAppMinimize = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(logoutMessageReceiver);
    }
}
