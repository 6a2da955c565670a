/*
 * Fetches one page of leaderboard rows for a workout and location over an HTTP GET, on the
 * background thread of an AsyncTask. doInBackground reads the page number from its parameters to
 * work out the row offset, builds the query string, and sends it with headers from the entity
 * built from the shared preferences. It records the HTTP status in a field that callers read
 * through getHttpStatus once the task has finished. On failure it returns null.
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

public class WODLeaderBoardUserDetailsTask extends AsyncTask<String, String, WODLeaderBoardResponse> {
    /**
     * Written on the background thread and meant to be read after the task finishes; it stays
     * unset when an unexpected exception is caught.
     */
    private HttpStatus httpStatus;

    private SharedPreferences pref;

    protected WODLeaderBoardUserDetailsTask(SharedPreferences pref) {

        this.pref = pref;

    }

    @SuppressLint("LongLogTag")
    @Override
    protected WODLeaderBoardResponse doInBackground(String... params) {

        /*****

         params - workout id, location id, page number (1-based) and is_challenge flag.

         ****/

        // 20 rows per page.
        int start = (Integer.valueOf(params[2]) - 1) * 20;

        // start is computed outside the try, so a page parameter that is not a number throws out
        // of this method instead of being caught below; page 3 gives start (3 - 1) * 20 = 40, so
        // rows 40 to 59.
        WODLeaderBoardResponse response = null;
        try {

            // Values are joined in without URL encoding; params[3] supplies is_challenge.
            final String url = WODServiceUtils.getBaseUrl() + "service/workouts/search" + "?workout_id=" + params[0] + "&location_id=" + params[1] + "&is_challenge=" + params[3] + "&start=" + start + "&rows=20";

            RestTemplate restTemplate = WODServiceUtils.getJacksonRestTemplate();

            ResponseEntity<WODLeaderBoardResponse> result = restTemplate.exchange(url, HttpMethod.GET, WODServiceUtils.getHttpEntity(pref), WODLeaderBoardResponse.class);
            response = result.getBody();

            httpStatus = result.getStatusCode();
        } catch (ResourceAccessException e) {

            // A connection or I/O failure is reported as 408 even though no HTTP reply arrived.
            httpStatus = HttpStatus.REQUEST_TIMEOUT;

        } catch (HttpClientErrorException e) {
            httpStatus = e.getStatusCode();

        } catch (Exception e) {
            // Other exceptions leave httpStatus unset and return null.
            e.printStackTrace();

        }
        return response;
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }
}
