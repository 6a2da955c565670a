/*
 * Maps a reply holding a WODHeader and a WODLocationDetails payload. Jackson sets both through the
 * setters, ignores properties it does not recognise, and omits null or empty values when
 * serializing.
 */
package com.qualanor.android.model.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.qualanor.android.model.WODHeader;
import com.qualanor.android.model.WODLocationDetails;

import java.io.Serializable;

/**
 * Business object for Response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class WODLocationResponse implements Serializable {
    private WODHeader header;

    /**
     * Stays null if the JSON has no data member, so callers should check it before reading
     * location details.
     */
    private WODLocationDetails data;


    public WODHeader getHeader() {
        return header;
    }

    public void setHeader(WODHeader header) {
        this.header = header;
    }

    public WODLocationDetails getData() {
        return data;
    }

    public void setData(WODLocationDetails data) {
        this.data = data;
    }
}
