/*
 * Jackson binds the add_location reply's data into this holder, skipping unknown keys, and leaves
 * a null or empty list out when writing it back.
 */
package com.qualanor.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.List;

/**
 * Data of the add_location reply.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class WODLocationDetails implements Serializable {

    /**
     * The added location first.
     */
    private List<WODLocation> location;

    /**
     * Null if the reply has no location key, so check for null and empty before reading the first
     * element.
     */
    public List<WODLocation> getLocation() {
        return location;
    }

    public void setLocation(List<WODLocation> location) {
        this.location = location;
    }
}
