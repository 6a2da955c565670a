package com.qualanor.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;

/**
 * Number of today's workouts at one location.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class WODTodaysWorkoutCounts implements Serializable {

    /**
     * Server id of the location, as text.
     */
    private String location_id;
    /**
     * Name of the location.
     */
    private String location_name;
    /**
     * Number of workouts today.
     */
    private String workout_count;

    public String getLocation_id() {
        return location_id;
    }

    public void setLocation_id(String location_id) {
        this.location_id = location_id;
    }

    public String getLocation_name() {
        return location_name;
    }

    public void setLocation_name(String location_name) {
        this.location_name = location_name;
    }

    public String getWorkout_count() {
        return workout_count;
    }

    public void setWorkout_count(String workout_count) {
        this.workout_count = workout_count;
    }
}
