/*
 * Sends the edited user profile to the server. It returns the decoded body and keeps the HTTP
 * status, which the caller reads through getHttpStatus() after the task ends.
 */
package com.qualanor.android.activity.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.qualanor.android.model.Response.WODAddMyAccountResponse;
import com.qualanor.android.model.WODUser;
import com.qualanor.android.utils.WODServiceUtils;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

public class WODAddMyAccountTask extends AsyncTask<WODUser, String, WODAddMyAccountResponse> {

    private SharedPreferences pref;
    /**
     * Null until doInBackground runs. It stays null for failures the two specific catches do not
     * cover, such as a 5xx reply or a decoding error.
     */
    private HttpStatus httpStatus;

    protected WODAddMyAccountTask(SharedPreferences pref) {
        this.pref = pref;
    }

    @Override
    protected WODAddMyAccountResponse doInBackground(WODUser... users) {
        WODAddMyAccountResponse response = null;
        try {

            RestTemplate template = WODServiceUtils.getJacksonRestTemplate();
            String url = WODServiceUtils.getBaseUrl() + "service/user/update_user_profile";

            // Only users[0] is sent.
            WODUser request = users[0];
            HttpEntity<WODUser> entity = new HttpEntity<>(request, WODServiceUtils.getHttpEntity(pref).getHeaders());
            ResponseEntity<WODAddMyAccountResponse> responseObject = template.exchange(url, HttpMethod.POST, entity, WODAddMyAccountResponse.class);
            response = responseObject.getBody();
            httpStatus = responseObject.getStatusCode();
        } catch (ResourceAccessException e) {
            // Network-level failures (ResourceAccessException) are reported as REQUEST_TIMEOUT
            // instead of a server status.
            httpStatus = HttpStatus.REQUEST_TIMEOUT;
        } catch (HttpClientErrorException ex) {
            httpStatus = ex.getStatusCode();
        } catch (Exception ex) {
            // The response stays null here, and the printed stack trace is the only record of the
            // error.
            ex.printStackTrace();
        }
        return response;
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }

}
