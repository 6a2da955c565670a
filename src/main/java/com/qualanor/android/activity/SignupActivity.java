/*
 * Collects the sign-up form, validates it, and registers the user with a background task before
 * moving to the tutorial screen. onCreate binds the fields, applies fonts, builds the terms links,
 * and prefills the form when a social user id arrives in the intent. onSignUpButton checks, in
 * order, the input, the connection and the terms checkbox, and only then calls signUpRequest.
 * signUpRequest builds a WODRegistrationRequest from the fields and hands it to
 * WODUserRegistrationTask. That task's onPostExecute opens the tutorial on a "200" header code and
 * otherwise shows an error. Back and Cancel both return to LoginActivity.
 */
package com.qualanor.android.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.qualanor.android.R;
import com.qualanor.android.WODApplication;
import com.qualanor.android.activity.tasks.WODUserRegistrationTask;
import com.qualanor.android.model.Request.WODRegistrationRequest;
import com.qualanor.android.model.Response.WODLoginResponse;
import com.qualanor.android.model.WODRegistration;
import com.qualanor.android.model.WODUserDetails;
import com.qualanor.android.utils.ConnectionUtils;
import com.qualanor.android.utils.Utils;
import com.qualanor.android.utils.WODServiceUtils;

public class SignupActivity extends AppCompatActivity {
	private static final String PREFS_FILE = "WODGlobalPrefs";
	SharedPreferences pref;
	/**
	 * Text shown in the blocking progress dialog that stays up while the registration task runs.
	 */
	private String AUTH_PROGRESS_MSG = "Registering.";
	/**
	 * Generic error shown when handling the registration reply throws, for example when the reply
	 * itself is null.
	 */
	private String registrationFailedMsg = "Registration failed";
	private EditText edTxt_emailId, edTxt_password, edTxt_password_retype, edTxt_firstName, edTxt_lastName;
	private RadioGroup radioSexGroup;
	private static final String NO_CONNECTIVITY_MSG = "Please check your WiFi / Mobile Data connection. You are offline";
	TextView termsAndConditionsTxt1,genderInfoTxt;
	private CheckBox termsAndConditionsCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_signup);

		// wodUserDetails is read only inside the socialUserId branch below, so the prefill relies
		// on the two extras arriving together.
		WODUserDetails wodUserDetails = (WODUserDetails) getIntent()
				.getSerializableExtra("wodUserDetails");
		String socialUserId = getIntent().getStringExtra("socialUserId");

		pref = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);

		edTxt_emailId = (EditText) findViewById(R.id.edTxt_emailId);
		edTxt_password = (EditText) findViewById(R.id.edTxt_password);
		edTxt_password_retype = (EditText) findViewById(R.id.edTxt_password_retype);
		edTxt_firstName = (EditText) findViewById(R.id.edTxt_firstName);
		edTxt_lastName = (EditText) findViewById(R.id.edTxt_lastName);

		termsAndConditionsTxt1 = (TextView) findViewById(R.id.termsAndConditionsTxt1);
		genderInfoTxt = (TextView) findViewById(R.id.genderInfoTxt);
		termsAndConditionsCheckBox = (CheckBox) findViewById(R.id.termsAndConditionsCheckBox);

		Button signUpButton = (Button) findViewById(R.id.signUpBtn);
		Button cancelButton = (Button) findViewById(R.id.cancelBtn);

		// Font customization

		Typeface robotoRegular = Typeface.createFromAsset(getResources().getAssets(), "RobotoCondensed-Regular.ttf");
		Typeface robotoBold = Typeface.createFromAsset(getResources().getAssets(), "RobotoCondensed-Bold.ttf");
		genderInfoTxt.setTypeface(robotoBold);
		edTxt_emailId.setTypeface(robotoRegular);
		edTxt_password.setTypeface(robotoRegular);
		edTxt_password_retype.setTypeface(robotoRegular);
		edTxt_firstName.setTypeface(robotoRegular);
		edTxt_lastName.setTypeface(robotoRegular);
		signUpButton.setTypeface(robotoBold);
		cancelButton.setTypeface(robotoBold);

		radioSexGroup = (RadioGroup) findViewById(R.id.userGenderRadioGroup);
		ToggleableRadioButton radioMaleButton = (ToggleableRadioButton) findViewById(R.id.maleRadioButton);
		ToggleableRadioButton radioFeMaleButton = (ToggleableRadioButton) findViewById(R.id.femaleRadioButton);
		radioMaleButton.setTypeface(robotoRegular);
		radioFeMaleButton.setTypeface(robotoRegular);
		termsAndConditionsTxt1.setTypeface(robotoRegular);
		// Both anchors are built from WODServiceUtils.getBaseUrl() plus a fixed path,
		// "terms-conditions" and "privacy-policy".
		termsAndConditionsTxt1.setText(Html.fromHtml("I agree to the <u><b><a href=\"" + WODServiceUtils.getBaseUrl() + "terms-conditions\">Terms</a></b></u> and <u><b><a href=\"" + WODServiceUtils.getBaseUrl() + "privacy-policy\">Privacy Policy</a></b></u>"));
		// Without LinkMovementMethod, the anchors produced by Html.fromHtml are drawn but do not
		// react to taps.
		termsAndConditionsTxt1.setMovementMethod(LinkMovementMethod.getInstance());

		// Prefills email, names and gender for a social sign-in. A gender other than male or
		// female, in any case, leaves both radio buttons unchecked.
		if (socialUserId != null) {
			edTxt_emailId.setText(wodUserDetails.getEmail());
			edTxt_firstName.setText(wodUserDetails.getFirst_name());
			edTxt_lastName.setText(wodUserDetails.getLast_name());
			if (wodUserDetails.getGender().equalsIgnoreCase("male")) {
				radioSexGroup.check(R.id.maleRadioButton);
			} else if (wodUserDetails.getGender().equalsIgnoreCase("female")) {
				radioSexGroup.check(R.id.femaleRadioButton);
			}
		}

	}

	/**
	 * Checks the fields in a fixed order and shows only the first failure as an error dialog. Last
	 * name and gender are not checked.
	 */
	public boolean validateInput(String emailId, String password, String password_retype, String firstName) {
		if (!emailId.matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")) {
			Utils.error("Error", "Please enter valid email",
					SignupActivity.this);
			return false;
		}
		// Requires eight or more characters from letters, digits, underscore, dot, comma and
		// hyphen. "abc12345" passes, while "abc 1234" and "abc123!" fail.
		if (!password.matches("^[A-Za-z0-9_.,\\-]{8,}$")) {
			Utils.error("Error", WODApplication.getContext().getString(R.string.new_password_alert_msg), SignupActivity.this);
			return false;
		}
		if (!password.equals(password_retype)) {
			Utils.error("Error",
					"Password and Retype password should be the same",
					SignupActivity.this);
			return false;
		}
		// Only a length of zero is rejected, so a name made only of spaces passes.
		if(firstName.length()==0){
			Utils.error("Error", "Please enter first name",	SignupActivity.this);
			return false;
		}
		return true;

	}

	/**
	 * The View parameter matches the signature of a layout onClick handler. The network call is
	 * reached only after validation, the connectivity check and the terms checkbox have all
	 * passed.
	 */
	public void onSignUpButton(View view) {


		if (validateInput(edTxt_emailId.getText().toString(), edTxt_password.getText().toString(), edTxt_password_retype.getText().toString(), edTxt_firstName.getText().toString())) {
			if (ConnectionUtils.isOnline(SignupActivity.this)) {
				if (termsAndConditionsCheckBox.isChecked()) {
					signUpRequest();
				} else {
					Utils.error("Error", "Please agree to the Terms & Conditions.", this);
				}
			} else {
				Utils.error("Error", NO_CONNECTIVITY_MSG, SignupActivity.this);
			}
		}

	}

	/**
	 * Reads the form again at send time rather than reusing the strings from validation. The phone
	 * number is always sent empty and the registration type is always "register".
	 */
	@SuppressLint("StaticFieldLeak")
	private void signUpRequest() {

		String gender = "";

		int selectedId = radioSexGroup.getCheckedRadioButtonId();

		ToggleableRadioButton radioSexButton = (ToggleableRadioButton) findViewById(selectedId);

		WODRegistrationRequest inputReq = new WODRegistrationRequest();

		WODRegistration wodRegistration = new WODRegistration();

		wodRegistration.setFirst_name(edTxt_firstName.getText().toString());

		wodRegistration.setEmail(edTxt_emailId.getText().toString());

		wodRegistration.setLast_name(edTxt_lastName.getText().toString());

		wodRegistration.setPassword(edTxt_password.getText().toString());

		wodRegistration.setPhone_number("");

		wodRegistration.setRegistrationType("register");

		// With no radio button checked, gender becomes a single space. A button labelled Male or
		// Female, in any case, gives "M" or "F". Any other label keeps the empty string.
		if (selectedId == -1) {
			gender = " ";

		} else if (radioSexButton.getText().toString().equalsIgnoreCase("Male")) {// male

			gender = "M";

		} else if (radioSexButton.getText().toString().equalsIgnoreCase("Female")) {

			gender = "F";
		}

		wodRegistration.setGender(gender);

		wodRegistration.setDevice_id(ConnectionUtils
				.getUniqueID(SignupActivity.this));

		inputReq.setUser(wodRegistration);

		// pref is handed to the task's constructor. onPreExecute shows the progress dialog, and
		// every path through onPostExecute dismisses it.
		new WODUserRegistrationTask(pref) {
			ProgressDialog dialog = new ProgressDialog(SignupActivity.this);

			@Override
			protected void onPreExecute() {
				dialog = ProgressDialog.show(SignupActivity.this,
						"", AUTH_PROGRESS_MSG, true);


			}

			@Override
			protected void onPostExecute(WODLoginResponse wodLoginResponse) {
				try {

							// On success, the support SDK login and name/email use the USERID,
							// USERNAME and EMAILID values read from pref, with "" as the default.
							// The tutorial is then opened with isFromAboutUsScreen false, and this
							// screen finishes.
							if ("200".equalsIgnoreCase(wodLoginResponse.getHeader().getCode())) {// success
								dialog.dismiss();
								com.helpshift.Core.login(pref.getString("USERID",""),pref.getString("USERNAME",""),pref.getString("EMAILID",""));
								com.helpshift.Core.setNameAndEmail(pref.getString("USERNAME",""),pref.getString("EMAILID",""));
								Log.i("LoginActivity","response::"+wodLoginResponse.getData().getUser().getFirst_name()+"::"+wodLoginResponse.getData().getUser().getLast_name());
								Intent i = new Intent(SignupActivity.this, GetStartedTutorialActivity.class);
								i.putExtra("isFromAboutUsScreen", false);
								startActivity(i);
								finish();

							} else {

								// On a non-"200" code, the server's header message is shown as the
								// error text.
								dialog.dismiss();

								Utils.error("Error", wodLoginResponse.getHeader()
										.getMessage(), SignupActivity.this);

							}

				} catch (Exception e) {
					// Any exception here falls back to registrationFailedMsg, for example a null
					// reply or a success reply without a user.
					dialog.dismiss();
					Utils.error("Error", registrationFailedMsg, SignupActivity.this);
				}

			}
		}.execute(inputReq);

	}

	/**
	 * Goes through onBackPressed, so Cancel and the system back key act the same way.
	 */
	public void onCancelButton(View view) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// super is not called. A new LoginActivity is started and this activity finishes instead
		// of just popping the back stack.
		Intent i = new Intent(SignupActivity.this, LoginActivity.class);
		startActivity(i);
		finish();
	}


}
