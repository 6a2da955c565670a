package com.qualanor.android.fragments;

import android.os.Bundle;
import android.view.View;

import com.qualanor.android.R;
import com.qualanor.android.utils.Utils;

/**
 * Change password for accounts that signed in with Facebook (an Activity, opened from More). Such an
 * account has no current password to give: the current-password row is hidden, and the request
 * carries only the new one (the empty old password is left out of the JSON).
 */
public class FragmentFBChangePassword extends FragmentChangePassword {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.oldPasswordTxt).setVisibility(View.GONE);
		findViewById(R.id.oldPasswordEditTxt).setVisibility(View.GONE);
	}

	//Only the new password is checked: there is no current one
	@Override
	public boolean validatePassword(String old_password, String new_password) {
		if (!new_password.matches("^[A-Za-z0-9_.,\\-]{8,}$")) {
			Utils.error("Error", "Please enter valid new password", this);
			return false;
		}
		return true;
	}
}
