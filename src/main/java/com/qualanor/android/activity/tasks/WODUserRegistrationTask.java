/*
 * Registers a user by posting the registration request to a path chosen by its registration type,
 * then saves the returned session into pref. For any reply whose header code is not "400", it
 * writes the token, share image URL, display name, user id, email, image URL and JSON-encoded
 * locations in one editor batch. A "400" reply is still returned, so callers must check the header
 * themselves. Failures return null.
 */
package com.qualanor.android.activity.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.qualanor.android.model.Request.WODRegistrationRequest;
import com.qualanor.android.model.Response.WODLoginResponse;
import com.qualanor.android.utils.WODServiceUtils;

import java.net.URI;

import org.springframework.http.HttpEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class WODUserRegistrationTask extends AsyncTask<WODRegistrationRequest, String, WODLoginResponse> {
    private SharedPreferences pref;

    protected WODUserRegistrationTask(SharedPreferences pref) {
        this.pref = pref;
    }

    @Override
    protected WODLoginResponse doInBackground(WODRegistrationRequest... params) {
        WODLoginResponse response = null;
        try {
            WODRegistrationRequest request = params[0];
            RestTemplate restTemplate = WODServiceUtils.getJacksonRestTemplate();
            // For example, a registration type of "email" posts to the base URL followed by
            // service/user/email. A request with a null user throws here, and the task returns
            // null.
            String urlString = WODServiceUtils.getBaseUrl()
                    + "service/user/" + request.getUser().getRegistrationType();
            HttpEntity<WODRegistrationRequest> requestEntity = new HttpEntity<>(request, WODServiceUtils.getHttpEntity(pref).getHeaders());
            // postForEntity with a URI skips URI-template expansion, so the registration type is
            // used as written.
            ResponseEntity<WODLoginResponse> responseEntity = restTemplate.postForEntity(new URI(urlString), requestEntity, WODLoginResponse.class);
            response = responseEntity.getBody();
            if (!"400".equalsIgnoreCase(response.getHeader().getCode())) {
                SharedPreferences.Editor edit = pref.edit();
                edit.putString("TOKEN", response.getData().getToken());
                edit.putString("WorkoutUrl", response.getData().getWorkout_share_image_url());
                if (pref.getBoolean("FIRSTLAUNCH", true))
                    edit.putBoolean("FIRSTLAUNCH", true);
                else
                    edit.putBoolean("FIRSTLAUNCH", false);
                edit.putString("USERNAME", response.getData().getUser().getFirst_name() + " " + response.getData().getUser().getLast_name());
                edit.putString("USERID", response.getData().getUser().getUser_id());
                edit.putString("EMAILID", response.getData().getUser().getEmail());
                edit.putString("IMAGE_URL", response.getData().getUser().getImage_url());
                // A new Jackson mapper stores the locations as a JSON string, so readers must
                // parse it back into a matching type.
                edit.putString("LOCATIONS", new ObjectMapper().writer().writeValueAsString(response.getData().getUser().getLocation()));
                // If anything above throws, nothing is saved and null is returned.
                edit.apply();
            }
        }
        catch (Exception e) {
            // No HTTP status is recorded. A reply whose session could not be saved counts as no reply.
            e.printStackTrace();
            response = null;
        }
        return response;
    }
}
