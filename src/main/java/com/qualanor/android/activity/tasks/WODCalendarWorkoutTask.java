/*
 * Fetches the workouts for one date with an authenticated GET and returns the decoded body. Every
 * failure returns null, and getHttpStatus() then distinguishes a network failure
 * (REQUEST_TIMEOUT), a client error (the server's code) and any other error (status left as
 * before).
 */
package com.qualanor.android.activity.tasks;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.qualanor.android.model.Response.WODCalendarWorkoutResponse;
import com.qualanor.android.utils.WODServiceUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

public class WODCalendarWorkoutTask extends AsyncTask<String, String, WODCalendarWorkoutResponse>{

	private SharedPreferences pref;
    /**
     * Read by the caller after completion. It is not reset between runs of the same instance.
     */
    private HttpStatus httpStatus;

	protected WODCalendarWorkoutTask(SharedPreferences pref) {
		this.pref = pref;
	}

	@Override
	@SuppressLint("LongLogTag")
	protected WODCalendarWorkoutResponse doInBackground(String... date) {
		try{
			final RestTemplate template = WODServiceUtils.getJacksonRestTemplate();
			// Only date[0] is used, and it is placed into the query string as passed, so it must
			// already be in the server's date format.
			String url = WODServiceUtils.getBaseUrl() + "service/workouts/filter_workouts_with_date?date="+date[0];
			// The entity from the shared helper carries the session headers for this GET.
			ResponseEntity<WODCalendarWorkoutResponse> responseObject = template.exchange(url, HttpMethod.GET, WODServiceUtils.getHttpEntity(pref), WODCalendarWorkoutResponse.class);
			WODCalendarWorkoutResponse response = responseObject.getBody();
            httpStatus = responseObject.getStatusCode();
            return response;
		} catch (ResourceAccessException e) {
            httpStatus = HttpStatus.REQUEST_TIMEOUT;
            return null;
        } catch (HttpClientErrorException ex) {
            httpStatus = ex.getStatusCode();
            return null;
        } catch (Exception ex) {
			// The stack trace is written into the local StringWriter, and null is then returned
			// with the status unchanged.
			StringWriter errors = new StringWriter();
			ex.printStackTrace(new PrintWriter(errors));
			return null;
		}
	}

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }

}
