/*
 * Lets the user enter a score for a workout passed in the intent and returns it to the caller as a
 * result. The title shows the workout's scoring type and the field hint shows its scoring unit.
 * When the unit is "Time", tapping the field opens an hours/minutes/seconds picker, and
 * onDialogHmsSet writes the picked time into the field as minutes.seconds. OK refuses a blank
 * score, and otherwise returns the trimmed text under "Score" with RESULT_OK. Cancel finishes
 * without setting a result.
 */
package com.qualanor.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.codetroopers.betterpickers.hmspicker.HmsPickerBuilder;
import com.codetroopers.betterpickers.hmspicker.HmsPickerDialogFragment;
import com.qualanor.android.R;
import com.qualanor.android.model.WODWorkouts;
import com.qualanor.android.utils.Utils;

/**
 * Implements the picker handler so that the HmsPickerBuilder dialog opened from scoreEdt delivers
 * its value to onDialogHmsSet.
 */
public class SubmitScorePopupActivity extends FragmentActivity implements HmsPickerDialogFragment.HmsPickerDialogHandler {
	EditText scoreEdt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_alert_dialog_submit_score);

		WODWorkouts wodWorkouts = (WODWorkouts) getIntent()
				.getSerializableExtra("wodWorkouts");

		Typeface robotoRegular = Typeface.createFromAsset(getResources().getAssets(), "RobotoCondensed-Regular.ttf");
		Typeface robotoBold = Typeface.createFromAsset(getResources().getAssets(), "RobotoCondensed-Bold.ttf");

		TextView titleTx = (TextView) findViewById(R.id.title_tx);
		scoreEdt = (EditText) findViewById(R.id.scoreEdt);
		// The wodWorkouts extra must be present, because its scoring type and unit are read
		// immediately.
		titleTx.setText(wodWorkouts.getScoring_type());
		scoreEdt.setHint(wodWorkouts
				.getScoring_unit());


		titleTx.setTypeface(robotoBold);
		scoreEdt.setTypeface(robotoRegular);

		// The unit comparison ignores case. For any other unit the field is typed directly and no
		// picker is attached.
		if (wodWorkouts
				.getScoring_unit().equalsIgnoreCase("Time")) {
			scoreEdt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//hide keyboard
					View view = SubmitScorePopupActivity.this.getCurrentFocus();
					if (view != null) {
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}
					HmsPickerBuilder hpb = new HmsPickerBuilder()
							.setFragmentManager(getSupportFragmentManager())
							.setStyleResId(R.style.BetterPickersDialogFragment);
					hpb.show();
				}
			});
		}

		final Button cancelBtn = (Button) findViewById(R.id.CancelButton);
		cancelBtn.setTypeface(robotoBold);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// Hides the keyboard before finishing. Because setResult is not called, the caller
				// receives RESULT_CANCELED.
				imm.hideSoftInputFromWindow(scoreEdt.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				finish();
			}
		});
		Button okBtn = (Button) findViewById(R.id.okButton);
		okBtn.setTypeface(robotoBold);
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (scoreEdt.getText().toString().trim().isEmpty()) {
					Utils.error("Error", "Please enter the valid score", SubmitScorePopupActivity.this);
				} else {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(scoreEdt.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					// putExtra returns the same incoming Intent, so the result carries the
					// original extras, such as wodWorkouts, together with the new "Score".
					Intent data = SubmitScorePopupActivity.this.getIntent().putExtra("Score", scoreEdt.getText().toString().trim());
					setResult(RESULT_OK, data);
					finish();
				}
			}
		});

	}

	@SuppressLint("SetTextI18n")
	@Override
	public void onDialogHmsSet(int reference, int hours, int minutes, int seconds) {
		// Carries whole minutes out of seconds and folds hours into minutes. For example, 1h 5m
		// 75s gives minutes 6 and seconds 15, shown as "66.15". Seconds take two digits, so 2m 5s
		// gives "2.05".
		minutes = minutes+seconds/60;
		seconds=seconds%60;
		// The cursor is hidden once the text comes from the picker.
		scoreEdt.setCursorVisible(false);
		scoreEdt.setText(String.valueOf(hours*60+minutes)+"."+String.format("%02d", seconds));
	}

}
