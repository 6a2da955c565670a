package com.qualanor.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;

/**
 * Data of the login, register and get-user replies; also sent whole as the body of update_user_profile.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class WODUser implements Serializable {

    /**
     * Session token, sent back in the WTOKEN header.
     */
    private String token;
    /**
     * Image URL used when a workout is shared on Facebook.
     */
    private String workout_share_image_url;
    /**
     * URL of the user's QR image.
     */
    private String qr_image;
    /**
     * The user's profile.
     */
    private WODUserDetails user;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getWorkout_share_image_url() {
        return workout_share_image_url;
    }

    public void setWorkout_share_image_url(String workout_share_image_url) {
        this.workout_share_image_url = workout_share_image_url;
    }

    public String getQr_image() {
        return qr_image;
    }

    public void setQr_image(String qr_image) {
        this.qr_image = qr_image;
    }

    public WODUserDetails getUser() {
        return user;
    }

    public void setUser(WODUserDetails user) {
        this.user = user;
    }
}
