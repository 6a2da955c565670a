/*
 * Fetches leaderboard search results with a plain HTTP GET on a background thread and keeps the
 * HTTP status for getHttpStatus. Headers come from the preferences, and failures return null with
 * the status set where one is known.
 */
package com.qualanor.android.activity.tasks;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.qualanor.android.model.Response.WODLeaderBoardResponse;
import com.qualanor.android.utils.WODServiceUtils;

import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

public class WODLeaderBoardWorkoutsTask extends AsyncTask<String, String, WODLeaderBoardResponse> {
	private HttpStatus httpStatus;

	private SharedPreferences pref;

	protected WODLeaderBoardWorkoutsTask(SharedPreferences pref) {

		this.pref = pref;

	}

	/**
	 * The params are never read, so the request carries no query string, unlike the per-user
	 * leaderboard task, which adds filters and paging.
	 */
	@SuppressLint("LongLogTag")
	@Override
	protected WODLeaderBoardResponse doInBackground(String... params) {

		WODLeaderBoardResponse response = null;
		try {
			
				final String url = WODServiceUtils.getBaseUrl()+"service/workouts/search";
			
			RestTemplate restTemplate = WODServiceUtils.getJacksonRestTemplate();


			// The entity from the preferences supplies the request headers, and the reply body is
			// converted into a WODLeaderBoardResponse.
			ResponseEntity<WODLeaderBoardResponse> result = restTemplate.exchange(url, HttpMethod.GET,WODServiceUtils.getHttpEntity(pref), WODLeaderBoardResponse.class);
			response = result.getBody();

			httpStatus = result.getStatusCode();

		} catch (ResourceAccessException e) {

			// A connection or I/O failure is reported as 408.
			httpStatus = HttpStatus.REQUEST_TIMEOUT;


		} catch (HttpClientErrorException e) {
			// A 4xx reply keeps the server's status while response stays null.
			httpStatus = e.getStatusCode();

		} catch (Exception e) {
			// Any other exception leaves the status unset.
			e.printStackTrace();

		}
		return response;
	}

	public HttpStatus getHttpStatus() {
		return httpStatus;
	}
}
