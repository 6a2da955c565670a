package com.qualanor.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.List;

/**
 * Data of the today's workout counts reply.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class WODWorkoutCounts implements Serializable {

    /**
     * One entry per location; the first is the one the home screen shows.
     */
    private List<WODTodaysWorkoutCounts> results;

    public List<WODTodaysWorkoutCounts> getResults() {
        return results;
    }

    public void setResults(List<WODTodaysWorkoutCounts> results) {
        this.results = results;
    }
}
