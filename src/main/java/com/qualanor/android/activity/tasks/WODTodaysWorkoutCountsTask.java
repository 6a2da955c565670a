/*
 * Fetches the counts for today's workouts with an authenticated GET in the background, returning
 * the parsed body or null on failure. The status of the exchange is kept in a field that callers
 * read with getHttpStatus after the task completes. The String arguments given to execute are
 * ignored.
 */
package com.qualanor.android.activity.tasks;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.qualanor.android.model.Response.WODTodaysWorkoutCountsResponse;
import com.qualanor.android.utils.WODServiceUtils;

import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

public class WODTodaysWorkoutCountsTask extends AsyncTask<String, String, WODTodaysWorkoutCountsResponse> {

    private SharedPreferences pref;

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }

    /**
     * Null until a reply or a handled HTTP error arrives; a 4xx reply sets it from the exception,
     * not from a body.
     */
    private HttpStatus httpStatus;

    protected WODTodaysWorkoutCountsTask(SharedPreferences pref) {
        this.pref = pref;
    }

    @SuppressLint("LongLogTag")
    @Override
    protected WODTodaysWorkoutCountsResponse doInBackground(String... params) {
        ResponseEntity<WODTodaysWorkoutCountsResponse> responseEntity;
        WODTodaysWorkoutCountsResponse response = null;
        try {
            RestTemplate restTemplate = WODServiceUtils.getJacksonRestTemplate();
            String urlString = WODServiceUtils.getBaseUrl() + "service/workouts/today";
            // The helper's entity carries the headers built from pref and is the whole request,
            // since this GET sends no body.
            responseEntity = restTemplate.exchange(urlString, HttpMethod.GET, WODServiceUtils.getHttpEntity(pref), WODTodaysWorkoutCountsResponse.class);
            response = responseEntity.getBody();
            httpStatus = responseEntity.getStatusCode();

        }
        catch (ResourceAccessException e) {
            // Connection and read failures all become 408, so callers can tell a network problem
            // from a status the server sent.
            httpStatus = HttpStatus.REQUEST_TIMEOUT;
        }

        catch (HttpClientErrorException e) {
            httpStatus = e.getStatusCode();
        }

        catch (Exception e) {

            e.printStackTrace();
        }
        return response;
    }
}
