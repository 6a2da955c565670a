/*
 * Wraps a single WODRegistration as the user property, with the same structure as
 * WODLocationRequest; setUser stores the reference that getUser later returns.
 */
package com.qualanor.android.model.Request;

import com.qualanor.android.model.WODRegistration;

/**
 * Business object for Registration Request.
 */

public class WODRegistrationRequest {

    private WODRegistration user;

    public WODRegistration getUser() {
        return user;
    }

    public void setUser(WODRegistration regData) {
        this.user = regData;
    }
}
