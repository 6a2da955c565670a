/*
 * Compresses a local image, uploads it as a multipart form part to the user-image endpoint, and
 * reports success as a boolean. The upload succeeds only when the HTTP status is 200 and the
 * body's header code is "200". Unlike the other tasks, it builds its own RestTemplate with form
 * and JSON converters and sets the token and location headers directly instead of using the shared
 * entity helper. The compressed copy is removed in the finally block on every path.
 */
package com.qualanor.android.activity.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.qualanor.android.R;
import com.qualanor.android.WODApplication;
import com.qualanor.android.model.Response.WODUpdateImageResponse;
import com.qualanor.android.utils.Utils;
import com.qualanor.android.utils.WODServiceUtils;

import java.io.File;
import java.nio.charset.Charset;

import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

public class WODImageUploaderTask extends AsyncTask<String, String, Boolean>{

	/**
	 * Source of the session token sent in the WTOKEN header.
	 */
	private SharedPreferences pref;
    @SuppressLint("StaticFieldLeak")
    private Context context;
    /**
     * Null until a reply or a handled network error sets it, and it stays null when compression or
     * other generic failures occur.
     */
    private HttpStatus httpStatus;

	protected WODImageUploaderTask(SharedPreferences pref, Context context) {
		this.pref = pref;
        this.context = context;
	}
	
	@Override
	protected Boolean doInBackground(String... imagePaths) {
        String imagePath = imagePaths[0];
        // Declared outside the try so the finally block can still reach it after a failure.
        File file = null;
	    try {
            // The upload sends this compressed copy, not the file at imagePath.
            file = Utils.getCompressedImageFromPath(imagePath, context);
            FormHttpMessageConverter converter = new FormHttpMessageConverter();
			converter.setCharset(Charset.forName("UTF8"));
			RestTemplate template = new RestTemplate();
			// The form converter writes the multipart request body, and the Jackson converter
			// decodes the JSON reply into WODUpdateImageResponse.
			template.getMessageConverters().add(converter);
			template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			template.setRequestFactory(new SimpleClientHttpRequestFactory());

			String serviceUrl = WODServiceUtils.getBaseUrl() + "service/user/update_userimage";
			
			MultiValueMap<String, Object> postParameters = new LinkedMultiValueMap<>();
			// FileSystemResource streams the file's contents into the part named "filedata".
			postParameters.add("filedata", new FileSystemResource(file));
			
			HttpHeaders header  = new HttpHeaders();
			header.setContentType(MediaType.MULTIPART_FORM_DATA);
            // The token saved at login is sent here, or an empty string if none is stored.
            header.set("WTOKEN", pref.getString("TOKEN", ""));
            // The location code is read from an app string resource through the application
            // context.
            header.set("WLOCATION", WODApplication.getContext().getString(R.string.locationCode));
			HttpEntity<MultiValueMap<String, Object>> entity = new HttpEntity<>(postParameters, header);
			
            ResponseEntity<WODUpdateImageResponse> responseObject = template.exchange(serviceUrl, HttpMethod.POST, entity, WODUpdateImageResponse.class);
            httpStatus = responseObject.getStatusCode();
            // Both checks must pass, so a 200 status with any other body code returns false. A
            // null body or header throws, lands in the generic catch, and also yields false.
            if(responseObject.getStatusCode() == HttpStatus.OK && "200".equals(responseObject.getBody().getHeader().getCode())) {
                return true;
            } else {
                return false;
            }
            
		} catch (ResourceAccessException ex) {
            // Network-level failures are mapped to REQUEST_TIMEOUT so the caller can tell them
            // from a server rejection.
            httpStatus = HttpStatus.REQUEST_TIMEOUT;
            return false;
        } catch (HttpClientErrorException ex) {
            // 4xx replies arrive as this exception, and their status is kept for the caller.
            httpStatus = ex.getStatusCode();
            return false;
        } catch (Exception e) {
	    	e.printStackTrace();
	    	// Covers compression errors, 5xx replies and decoding errors.
	    	return false;
	    } finally {
            // The compressed copy is temporary and is removed whatever the outcome
            if (file != null && file.exists()) {
                // The boolean result of delete() is ignored, so a failed delete does not change
                // the task's result.
                file.delete();
            }
        }
	}

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }
}
