/*
 * Signs a user in by POSTing a social login request to the social_login endpoint on a background
 * thread. When the reply header code equals "200", ignoring case, it stores the session token,
 * share image URL, QR image, name, id, email, image URL and the user's locations as JSON in the
 * preferences. FIRSTLAUNCH keeps its current value. Every exception, whether a network error, an
 * HTTP error or a missing field, yields null, and no HTTP status is tracked.
 */
package com.qualanor.android.activity.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.qualanor.android.model.Request.WODSocialLoginRequest;
import com.qualanor.android.model.Response.WODLoginResponse;
import com.qualanor.android.utils.WODServiceUtils;

import java.net.URI;

import org.springframework.http.HttpEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class WODSocialLoginTask extends AsyncTask<WODSocialLoginRequest, String , WODLoginResponse> {
    private SharedPreferences pref;

    protected WODSocialLoginTask(SharedPreferences pref) {
        this.pref = pref;
    }

    @Override
    protected WODLoginResponse doInBackground(WODSocialLoginRequest... socialloginrequest) {

        WODLoginResponse response = null;

        try {

            RestTemplate restTemplate = WODServiceUtils.getJacksonRestTemplate();
            String url = WODServiceUtils.getBaseUrl()+"service/user/social_login";
            // Only the headers of the preference-based entity are reused; socialloginrequest[0] is
            // the body.
            HttpEntity<WODSocialLoginRequest> entity=new HttpEntity<WODSocialLoginRequest>(socialloginrequest[0],WODServiceUtils.getHttpEntity(pref).getHeaders());
            // The URI constructor throws URISyntaxException for a malformed URL, which the catch
            // below turns into null.
            ResponseEntity<WODLoginResponse> responseObject = restTemplate.postForEntity(
                    new URI(url), entity, WODLoginResponse.class);
            response=responseObject.getBody();

            // The header code is compared case-insensitively. A null body or null code throws here
            // and null is returned.
            if (response.getHeader().getCode().equalsIgnoreCase("200"))
            {

                SharedPreferences.Editor edit = pref.edit();
                edit.putString("TOKEN", response.getData().getToken());
                edit.putString("WorkoutUrl", response.getData().getWorkout_share_image_url());
                edit.putString("QR_IMAGE", response.getData().getQr_image());

                // This writes back the value already stored, with an absent key becoming an
                // explicit true; for example, a stored false stays false and a missing key is
                // saved as true.
                if (pref.getBoolean("FIRSTLAUNCH", true)) {
                    edit.putBoolean("FIRSTLAUNCH", true);
                }
                else {
                    edit.putBoolean("FIRSTLAUNCH", false);
                }
                // A null first or last name is saved as the text "null".
                edit.putString("USERNAME", response.getData().getUser().getFirst_name() +" "+ response.getData().getUser().getLast_name());
                edit.putString("USERID", response.getData().getUser().getUser_id());
                edit.putString("EMAILID", response.getData().getUser().getEmail());
                edit.putString("IMAGE_URL", response.getData().getUser().getImage_url());
                // A fresh ObjectMapper turns the location data into a JSON string. If that fails,
                // the exception skips apply, so none of these edits is saved and null is returned.
                edit.putString("LOCATIONS", new ObjectMapper().writer().writeValueAsString(response.getData().getUser().getLocation()));
                edit.apply();

            }

        } catch (Exception e) {
            // A reply whose session could not be saved counts as no reply.
            response = null;
        }

        // The response is returned unchanged when the header code is not "200", so callers must
        // check that code themselves.
        return response;
    }

}
