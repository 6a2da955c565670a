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

import java.util.regex.Pattern;

import org.springframework.http.HttpStatus;

/**
 * Change password for accounts that signed in with Facebook (an Activity, opened from More). Such an
 * account has no current password to give, so the request carries only the new one. Uses the
 * change-password layout with its current-password row hidden.
 */
public class FragmentFBChangePassword extends AppCompatActivity {

	private EditText newPasswordEdtTxt, confirmPasswordEdtTxt;
	private String AUTH_PROGRESS_MSG = "Submitting.";
	SharedPreferences pref;
	private static final String NO_CONNECTIVITY_MSG = "Please check your WiFi / Mobile Data connection. You are offline";
	private static final String PREFS_FILE = "WODGlobalPrefs";
	private static final String PASSWORD_PATTERN = "^[A-Za-z0-9_.,\\-]{8,}$";
	private BroadcastReceiver logoutMessageReceiver;
	private String changePasswordFailedMsg = "Failed to change password. Please try again later";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.fragment_change_password);

		setTitle(getResources().getString(R.string.change_password));

		pref = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setContentInsetStartWithNavigation(0);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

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

		// No current password for a Facebook account.
		findViewById(R.id.oldPasswordTxt).setVisibility(View.GONE);
		findViewById(R.id.oldPasswordEditTxt).setVisibility(View.GONE);

		TextView newPasswordTxt = (TextView) findViewById(R.id.newPasswordTxt);
		newPasswordTxt.setTypeface(typefaceBold);
		TextView confirmPasswordTxt = (TextView) findViewById(R.id.confirmPasswordTxt);
		confirmPasswordTxt.setTypeface(typefaceBold);
		TextView passwordMsgAlert = (TextView) findViewById(R.id.new_password_alert_msgTextview);
		passwordMsgAlert.setTypeface(typeface);

		newPasswordEdtTxt = (EditText) findViewById(R.id.newPasswordEditTxt);
		newPasswordEdtTxt.setTypeface(typeface);
		confirmPasswordEdtTxt = (EditText) findViewById(R.id.confirmPasswordEditTxt);
		confirmPasswordEdtTxt.setTypeface(typeface);

		Button changePassword = (Button) findViewById(R.id.button_submit);
		changePassword.setTypeface(typefaceBold);
		changePassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String newPassword = newPasswordEdtTxt.getText().toString().trim();
				if (!Pattern.compile(PASSWORD_PATTERN).matcher(newPassword).matches()) {
					Utils.error("Error", "Please enter valid new password", FragmentFBChangePassword.this);
				} else if (!newPassword.equals(confirmPasswordEdtTxt.getText().toString().trim())) {
					Utils.error("Error", "New password and Confirm password should be the same", FragmentFBChangePassword.this);
				} else {
					//To hide software keyboard
					View focus = getCurrentFocus();
					if (focus != null) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
					changePasswordTask();
				}
			}
		});
	}

	//Background Async task to set the password
	@SuppressLint("StaticFieldLeak")
	public void changePasswordTask() {
		if (ConnectionUtils.isOnline(this)) {
			WODChangePasswordRequest request = new WODChangePasswordRequest();
			request.setPassword(newPasswordEdtTxt.getText().toString().trim());
			WODChangePasswordTask changePasswordTask = new WODChangePasswordTask(pref) {
				ProgressDialog dialog;

				@Override
				protected void onPreExecute() {
					dialog = ProgressDialog.show(FragmentFBChangePassword.this, "", AUTH_PROGRESS_MSG, true);
				}

				@Override
				protected void onPostExecute(WODPostResponse result) {
					dialog.dismiss();
					try {
						if (result != null && "200".equalsIgnoreCase(result.getHeader().getCode())) {
							newPasswordEdtTxt.setText("");
							confirmPasswordEdtTxt.setText("");
							newPasswordEdtTxt.requestFocus();
							Toast.makeText(getApplicationContext(), "Password changed successfully", Toast.LENGTH_LONG).show();
						} else if (result != null) {
							Utils.error("Error", result.getHeader().getMessage(), FragmentFBChangePassword.this);
						} else if (getHttpStatus() == HttpStatus.UNAUTHORIZED) {
							Utils.handleFailure(FragmentFBChangePassword.this, pref);
						} else {
							Utils.error("Error", changePasswordFailedMsg, FragmentFBChangePassword.this);
						}
					} catch (Exception e) {
						if (getHttpStatus() == HttpStatus.UNAUTHORIZED) {
							Utils.handleFailure(FragmentFBChangePassword.this, pref);
						} else {
							Utils.error("Error", changePasswordFailedMsg, FragmentFBChangePassword.this);
						}
					}
				}
			};
			changePasswordTask.execute(request);
		} else {
			Utils.error("Error", NO_CONNECTIVITY_MSG, this);
		}
	}

	//Inflate the empty menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.empty_menu, menu);
		return true;
	}

	//Handle item selection
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		MainActivity.isAppMinimize = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(logoutMessageReceiver);
	}
}
