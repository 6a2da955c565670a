/*
 * Reports a completed training-plan workout by POSTing the first request object as JSON to the
 * completeWorkout endpoint on a background thread. The headers come from the preference-based
 * entity, while the body is the caller's request. The HTTP status is kept for getHttpStatus, and
 * null is returned on any failure.
 */
package com.qualanor.android.activity.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.qualanor.android.model.Request.WODPlanCompleteRequest;
import com.qualanor.android.model.Response.WODPostResponse;
import com.qualanor.android.utils.WODServiceUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

public class WODPlanCompleteTask extends AsyncTask<WODPlanCompleteRequest,String,WODPostResponse> {
	private HttpStatus httpStatus ;
	private SharedPreferences pref;
	protected WODPlanCompleteTask(SharedPreferences pref) {

		this.pref = pref;

	}

	@Override
	protected WODPostResponse doInBackground(WODPlanCompleteRequest... postrequest) {

		WODPostResponse response = null;

		try {
			RestTemplate restTemplate = WODServiceUtils.getJacksonRestTemplate();
			String url = WODServiceUtils.getBaseUrl()+ "service/training_plans/completeWorkout";
			// Only the headers of the preference entity are reused; postrequest[0] becomes the
			// body. Further arguments are ignored, and calling with none throws inside the try,
			// which is caught below.
			HttpEntity<WODPlanCompleteRequest> entity = new HttpEntity<>(postrequest[0], WODServiceUtils.getHttpEntity(pref).getHeaders());
			ResponseEntity<WODPostResponse> responseObject = restTemplate.exchange(url, HttpMethod.POST, entity, WODPostResponse.class);
			response = responseObject.getBody();

			httpStatus = responseObject.getStatusCode();

		} catch (ResourceAccessException e) {

			// A connection or I/O failure is mapped to 408.
			httpStatus = HttpStatus.REQUEST_TIMEOUT;

		} catch (HttpClientErrorException e) {
			// A 4xx reply keeps its status.
			httpStatus = e.getStatusCode();

		} catch (Exception e) {
			// Other exceptions leave httpStatus unset.
			StringWriter stack = new StringWriter();
			e.printStackTrace(new PrintWriter(stack));

		}

		// The result is null on every failure, so callers use getHttpStatus to tell a timeout or
		// 4xx apart from other errors.
		return response;

	}

	public HttpStatus getHttpStatus() {
		return httpStatus;
	}

}
