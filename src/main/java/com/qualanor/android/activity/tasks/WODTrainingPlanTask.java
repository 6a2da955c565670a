/*
 * Retrieves the user's training plans from the service with a GET that carries the headers derived
 * from pref, returning the parsed reply or null. The arguments given to execute are not used. The
 * outcome status lives in a field read through getHttpStatus: it is set from the reply on success,
 * from the exception on a 4xx, and to 408 when the connection itself fails.
 */
package com.qualanor.android.activity.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.qualanor.android.model.Response.WODTrainingPlanResponse;
import com.qualanor.android.utils.WODServiceUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

public class WODTrainingPlanTask extends AsyncTask<String, String, WODTrainingPlanResponse> {

    private SharedPreferences pref;

    protected WODTrainingPlanTask(SharedPreferences pref) {
        this.pref = pref;
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }

    /**
     * Remains null if the task has not run or if an exception of another type was caught.
     */
    private HttpStatus httpStatus;

    @Override
    protected WODTrainingPlanResponse doInBackground(String... params) {
        WODTrainingPlanResponse response = null;
        try {
            RestTemplate restTemplate = WODServiceUtils.getJacksonRestTemplate();
            String urlString = WODServiceUtils.getBaseUrl() + "service/training_plans/getTrainingPlans";
            ResponseEntity<WODTrainingPlanResponse> responseEntity;
            responseEntity = restTemplate.exchange(urlString, HttpMethod.GET, WODServiceUtils.getHttpEntity(pref), WODTrainingPlanResponse.class);
            // The body is read before the status, so a reply with an empty body still records its
            // status and returns null.
            response = responseEntity.getBody();
            httpStatus = responseEntity.getStatusCode();

        }
        catch (ResourceAccessException e) {
            httpStatus = HttpStatus.REQUEST_TIMEOUT;
        }
        catch (HttpClientErrorException e) {
            httpStatus = e.getStatusCode();
        }
        catch (Exception e) {
            e.printStackTrace();
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
        }
        return response;
    }
}
