package com.qualanor.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.List;

/**
 * A named group of workouts: a training plan group, or a category of today's workouts (alias).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class WODWorkoutList implements Serializable {

    /**
     * Name of the group.
     */
    private String workout_name;
    /**
     * Description of the group.
     */
    private String description;
    /**
     * The workouts of the group.
     */
    private List<WODWorkouts> workouts;
    /**
     * Group name shown on the card.
     */
    private String group_name;
    /**
     * First day of the group.
     */
    private String starting_date;
    /**
     * Last day of the group.
     */
    private String ending_date;
    /**
     * Title of a today's workouts category.
     */
    private String alias;

    public String getWorkout_name() {
        return workout_name;
    }

    public void setWorkout_name(String workout_name) {
        this.workout_name = workout_name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<WODWorkouts> getWorkouts() {
        return workouts;
    }

    public void setWorkouts(List<WODWorkouts> workouts) {
        this.workouts = workouts;
    }

    public String getGroup_name() {
        return group_name;
    }

    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }

    public String getStarting_date() {
        return starting_date;
    }

    public void setStarting_date(String starting_date) {
        this.starting_date = starting_date;
    }

    public String getEnding_date() {
        return ending_date;
    }

    public void setEnding_date(String ending_date) {
        this.ending_date = ending_date;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
