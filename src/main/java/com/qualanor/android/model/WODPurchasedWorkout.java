package com.qualanor.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.List;

/**
 * Data of the purchased plan reply: the plan's workout groups.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class WODPurchasedWorkout implements Serializable {

    /**
     * The plan's workout groups, in order.
     */
    private List<WODWorkoutList> workout_list;

    public List<WODWorkoutList> getWorkout_list() {
        return workout_list;
    }

    public void setWorkout_list(List<WODWorkoutList> workout_list) {
        this.workout_list = workout_list;
    }
}
