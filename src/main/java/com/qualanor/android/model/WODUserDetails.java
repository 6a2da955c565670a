package com.qualanor.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.List;

/**
 * Profile of a user, as the server sends it under "user" and as the social login passes it to sign-up.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class WODUserDetails implements Serializable {

    /**
     * Facebook user id; filled locally, not by the server.
     */
    private String social_user_id;
    /**
     * First name.
     */
    private String first_name;
    /**
     * Last name.
     */
    private String last_name;
    /**
     * E-mail address, the login key.
     */
    private String email;
    /**
     * "M", "F" or blank (Facebook gives "male"/"female").
     */
    private String gender;
    /**
     * URL of the profile picture.
     */
    private String image_url;
    /**
     * Server id of the user, as text.
     */
    private String user_id;
    /**
     * Phone number.
     */
    private String phone_number;
    /**
     * The user's locations, first is the default; stored as JSON text in pref LOCATIONS.
     */
    private List<WODLocation> location;

    public String getSocial_user_id() {
        return social_user_id;
    }

    public void setSocial_user_id(String social_user_id) {
        this.social_user_id = social_user_id;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    public List<WODLocation> getLocation() {
        return location;
    }

    public void setLocation(List<WODLocation> location) {
        this.location = location;
    }
}
