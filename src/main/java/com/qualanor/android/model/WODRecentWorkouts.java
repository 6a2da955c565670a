package com.qualanor.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.List;

/**
 * Data of the recent and favorite workouts replies.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class WODRecentWorkouts implements Serializable {

    /**
     * One page of the user's scored workouts.
     */
    private List<WODWorkouts> result;

    public List<WODWorkouts> getResult() {
        return result;
    }

    public void setResult(List<WODWorkouts> result) {
        this.result = result;
    }
}
