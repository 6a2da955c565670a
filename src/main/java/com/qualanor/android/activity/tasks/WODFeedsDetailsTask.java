/*
 * Loads one page of a workout's feed at a location, twenty entries per page, decoded as a
 * leaderboard response. The arguments are positional strings: workout id, location id, 1-based
 * page number and challenge flag. Failures return null, and the reason is read through
 * getHttpStatus().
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

public class WODFeedsDetailsTask extends AsyncTask<String, String, WODLeaderBoardResponse> {

    private SharedPreferences pref;
    private HttpStatus httpStatus;

    public WODFeedsDetailsTask(SharedPreferences pref) {
        this.pref = pref;
    }

    @Override
    @SuppressLint("LongLogTag")
    protected WODLeaderBoardResponse doInBackground(String... feedsDetails) {
        // Example: "2" gives start 20. This runs outside the try, so a non-numeric page or fewer
        // than three arguments throw out of the task instead of being caught.
        int start = ((Integer.valueOf(feedsDetails[2]) - 1) * 20);
        try {
            // Must match the 20 used for start, or consecutive pages would not line up.
            int rows = 20;

            RestTemplate template = WODServiceUtils.getJacksonRestTemplate();
            // feedsDetails[3] is sent as is for the challenge flag.
            String url = WODServiceUtils.getBaseUrl() + "service/workouts/feed?workout_id=" + feedsDetails[0] + "&location_id=" + feedsDetails[1] + "&is_challenge=" + feedsDetails[3] + "&start=" + start + "&rows=" + rows;
            ResponseEntity<WODLeaderBoardResponse> responseObject = template.exchange(url, HttpMethod.GET, WODServiceUtils.getHttpEntity(pref), WODLeaderBoardResponse.class);
            WODLeaderBoardResponse response = responseObject.getBody();
            // The status is set only when a decoded reply arrives.
            httpStatus = responseObject.getStatusCode();
            return response;
        } catch (ResourceAccessException e) {
            httpStatus = HttpStatus.REQUEST_TIMEOUT;
        } catch (HttpClientErrorException ex) {
            httpStatus = ex.getStatusCode();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached only after one of the catches has run.
        return null;
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }
}
