/*
 * Posts a forgot-password request and returns the server's reply, or null on any failure. No HTTP
 * status is kept, so callers cannot tell a network error from a rejected request.
 */
package com.qualanor.android.activity.tasks;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.qualanor.android.model.Request.WODForgotPasswordRequest;
import com.qualanor.android.model.Response.WODForgotPasswordResponse;
import com.qualanor.android.utils.WODServiceUtils;

import java.net.URI;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class WODForgotPasswordTask extends AsyncTask<WODForgotPasswordRequest, String, WODForgotPasswordResponse>{

	/**
	 * Used only for the headers copied into the request.
	 */
	private SharedPreferences pref;

	protected WODForgotPasswordTask(SharedPreferences pref) {
		this.pref = pref;
	}

	@SuppressLint("LongLogTag")
	@Override
	protected WODForgotPasswordResponse doInBackground(WODForgotPasswordRequest... requests) {
		try {
			final RestTemplate template = WODServiceUtils.getJacksonRestTemplate();
			String url = WODServiceUtils.getBaseUrl() + "service/user/forgot_password";

			// Only requests[0] is sent.
			WODForgotPasswordRequest request = requests[0];
			HttpEntity<WODForgotPasswordRequest> entity = new HttpEntity<>(request, WODServiceUtils.getHttpEntity(pref).getHeaders());

			// Building the URI first means a malformed base URL throws URISyntaxException, which
			// ends in the catch below.
			URI targetUrl = new URI(url);
			ResponseEntity<WODForgotPasswordResponse> responseObject = template.exchange(targetUrl, HttpMethod.POST, entity, WODForgotPasswordResponse.class);
			return responseObject.getBody();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
}
