/*
 * Maps a reply that holds only a header object; extra properties are ignored on reading, and null
 * or empty values are skipped on writing.
 */
package com.qualanor.android.model.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.qualanor.android.model.WODHeader;

import java.io.Serializable;

/**
 * Business object for Response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class WODUpdateImageResponse implements Serializable {
    /**
     * Stays null when the reply carries no header.
     */
    private WODHeader header;

    public WODHeader getHeader() {
        return header;
    }

    public void setHeader(WODHeader header) {
        this.header = header;
    }

}
