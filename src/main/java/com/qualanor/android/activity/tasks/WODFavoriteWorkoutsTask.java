/*
 * Requests one page of the user's favorite workouts, twenty rows per page, and returns the decoded
 * list. getHttpStatus() reports how the call ended, and the result is null on every failure.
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

public class WODFavoriteWorkoutsTask extends AsyncTask<Integer, Integer, WODRecentWorkoutsResponse> {

    private SharedPreferences pref;
    private HttpStatus httpStatus;

    protected WODFavoriteWorkoutsTask(SharedPreferences pref) {
        this.pref = pref;
    }

    @Override
    @SuppressLint("LongLogTag")
    protected WODRecentWorkoutsResponse doInBackground(Integer... pageNo) {
        // Pages are 1-based: page 1 gives start 0 and page 3 gives start 40. This line runs
        // outside the try, so a null page throws during unboxing and escapes the task.
        int start = ((pageNo[0] - 1) * 20);
        WODRecentWorkoutsResponse response = null;
        try {

            // Must stay equal to the 20 used in start above, or pages would overlap or skip
            // entries.
            int rows = 20;
            RestTemplate template = WODServiceUtils.getJacksonRestTemplate();
            // Example: page 2 produces "?start=20&rows=20".
            String url = WODServiceUtils.getBaseUrl() + "service/workouts/favorite" + "?start=" + start + "&rows=" + rows;
            ResponseEntity<WODRecentWorkoutsResponse> responseObject = template.exchange(url, HttpMethod.GET, WODServiceUtils.getHttpEntity(pref), WODRecentWorkoutsResponse.class);
            response = responseObject.getBody();
            // Recorded only after a reply was received and decoded.
            httpStatus = responseObject.getStatusCode();
        } catch (ResourceAccessException e) {
            // Any I/O-level failure is reported as REQUEST_TIMEOUT.
            httpStatus = HttpStatus.REQUEST_TIMEOUT;
        } catch (HttpClientErrorException ex) {
            httpStatus = ex.getStatusCode();
        } catch (Exception ex) {
            // The status keeps its previous value, and null is returned.
            ex.printStackTrace();
        }
        return response;
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }
}
