/*
 * Fetches one purchased training plan by the id in params[0] with an HTTP GET on a background
 * thread. It records the HTTP status for getHttpStatus and returns null on failure.
 */
package com.qualanor.android.activity.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.qualanor.android.model.Response.WODPurchasedPlanResponse;
import com.qualanor.android.utils.WODServiceUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

public class WODPurchasedPlanTask extends AsyncTask<String,String,WODPurchasedPlanResponse> {
	private HttpStatus httpStatus ;
	private SharedPreferences pref;
	protected WODPurchasedPlanTask(SharedPreferences pref) {

		this.pref = pref;

	}
	@Override
	protected WODPurchasedPlanResponse doInBackground(String... params) {


		WODPurchasedPlanResponse response = null;
		try {
			// The id is appended without encoding. A call without parameters throws here inside
			// the try and ends in the generic catch.
			final String url = WODServiceUtils.getBaseUrl()+"service/training_plans/purchasedTrainingPlan" + "?id="+params[0];

			RestTemplate restTemplate = WODServiceUtils.getJacksonRestTemplate();

			ResponseEntity<WODPurchasedPlanResponse> result = restTemplate.exchange(url, HttpMethod.GET,WODServiceUtils.getHttpEntity(pref), WODPurchasedPlanResponse.class);
			response = result.getBody(); 

			httpStatus = result.getStatusCode();

		} catch (ResourceAccessException e) {

			// A connection or I/O failure is reported as 408.
			httpStatus = HttpStatus.REQUEST_TIMEOUT;

		} catch (HttpClientErrorException e) {
			// A 4xx reply keeps the server's status.
			httpStatus = e.getStatusCode();

		} catch( Exception e) {
			// Other exceptions print their stack trace and leave the status unset.
			e.printStackTrace();
			StringWriter stack = new StringWriter();
			e.printStackTrace(new PrintWriter(stack));

		}

		// The result is null whenever any catch ran.
		return response;

	}
	public HttpStatus getHttpStatus() {
		return httpStatus;
	}

}
