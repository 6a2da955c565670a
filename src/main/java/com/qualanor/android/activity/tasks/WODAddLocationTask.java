/*
 * Posts a new location for the signed-in user. When the server returns at least one location, the
 * first one is appended to the JSON list cached under "LOCATIONS" in the shared preferences. The
 * caller runs the task, then reads getHttpStatus() to tell success, a client error or a network
 * failure apart, because the returned body is null on most failures.
 */
package com.qualanor.android.activity.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.qualanor.android.model.Request.WODLocationRequest;
import com.qualanor.android.model.Response.WODLocationResponse;
import com.qualanor.android.model.WODLocation;
import com.qualanor.android.utils.WODServiceUtils;

import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

public class WODAddLocationTask extends AsyncTask<WODLocationRequest, String, WODLocationResponse> {

    /**
     * Supplies the request headers and holds the cached location list that is read and rewritten.
     */
    private SharedPreferences pref;
    /**
     * Null until doInBackground sets it, and it stays null for failures other than the two handled
     * exception types, such as a 5xx reply.
     */
    private HttpStatus httpStatus;

    protected WODAddLocationTask(SharedPreferences pref) {
        this.pref = pref;
    }

    @Override
    protected WODLocationResponse doInBackground(WODLocationRequest... locationDetails) {
        WODLocationResponse response = null;
        try {

            RestTemplate template = WODServiceUtils.getJacksonRestTemplate();
            String url = WODServiceUtils.getBaseUrl() + "service/user/add_location";

            // Only the first varargs element is sent, and any extra arguments are ignored.
            WODLocationRequest request = locationDetails[0];
            // The body is the caller's request, and the headers are copied from the entity that
            // the shared helper builds from the preferences.
            HttpEntity<WODLocationRequest> entity = new HttpEntity<>(request, WODServiceUtils.getHttpEntity(pref).getHeaders());
            ResponseEntity<WODLocationResponse> responseObject = template.exchange(url, HttpMethod.POST, entity, WODLocationResponse.class);
            response = responseObject.getBody();
            httpStatus = responseObject.getStatusCode();

            // The cache is touched only when the reply carries a non-empty location list.
            if(response.getData() != null && response.getData().getLocation() != null && response.getData().getLocation().size() > 0) {
                ObjectMapper objectMapper = new ObjectMapper();
                // Example: a cache holding two locations becomes a list of three after the add
                // below.
                List<WODLocation> locations = objectMapper.readValue(pref.getString("LOCATIONS", null), new TypeReference<List<WODLocation>>() {
                });
                // Only index 0 is appended, even when the reply holds several locations.
                locations.add(response.getData().getLocation().get(0));//ADD newLocation

                SharedPreferences.Editor editor = pref.edit();
                editor.putString("LOCATIONS", new ObjectMapper().writer().writeValueAsString(locations));
                // apply() saves in the background, but later reads through this preferences object
                // see the new value at once.
                editor.apply();
            }
        } catch (ResourceAccessException e) {
            httpStatus = HttpStatus.REQUEST_TIMEOUT;
        } catch (HttpClientErrorException ex) {
            httpStatus = ex.getStatusCode();
        } catch (Exception ex) {
            // If the failure happens after the body was read, for example while parsing the cache,
            // the non-null response is still returned with the status already set.
            ex.printStackTrace();
        }
        return response;
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }

}
