/*
 * Signs a user in by sending a social id as a query parameter in an HTTP GET on a background
 * thread. When the reply carries data, it saves the token, display name, user id and image URL in
 * the preferences. No HTTP status is kept, so any failure, including an HTTP error, simply yields
 * null.
 */
package com.qualanor.android.activity.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.qualanor.android.model.Response.WODLoginResponse;
import com.qualanor.android.utils.WODServiceUtils;

import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class WODSocialAuthenticationTask extends AsyncTask<String, String , WODLoginResponse> {
	private SharedPreferences pref;

	public WODSocialAuthenticationTask(SharedPreferences pref) {

		this.pref =pref;

	}

	@Override
	protected WODLoginResponse doInBackground(String... params) {

	WODLoginResponse response = null;
		try {
			// The social id is appended without URL encoding.
			final String url = WODServiceUtils.getBaseUrl() + "service/user/social_login" + "?social_id=" + params[0];

			RestTemplate restTemplate = WODServiceUtils.getJacksonRestTemplate();

			ResponseEntity<WODLoginResponse> result = restTemplate.exchange(url, HttpMethod.GET,WODServiceUtils.getHttpEntity(pref), WODLoginResponse.class);
			response	= result.getBody();



			// A null body makes this throw, and the catch below turns it into a null result.
			if (response.getData() != null) {

			SharedPreferences.Editor edit = pref.edit();
			edit.putString("TOKEN", response.getData().getToken());

			// The name is built as first + " " + last; a null part appears as the text "null".
			edit.putString("USERNAME", response.getData().getUser().getFirst_name() + " " + response.getData().getUser().getLast_name());
			edit.putString("USERID", response.getData().getUser().getUser_id());
			edit.putString("IMAGE_URL", response.getData().getUser().getImage_url());
			// apply is reached only when every value above was read without throwing; otherwise
			// nothing is saved.
			edit.apply();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A reply whose session could not be saved counts as no reply.
			response = null;
		}

		return response;
	}
}
