/*
 * Data part of the workouts-by-date reply, filled by Jackson, which skips unknown keys.
 */
package com.qualanor.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.List;

/**
 * Data of the workouts-by-date reply.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class WODCalendarWorkout implements Serializable {

    /**
     * Workouts scheduled on the date.
     */
    private List<WODWorkouts> workout_list;

    public List<WODWorkouts> getWorkout_list() {
        return workout_list;
    }

    /**
     * Stays null when the reply has no workout_list key.
     */
    public void setWorkout_list(List<WODWorkouts> workout_list) {
        this.workout_list = workout_list;
    }
}
