/*
 * Deletes the user's profile image on the server with an HTTP DELETE on a background thread. It
 * returns true only when the HTTP status is 200 OK and the code in the reply's own header is the
 * string "200". The HTTP status is kept for getHttpStatus so callers can tell why a false result
 * came back.
 */
package com.qualanor.android.activity.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.qualanor.android.model.Response.WODRemoveUserImageResponse;
import com.qualanor.android.utils.WODServiceUtils;

import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

/**
 * Removing user image
 */
public class WODRemoveUserImage extends AsyncTask<String, String , Boolean>

{
	private SharedPreferences pref;
    private HttpStatus httpStatus;
    protected WODRemoveUserImage(SharedPreferences pref) {

        this.pref = pref;

    }
	@Override
	protected Boolean doInBackground(String... params) {

		boolean removed = false;

		try {

			final String url = WODServiceUtils.getBaseUrl()+"service/user/remove_userimage";

			RestTemplate restTemplate = WODServiceUtils.getJacksonRestTemplate();

			ResponseEntity<WODRemoveUserImageResponse> result = restTemplate.exchange(url, HttpMethod.DELETE,WODServiceUtils.getHttpEntity(pref), WODRemoveUserImageResponse.class);

            // The status is recorded before the body is inspected. A 200 reply with a null body or
            // header therefore still reports OK but ends in the generic catch with false.
            httpStatus = result.getStatusCode();

            // Both checks must pass: HTTP 200 with a header code of "500" gives false. Writing
            // "200".equals keeps a null code from throwing.
            if((result.getStatusCode() == HttpStatus.OK) && "200".equals(result.getBody().getHeader().getCode())){
                removed = true;
            }else {
                removed = false;
            }

        } catch (ResourceAccessException e) {

            // A connection or I/O failure is reported as 408 and counts as not removed.
            httpStatus = HttpStatus.REQUEST_TIMEOUT;
            removed = false;

        } catch (HttpClientErrorException e) {

            // A 4xx reply keeps its status and gives false.
            httpStatus = e.getStatusCode();
            removed = false;

        } catch(Exception e) {

            e.printStackTrace();
            removed = false;
        }

		// This is true only on the single success path above.
		return removed;

	}
    public HttpStatus getHttpStatus() {
        return httpStatus;
    }

}
