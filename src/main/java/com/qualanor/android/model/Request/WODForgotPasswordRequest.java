/*
 * Request body that carries only the account e-mail; Jackson leaves a null or empty e-mail out of
 * the JSON and ignores unknown keys.
 */
package com.qualanor.android.model.Request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;

/**
 * Body of service/user/forgot_password.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class WODForgotPasswordRequest implements Serializable {

    /**
     * E-mail address of the account.
     */
    private String email;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
