/*
 * Shows the splash layout, then after a 2000 ms delay decides where the app opens from the stored
 * login state. A missing token leads to LoginActivity. With a token, the FIRSTLAUNCH flag opens
 * the tutorial, and otherwise getMyAccountDetails fetches the account. A successful fetch stores
 * the user fields in the shared preferences and opens MainActivity, while failures lead to login
 * or Utils.handleFailure. An ACTION_LOGOUT broadcast finishes this screen, and its receiver is
 * registered in onCreate and removed in onDestroy.
 */
package com.qualanor.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.qualanor.android.R;
import com.qualanor.android.WODApplication;
import com.qualanor.android.activity.tasks.WODMyAccountTask;
import com.qualanor.android.model.Response.WODGetUserResponse;
import com.qualanor.android.utils.Utils;

import org.springframework.http.HttpStatus;

public class SplashActivity extends Activity {
	
	private SharedPreferences pref;
	
	private String prefToken="";
	
	private static final String PREFS_FILE = "WODGlobalPrefs";
	
	private BroadcastReceiver logoutMessageReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splash);
		
		pref = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		// The token is read once here. The delayed check uses this copy, not a fresh read.
		prefToken = pref.getString("TOKEN", "");
		SharedPreferences.Editor editor = pref.edit();
		// Clears any saved "Position" and resets workoutImageCount from the workout_count string
		// resource on every launch.
		editor.remove("Position");
		editor.putInt("workoutImageCount", Integer.parseInt(WODApplication.getContext().getString(R.string.workout_count)));
		editor.apply();
		
		IntentFilter logoutFilter = new IntentFilter();
		logoutFilter.addAction("ACTION_LOGOUT");
		logoutMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		// Lets a logout broadcast sent elsewhere in the app close the splash screen as well.
		registerReceiver(logoutMessageReceiver, logoutFilter);
		
		/*
		 * Showing splash screen with a timer.
		 */


		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// This method will be executed once the timer is over

				if (!prefToken.equalsIgnoreCase("")) {

					try {

						// FIRSTLAUNCH defaults to false, so the tutorial opens only when the flag
						// has been stored as true.
						if (pref.getBoolean("FIRSTLAUNCH", false)) {

							Intent i = new Intent(SplashActivity.this, GetStartedTutorialActivity.class);
							i.putExtra("isFromAboutUsScreen", false);
							startActivity(i);
							finish();
						} else {
							getMyAccountDetails();
						}

					} catch (Exception e) {
						e.printStackTrace();
						// An exception while choosing the next screen is passed to
						// Utils.handleFailure together with the preferences.
						Utils.handleFailure(SplashActivity.this, pref);
					}
				} else {
					Intent i = new Intent(SplashActivity.this, LoginActivity.class);
					startActivity(i);
					finish();
				}

			}

		}, 2000);
			
	}

	/**
	 * Only a "200" header code counts as success. A null reply, another code, or an exception goes
	 * to Utils.handleFailure when the task's HTTP status is UNAUTHORIZED, and to LoginActivity
	 * otherwise. Each failure path returns, so the storing block below runs only after success.
	 */
	@SuppressLint("StaticFieldLeak")
	public void getMyAccountDetails() {
		new WODMyAccountTask(pref) {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected void onPostExecute(WODGetUserResponse userResponse) {
				try {

					if (userResponse == null || !"200".equals(userResponse
							.getHeader().getCode())) {
						if (getHttpStatus() == HttpStatus.UNAUTHORIZED) {
							Utils.handleFailure(SplashActivity.this, pref);
							return;
						} else {

							Intent i = new Intent(SplashActivity.this, LoginActivity.class);
							startActivity(i);
							finish();
							return;
						}
					} else {
						// A reply without a user throws here and returns to login. A user without
						// an image URL goes on to the main screen.
						String imageUrl = userResponse.getData().getUser()
								.getImage_url();
					}

				} catch (Exception e) {

					if (getHttpStatus() == HttpStatus.UNAUTHORIZED) {
						Utils.handleFailure(SplashActivity.this, pref);
						return;
					} else {
						Intent i = new Intent(SplashActivity.this, LoginActivity.class);
						startActivity(i);
						finish();
						return;
					}
				}
				// Failures while storing the user details are ignored
				try {
					// Caches the user id, email, image URL, workout share image URL and display
					// name for other screens.
					SharedPreferences.Editor edit = pref.edit();
					edit.putString("USERID", userResponse.getData()
							.getUser().getUser_id());
					edit.putString("EMAILID", userResponse.getData().getUser().getEmail());
					edit.putString("IMAGE_URL",userResponse.getData().getUser().getImage_url());
					edit.putString("WorkoutUrl", userResponse.getData().getWorkout_share_image_url());
					// USERNAME joins first and last name with one space, so "Ann" and "Lee" give
					// "Ann Lee".
					edit.putString("USERNAME",userResponse.getData().getUser().getFirst_name()+" "+userResponse.getData().getUser().getLast_name());
					edit.apply();
					com.helpshift.Core.setNameAndEmail(pref.getString("USERNAME",""),pref.getString("EMAILID",""));
					Intent i = new Intent(SplashActivity.this,MainActivity.class);
					startActivity(i);
					finish();
				} catch (Exception e) {
				}
			}

		}.execute("");
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate, which this activity makes every time
		// it is created.
		unregisterReceiver(logoutMessageReceiver);
	}
	/* Android back replacer */
	@Override
	public void onBackPressed() {
		// super is not called, so pressing back leaves the splash screen in place.
		return;
	}

	
}
