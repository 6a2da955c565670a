/*
 * Logs the user in. When the reply carries data, it stores the session token, the image URLs, the
 * user's identity fields and the user's location list in the shared preferences. The "LOCATIONS"
 * string written here is the same JSON list that the add-location task reads and extends. No HTTP
 * status is kept, so a null result is the only failure signal.
 */
package com.qualanor.android.activity.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.qualanor.android.model.Request.WODLoginRequest;
import com.qualanor.android.model.Response.WODLoginResponse;
import com.qualanor.android.utils.WODServiceUtils;

import java.net.URI;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class WODAuthenticationTask extends AsyncTask<WODLoginRequest, String, WODLoginResponse> {

    /**
     * Supplies the request headers and receives the saved session values.
     */
    private SharedPreferences pref;

    protected WODAuthenticationTask(SharedPreferences pref) {
        this.pref = pref;
    }

    @Override
    protected WODLoginResponse doInBackground(WODLoginRequest... credentials) {
        // This task keeps no HTTP status. If anything throws before apply(), none of the edits are
        // saved and null is returned.
        WODLoginResponse response = null;
        try {

            final RestTemplate template = WODServiceUtils.getJacksonRestTemplate();
            String url = WODServiceUtils.getBaseUrl() + "service/user/login";

            // Only the first credentials element is used.
            WODLoginRequest loginRequest = credentials[0];
            HttpEntity<WODLoginRequest> entity = new HttpEntity<>(loginRequest, WODServiceUtils.getHttpEntity(pref).getHeaders());

            // The URI is built before the call, so a malformed base URL throws here and ends in
            // the catch.
            URI targetUrl = new URI(url);
            ResponseEntity<WODLoginResponse> responseObject = template.exchange(targetUrl, HttpMethod.POST, entity, WODLoginResponse.class);
            response = responseObject.getBody();
            if (response.getData() != null) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("TOKEN", response.getData().getToken());
                editor.putString("WorkoutUrl", response.getData().getWorkout_share_image_url());
                editor.putString("QR_IMAGE", response.getData().getQr_image());

                // The flag's current value is written back unchanged, and an absent flag is
                // written as true. After any login with data, the key therefore exists.
                if (pref.getBoolean("FIRSTLAUNCH", true)) {
                    editor.putBoolean("FIRSTLAUNCH", true);
                } else {
                    editor.putBoolean("FIRSTLAUNCH", false);
                }
                // The first and last names are joined with one space. A null part appears as the
                // text "null" because of string concatenation.
                editor.putString("USERNAME", response.getData().getUser().getFirst_name() + " " + response.getData().getUser().getLast_name());
                editor.putString("USERID", response.getData().getUser().getUser_id());
                editor.putString("EMAILID", response.getData().getUser().getEmail());
                editor.putString("IMAGE_URL", response.getData().getUser().getImage_url());
                // The list is stored as JSON text because preferences hold only primitives and
                // strings. An empty list is stored as "[]".
                editor.putString("LOCATIONS", new ObjectMapper().writer().writeValueAsString(response.getData().getUser().getLocation()));

                editor.apply();
            }
        } catch (Exception ex) {
            // A reply whose session could not be saved counts as no reply.
            response = null;
        }
        return response;
    }

}
