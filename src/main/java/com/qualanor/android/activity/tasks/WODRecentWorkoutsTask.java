/*
 * Fetches a page of the user's recent workouts, twenty rows at a time, with an HTTP GET on a
 * background thread. It keeps the HTTP status for getHttpStatus and returns null on failure.
 */
package com.qualanor.android.activity.tasks;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.qualanor.android.model.Response.WODRecentWorkoutsResponse;
import com.qualanor.android.utils.WODServiceUtils;

import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

public class WODRecentWorkoutsTask extends AsyncTask<Integer, Integer, WODRecentWorkoutsResponse> {
	private HttpStatus httpStatus;
	private SharedPreferences pref;

	protected WODRecentWorkoutsTask(SharedPreferences pref) {
		this.pref = pref;
	}

	@SuppressLint("LongLogTag")
	@Override
	protected WODRecentWorkoutsResponse doInBackground(Integer... integers) {

		// The page is 1-based: page 1 gives start 0 and page 2 gives 20. This sits outside the
		// try, so a null argument throws on unboxing out of the method, and page 0 sends start -20
		// unchanged.
		int start = (integers[0] - 1) * 20;

		WODRecentWorkoutsResponse response = null;
		try {
			// rows always matches the factor of 20 used for start.
			final String url = WODServiceUtils.getBaseUrl() + "service/workouts/recent" + "?start=" + start + "&rows=20";
			
			RestTemplate restTemplate = WODServiceUtils.getJacksonRestTemplate();
			ResponseEntity<WODRecentWorkoutsResponse> result = restTemplate.exchange(url, HttpMethod.GET, WODServiceUtils.getHttpEntity(pref), WODRecentWorkoutsResponse.class);
			response = result.getBody();
			httpStatus = result.getStatusCode();
		}
		catch (ResourceAccessException e) {
			// A connection or I/O failure is mapped to 408.
			httpStatus = HttpStatus.REQUEST_TIMEOUT;
		}
		catch (HttpClientErrorException e) {
			// A 4xx reply keeps its status.
			httpStatus = e.getStatusCode();
		}
		catch (Exception e) {
			// Any other exception leaves the status unset and returns null.
			e.printStackTrace();
		}
		return response;
	}

	public HttpStatus getHttpStatus() {
		return httpStatus;
	}
}
