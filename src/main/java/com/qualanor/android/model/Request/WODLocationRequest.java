/*
 * Holds one WODRegistration under the property name user, stored and returned unchanged; it has
 * the same shape as WODRegistrationRequest, and neither class carries any Jackson annotations.
 */
package com.qualanor.android.model.Request;

import com.qualanor.android.model.WODRegistration;

/**
 * Business object for Location Request.
 */

public class WODLocationRequest {

    private  WODRegistration user;

    public WODRegistration getUser() {
        return user;
    }

    public void setUser(WODRegistration regData) {
        this.user = regData;
    }
}
