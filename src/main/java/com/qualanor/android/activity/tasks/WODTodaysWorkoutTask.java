/*
 * Loads today's workouts for one location with an authenticated GET, returning the parsed reply or
 * null when the call fails. The query combines the category list from the app's string resources
 * with the location id given as the first execute argument. The resulting HTTP status is stored
 * for getHttpStatus.
 */
package com.qualanor.android.activity.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.qualanor.android.R;
import com.qualanor.android.WODApplication;
import com.qualanor.android.model.Response.WODTodayWorkoutResponse;
import com.qualanor.android.utils.WODServiceUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

public class WODTodaysWorkoutTask extends AsyncTask<String, String, WODTodayWorkoutResponse> {

    private SharedPreferences pref;

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }

    private HttpStatus httpStatus;

    protected WODTodaysWorkoutTask(SharedPreferences pref) {
        this.pref = pref;
    }

    @Override
    protected WODTodayWorkoutResponse doInBackground(String... params) {
        ResponseEntity<WODTodayWorkoutResponse> responseEntity;
        WODTodayWorkoutResponse response = null;
        try {
            RestTemplate restTemplate = WODServiceUtils.getJacksonRestTemplate();
            // For example, with a categories resource of "a,b" and params[0] of "7", the path ends
            // in service/workouts/today?categories=a,b&locid=7. Calling execute with no arguments
            // throws inside the try, lands in the last catch and yields null with no status.
            String urlString = WODServiceUtils.getBaseUrl()
                    + "service/workouts/today?categories="
                    + WODApplication.getContext().getResources()
                    .getString(R.string.categories)
                    + "&locid=" + params[0];
            responseEntity = restTemplate.exchange(urlString, HttpMethod.GET, WODServiceUtils.getHttpEntity(pref), WODTodayWorkoutResponse.class);

            response = responseEntity.getBody();
            httpStatus = responseEntity.getStatusCode();
        }
        catch (ResourceAccessException e) {
            // Connection and read failures are all reported as 408, so callers can tell a network
            // problem from a server rejection.
            httpStatus = HttpStatus.REQUEST_TIMEOUT;
        }
        catch (HttpClientErrorException e) {
            httpStatus = e.getStatusCode();
        }
        catch (Exception e) {

            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));

        }

        return response;
    }
}
