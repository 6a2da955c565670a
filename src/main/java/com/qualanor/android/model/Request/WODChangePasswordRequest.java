/*
 * Request body for a password change; Jackson ignores unknown keys when reading and leaves null or
 * empty fields out when writing.
 */
package com.qualanor.android.model.Request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;

/**
 * Body of service/user/changepass.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class WODChangePasswordRequest implements Serializable {

    /**
     * Current password.
     */
    private String old_password;
    /**
     * New password.
     */
    private String password;

    public String getOld_password() {
        return old_password;
    }

    /**
     * A null or empty value here drops "old_password" from the JSON, so the body carries only
     * "password".
     */
    public void setOld_password(String old_password) {
        this.old_password = old_password;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
