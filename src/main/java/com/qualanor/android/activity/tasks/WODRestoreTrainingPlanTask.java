/*
 * Restores a purchased training plan by POSTing the first WODPlanRestoreRequest to the
 * insertPurchasedTraining endpoint on a background thread, with headers taken from the
 * preference-based entity. The parsed reply is returned, and the HTTP status is kept for
 * getHttpStatus. A failure returns null and sets the status where one is known.
 */
package com.qualanor.android.activity.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.qualanor.android.model.Request.WODPlanRestoreRequest;
import com.qualanor.android.model.Response.WODRestoreTrainingPlanResponse;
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

public class WODRestoreTrainingPlanTask extends AsyncTask<WODPlanRestoreRequest, String, WODRestoreTrainingPlanResponse> {
    /**
     * Set on the background thread by doInBackground and read through getHttpStatus once the task
     * completes.
     */
    private HttpStatus httpStatus;
    private SharedPreferences pref;

    protected WODRestoreTrainingPlanTask(SharedPreferences pref) {
        this.pref = pref;
    }

    /**
     * Returns the reply's status, 408 for a connection failure, the server's status for a 4xx, or
     * null when an unexpected exception happened or the task has not run.
     */
    public HttpStatus getHttpStatus() {
        return httpStatus;
    }

    @Override
    protected WODRestoreTrainingPlanResponse doInBackground(WODPlanRestoreRequest... postrequest) {

        WODRestoreTrainingPlanResponse response = null;
        try {
            RestTemplate restTemplate = WODServiceUtils.getJacksonRestTemplate();
            String url = WODServiceUtils.getBaseUrl() + "service/training_plans/insertPurchasedTraining";
            // The body is the caller's request and only the headers are reused; calling with no
            // request throws inside the try.
            HttpEntity<WODPlanRestoreRequest> entity = new HttpEntity<>(postrequest[0], WODServiceUtils.getHttpEntity(pref).getHeaders());
            ResponseEntity<WODRestoreTrainingPlanResponse> pInfo = restTemplate.exchange(url, HttpMethod.POST, entity, WODRestoreTrainingPlanResponse.class);
            response = pInfo.getBody();
            httpStatus = pInfo.getStatusCode();
        } catch (ResourceAccessException e) {
            // An I/O or connection failure is reported as 408.
            httpStatus = HttpStatus.REQUEST_TIMEOUT;
        } catch (HttpClientErrorException e) {
            // A 4xx reply keeps the server's code.
            httpStatus = e.getStatusCode();
        } catch (Exception e) {
            // Other exceptions leave the status unset.
            StringWriter stack = new StringWriter();
            e.printStackTrace(new PrintWriter(stack));
        }
        // The result is null on every failure path.
        return response;
    }
}
