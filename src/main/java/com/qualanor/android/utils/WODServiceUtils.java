package com.qualanor.android.utils;

import android.content.SharedPreferences;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.qualanor.android.R;
import com.qualanor.android.WODApplication;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * Shared pieces of every backend call: the base URL, a JSON RestTemplate and the request headers.
 */
public class WODServiceUtils {

    private WODServiceUtils() {
    }

    /**
     * The backend root from resources. It ends with "/" and the callers append "service/...".
     */
    public static String getBaseUrl() {
        return WODApplication.getContext().getString(R.string.base_url);
    }

    /**
     * A RestTemplate that writes request objects as JSON and reads replies into the Response
     * classes, skipping any field they do not declare.
     */
    public static RestTemplate getJacksonRestTemplate() {
        MappingJackson2HttpMessageConverter jackson = new MappingJackson2HttpMessageConverter();
        jackson.getObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        List<HttpMessageConverter<?>> converters = new ArrayList<>();
        converters.add(new StringHttpMessageConverter());
        converters.add(jackson);

        // Output streaming is off so that a 401 on a POST comes back as HttpClientErrorException
        // (which the callers check) rather than HttpURLConnection's HttpRetryException.
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setOutputStreaming(false);
        factory.setConnectTimeout(30000);
        factory.setReadTimeout(30000);

        RestTemplate template = new RestTemplate(converters);
        template.setRequestFactory(factory);
        return template;
    }

    /**
     * An entity without a body carrying the JSON content type, the session token (WTOKEN, empty
     * if none is stored) and the location code (WLOCATION). GET and DELETE calls send it as is;
     * POST calls reuse its headers around their own body.
     */
    public static HttpEntity<?> getHttpEntity(SharedPreferences pref) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("WTOKEN", pref.getString("TOKEN", ""));
        headers.set("WLOCATION", WODApplication.getContext().getString(R.string.locationCode));
        return new HttpEntity<>(headers);
    }
}
