/*
 * Runs a change-password screen as an activity: it checks the current and new passwords locally,
 * then sends both to the server in a background task and reports the outcome in a toast or error
 * dialog. onCreate builds the view, wires the submit button to validatePassword and then
 * changePasswordTask, and registers a receiver that closes the screen on a logout broadcast. The
 * task's hooks show and dismiss a progress dialog and branch on the response code, the null-result
 * case and the HTTP status. The receiver registered in onCreate is unregistered in onDestroy, so
 * the two calls must stay paired.
 */
package com.qualanor.android.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qualanor.android.R;
import com.qualanor.android.activity.MainActivity;
import com.qualanor.android.activity.tasks.WODChangePasswordTask;
import com.qualanor.android.model.Request.WODChangePasswordRequest;
import com.qualanor.android.model.Response.WODPostResponse;
import com.qualanor.android.utils.ConnectionUtils;
import com.qualanor.android.utils.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.http.HttpStatus;

public class FragmentChangePassword extends AppCompatActivity {


	private EditText oldPasswordEdtTxt, newPasswordEdtTxt, confirmPasswordEdtTxt;
	/**
	 * Message in the progress dialog shown for as long as the request runs.
	 */
	private String AUTH_PROGRESS_MSG = "Submitting.";
	SharedPreferences pref;
	private static final String NO_CONNECTIVITY_MSG = "Please check your WiFi / Mobile Data connection. You are offline";
	/**
	 * Same preferences file name as FragmentFeeds uses; the preferences are handed to the task and
	 * to Utils.handleFailure.
	 */
	private static final String PREFS_FILE = "WODGlobalPrefs";
	/**
	 * Kept in a field so onDestroy can unregister the very instance that onCreate registered.
	 */
	private BroadcastReceiver logoutMessageReceiver;
	private String changePasswordFailedMsg = "Failed to change password. Please try again later";

	public FragmentChangePassword() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Full-screen flags are set before setContentView so the layout is drawn without the
		// status bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.fragment_change_password);

		setTitle(getResources().getString(R.string.change_password));

		pref = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// A zero start inset places the title right next to the up arrow.
		toolbar.setContentInsetStartWithNavigation(0);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// Any broadcast with action "ACTION_LOGOUT" finishes this screen, so it does not stay open
		// after a logout elsewhere.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_LOGOUT");
		logoutMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		registerReceiver(logoutMessageReceiver, intentFilter);
		Typeface typeface = Typeface.createFromAsset(getResources().getAssets(), "RobotoCondensed-Regular.ttf");
		Typeface typefaceBold = Typeface.createFromAsset(getResources().getAssets(), "RobotoCondensed-Bold.ttf");
		TextView oldPasswordTxt = (TextView) findViewById(R.id.oldPasswordTxt);
		oldPasswordTxt.setTypeface(typefaceBold);
		TextView newPasswordTxt = (TextView) findViewById(R.id.newPasswordTxt);
		newPasswordTxt.setTypeface(typefaceBold);
		TextView confirmPasswordTxt = (TextView) findViewById(R.id.confirmPasswordTxt);
		confirmPasswordTxt.setTypeface(typefaceBold);
		TextView passwordMsgAlert = (TextView) findViewById(R.id.new_password_alert_msgTextview);
		passwordMsgAlert.setTypeface(typeface);

		oldPasswordEdtTxt = (EditText) findViewById(R.id.oldPasswordEditTxt);
		oldPasswordEdtTxt.setTypeface(typeface);
		newPasswordEdtTxt = (EditText) findViewById(R.id.newPasswordEditTxt);
		newPasswordEdtTxt.setTypeface(typeface);
		confirmPasswordEdtTxt = (EditText) findViewById(R.id.confirmPasswordEditTxt);
		confirmPasswordEdtTxt.setTypeface(typeface);

		Button changePassword = (Button) findViewById(R.id.button_submit);
		changePassword.setTypeface(typefaceBold);
		changePassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both trimmed passwords must pass the pattern check first; the match with the
				// confirm field is tested only after that, so at most one error dialog appears per
				// click.
				if (validatePassword(oldPasswordEdtTxt.getText().toString().trim(), newPasswordEdtTxt.getText().toString().trim())) {
					if (!newPasswordEdtTxt.getText().toString().trim().equals(confirmPasswordEdtTxt.getText().toString().trim())) {
						Utils.error("Error", "New password and Confirm password should be the same", FragmentChangePassword.this);
					} else {
						//To hide software keyboard
						InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
						// The keyboard of the focused view is hidden before the request starts.
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						changePasswordTask();
					}
				}
			}
		});
	}

	//Background Async task to change Password
	@SuppressLint("StaticFieldLeak")
	public void changePasswordTask() {
		// Connectivity is checked before the request is built; when offline no task is created and
		// only the error dialog is shown.
		if (ConnectionUtils.isOnline(this)) {
			WODChangePasswordRequest request = new WODChangePasswordRequest();
			request.setOld_password(oldPasswordEdtTxt.getText().toString().trim());
			request.setPassword(newPasswordEdtTxt.getText().toString().trim());
			// Anonymous subclass overriding only the UI hooks; the network work in between belongs
			// to WODChangePasswordTask.
			WODChangePasswordTask changePasswordTask = new WODChangePasswordTask(pref) {
				ProgressDialog dialog = new ProgressDialog(FragmentChangePassword.this);

				@Override
				protected void onPreExecute() {
					// The dialog from onPreExecute replaces the one built in the field
					// initializer, and every branch of onPostExecute dismisses it.
					dialog = ProgressDialog.show(FragmentChangePassword.this, "", AUTH_PROGRESS_MSG, true);
				}

				@Override
				protected void onPostExecute(WODPostResponse result) {
					try {
						// The header code is compared as text. On "200" all three fields are
						// emptied and focus returns to the first one, ready for another change.
						if (result != null &&  "200".equalsIgnoreCase(result.getHeader().getCode())) {
							dialog.dismiss();
							oldPasswordEdtTxt.setText("");
							newPasswordEdtTxt.setText("");
							confirmPasswordEdtTxt.setText("");
							oldPasswordEdtTxt.requestFocus();
							Toast.makeText(getApplicationContext(), "Password changed successfully", Toast.LENGTH_LONG).show();
						} else if (result != null && !"200".equalsIgnoreCase(result.getHeader().getCode())) {
							dialog.dismiss();
							Utils.error("Error", result.getHeader().getMessage(), FragmentChangePassword.this);
						} else {
							dialog.dismiss();
							if (getHttpStatus() == HttpStatus.UNAUTHORIZED) {
								Utils.handleFailure(FragmentChangePassword.this, pref);
							} else {
								Utils.error("Error", changePasswordFailedMsg, FragmentChangePassword.this);
							}
						}
					} catch (Exception e) {
						dialog.dismiss();
						if (getHttpStatus() == HttpStatus.UNAUTHORIZED) {
							Utils.handleFailure(FragmentChangePassword.this, pref);
						} else {
							Utils.error("Error", changePasswordFailedMsg, FragmentChangePassword.this);
						}
					}

				}
			};
			changePasswordTask.execute(request);
		} else {
			Utils.error("Error", NO_CONNECTIVITY_MSG, this);
		}
	}

	//Password Validation
	public boolean validatePassword(String old_password, String new_password) {
		Pattern pattern;
		Matcher matcher;

		//Regular Expression for Password
		final String PASSWORD_PATTERN = "^[A-Za-z0-9_.,\\-]{8,}$";
		pattern = Pattern.compile(PASSWORD_PATTERN);

		matcher = pattern.matcher(old_password);
		if (!matcher.matches()) {
			Utils.error("Error", "Please enter valid current password", this);
			return false;
		}

		matcher = pattern.matcher(new_password);
		if (!matcher.matches()) {
			Utils.error("Error", "Please enter valid new password", this);
			return false;
		}
		return true;
	}

	//Inflate the empty menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true shows the menu, which holds no items.
		getMenuInflater().inflate(R.menu.empty_menu, menu);
		return true;
	}

	//Handle item selection
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up arrow enabled in onCreate acts like the back key.
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	//To Handle Back press
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Cleared only after super.onBackPressed has handled the back press.
		MainActivity.isAppMinimize = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver registered in onCreate.
		unregisterReceiver(logoutMessageReceiver);
	}
}
