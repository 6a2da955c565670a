package com.qualanor.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;

/**
 * The user object sent under "user" to register, social_register and add_location.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class WODRegistration implements Serializable {

    /**
     * First name.
     */
    private String first_name;
    /**
     * Last name.
     */
    private String last_name;
    /**
     * E-mail address.
     */
    private String email;
    /**
     * Password; e-mail sign-up only.
     */
    private String password;
    /**
     * Phone number; always sent empty, so left out.
     */
    private String phone_number;
    /**
     * Facebook user id; social sign-up only.
     */
    private String social_id;
    /**
     * Social network, "facebook"; social sign-up only.
     */
    private String type;
    /**
     * "register" or "social_register": also the last segment of the URL.
     */
    private String registrationType;
    /**
     * Profile picture URL; social sign-up only.
     */
    private String image_url;
    /**
     * "M", "F" or blank.
     */
    private String gender;
    /**
     * Id of this device.
     */
    private String device_id;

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

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    public String getSocial_id() {
        return social_id;
    }

    public void setSocial_id(String social_id) {
        this.social_id = social_id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRegistrationType() {
        return registrationType;
    }

    public void setRegistrationType(String registrationType) {
        this.registrationType = registrationType;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }
}
