/*
 * Sends a change-password request with the stored session headers and returns the server's generic
 * post response. The status goes in a field for the caller to inspect: REQUEST_TIMEOUT for network
 * failures, the server's code for 4xx replies, and unset for anything else.
 */
package com.qualanor.android.activity.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.qualanor.android.model.Request.WODChangePasswordRequest;
import com.qualanor.android.model.Response.WODPostResponse;
import com.qualanor.android.utils.WODServiceUtils;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

public class WODChangePasswordTask extends AsyncTask<WODChangePasswordRequest, String, WODPostResponse> {

    private SharedPreferences pref;
    /**
     * Stays null when the failure is neither a network error nor a 4xx reply.
     */
    private HttpStatus httpStatus;

    protected WODChangePasswordTask(SharedPreferences pref) {
        this.pref = pref;
    }

    @Override
    protected WODPostResponse doInBackground(WODChangePasswordRequest... requests) {
        WODPostResponse response = null;
        try {

            RestTemplate template = WODServiceUtils.getJacksonRestTemplate();
            String url = WODServiceUtils.getBaseUrl() + "service/user/changepass";

            // Only requests[0] is sent.
            WODChangePasswordRequest request = requests[0];
            // The headers are taken from the helper's preference-based entity, and the body is
            // replaced by the change-password request.
            HttpEntity<WODChangePasswordRequest> entity = new HttpEntity<>(request, WODServiceUtils.getHttpEntity(pref).getHeaders());
            ResponseEntity<WODPostResponse> responseObject = template.exchange(url, HttpMethod.POST, entity, WODPostResponse.class);
            response = responseObject.getBody();
            httpStatus = responseObject.getStatusCode();
        } catch (ResourceAccessException e) {
            // Any I/O failure, such as an unreachable host or a timeout, maps to this single
            // status.
            httpStatus = HttpStatus.REQUEST_TIMEOUT;
        } catch (HttpClientErrorException ex) {
            httpStatus = ex.getStatusCode();
        } catch (Exception ex) {
            // Covers 5xx replies and decoding errors, and the returned response stays null.
            ex.printStackTrace();
        }
        return response;
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }

}
