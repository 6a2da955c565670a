package com.qualanor.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;

/**
 * Header of every server reply: the result code, a message and, on paged lists, the total row count.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class WODHeader implements Serializable {

    /**
     * Result code as text; only "200" means success.
     */
    private String code;
    /**
     * Text shown to the user on some failures and on forgot-password success.
     */
    private String message;
    /**
     * Total rows of a paged list, an int sent as text.
     */
    private String count;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }
}
