package com.qualanor.android.model.Request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;

/**
 * Body of service/user/login. Null or empty fields are left out of the JSON that is sent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class WODLoginRequest implements Serializable {

    /**
     * E-mail address.
     */
    private String email;
    /**
     * Password; not sent on fingerprint login.
     */
    private String password;
    /**
     * True on fingerprint login, which sends no password.
     */
    private boolean authenticate;
    /**
     * Whether fingerprint login is enabled for this device.
     */
    private boolean is_touch_id_enabled;
    /**
     * Id of this device.
     */
    private String device_id;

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

    public boolean isAuthenticate() {
        return authenticate;
    }

    public void setAuthenticate(boolean authenticate) {
        this.authenticate = authenticate;
    }

    /**
     * The JSON key for this flag comes from the accessor name: isis_... gives "is_touch_id_enabled".
     */
    public boolean isis_touch_id_enabled() {
        return is_touch_id_enabled;
    }

    public void setIs_touch_id_enabled(boolean is_touch_id_enabled) {
        this.is_touch_id_enabled = is_touch_id_enabled;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }
}
