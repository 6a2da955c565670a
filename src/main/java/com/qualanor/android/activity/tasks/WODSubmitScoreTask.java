/*
 * Posts a workout score to the service's submit_score endpoint on a background thread and returns
 * the parsed reply, or null when the call fails. The request body is the first argument passed to
 * execute, and the headers come from the entity that WODServiceUtils builds from pref. Along with
 * the body, the task records an HTTP status that callers read through getHttpStatus once the work
 * is done.
 */
package com.qualanor.android.activity.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.qualanor.android.model.Request.WODSubmitScoreRequest;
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

public class WODSubmitScoreTask extends AsyncTask<WODSubmitScoreRequest, String, WODPostResponse> {

    /**
     * Stays null until doInBackground sets it; a failure other than the two handled exception
     * types leaves it unchanged.
     */
    private HttpStatus httpStatus;

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }

    private SharedPreferences pref;

    protected WODSubmitScoreTask(SharedPreferences pref) {
        this.pref = pref;
    }

    @Override
    protected WODPostResponse doInBackground(WODSubmitScoreRequest... params) {
        WODPostResponse response = null;
        try {
            RestTemplate restTemplate = WODServiceUtils.getJacksonRestTemplate();
            String urlString = WODServiceUtils.getBaseUrl()
                    + "service/workouts/submit_score";
            WODSubmitScoreRequest request = params[0];

            // Only the headers of the helper's entity are reused; its body is replaced by the
            // score request.
            HttpEntity<WODSubmitScoreRequest> requestEntity = new HttpEntity<>(request, WODServiceUtils.getHttpEntity(pref).getHeaders());
            ResponseEntity<WODPostResponse> responseEntity;
            responseEntity = restTemplate.exchange(urlString, HttpMethod.POST, requestEntity, WODPostResponse.class);

            response = responseEntity.getBody();
            httpStatus = responseEntity.getStatusCode();
        }
        catch (ResourceAccessException e) {
            // RestTemplate raises this for I/O failures such as a refused connection or a socket
            // timeout, and all of them are reported as 408.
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
