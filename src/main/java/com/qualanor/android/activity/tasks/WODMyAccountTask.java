/*
 * Loads the signed-in user's details with an HTTP GET on a background thread. When the reply
 * carries data, it caches the workout share image URL and the QR image in the preferences under
 * WorkoutUrl and QR_IMAGE before returning. The HTTP status is kept for getHttpStatus, and null is
 * returned on failure.
 */
package com.qualanor.android.activity.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.qualanor.android.model.Response.WODGetUserResponse;
import com.qualanor.android.utils.WODServiceUtils;

import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

public class WODMyAccountTask extends AsyncTask<String, String, WODGetUserResponse> {

	private HttpStatus httpStatus;
	private SharedPreferences pref;

	protected WODMyAccountTask(SharedPreferences pref) {

		this.pref = pref;
	}

	@Override
	protected WODGetUserResponse doInBackground(String... params) {
		WODGetUserResponse response = null;
		try {
			final String url = WODServiceUtils.getBaseUrl()+"service/user/getuser";

			RestTemplate restTemplate = WODServiceUtils.getJacksonRestTemplate();

			ResponseEntity<WODGetUserResponse> result = restTemplate.exchange(url, HttpMethod.GET,WODServiceUtils.getHttpEntity(pref), WODGetUserResponse.class);
			response = result.getBody();

			// A null body makes this line throw, and the exception is caught by the generic
			// handler, so null is returned and the status is not set.
			if(response.getData()!=null)
			{
				SharedPreferences.Editor edit = pref.edit();
				edit.putString("WorkoutUrl", response.getData().getWorkout_share_image_url());
				edit.putString("QR_IMAGE", response.getData().getQr_image());
				// apply updates the in-memory preferences at once and writes them to disk
				// asynchronously.
				edit.apply();
			}
			// The status is set only after the caching step, so an exception there leaves it unset
			// even though the request itself succeeded.
			httpStatus = result.getStatusCode();

		} catch (ResourceAccessException e) {
			httpStatus = HttpStatus.REQUEST_TIMEOUT;

		} catch (HttpClientErrorException e) {
			httpStatus = e.getStatusCode();

		} catch (Exception e) {
			e.printStackTrace();

		}
		return response;
	}

	public HttpStatus getHttpStatus() {
		return httpStatus;
	}
}
