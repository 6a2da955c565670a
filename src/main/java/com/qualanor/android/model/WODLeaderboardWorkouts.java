package com.qualanor.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.List;

/**
 * One leaderboard: a workout at a location, with its users' scores.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class WODLeaderboardWorkouts implements Serializable {

    /**
     * Server id of the workout.
     */
    private int workout_id;
    /**
     * Server id of the location.
     */
    private int location_id;
    /**
     * Whether the workout is a challenge.
     */
    private boolean is_challenge;
    /**
     * Name of the workout.
     */
    private String workout_name;
    /**
     * Name of the group; shown instead of the location when set.
     */
    private String group_name;
    /**
     * Name of the location.
     */
    private String location_name;
    /**
     * One page of ranked scores.
     */
    private List<WODLeaderboardUserDetails> users;
    /**
     * The workout itself.
     */
    private WODWorkouts workout;

    public int getWorkout_id() {
        return workout_id;
    }

    public void setWorkout_id(int workout_id) {
        this.workout_id = workout_id;
    }

    public int getLocation_id() {
        return location_id;
    }

    public void setLocation_id(int location_id) {
        this.location_id = location_id;
    }

    /**
     * Written is_challenge() as the callers use it; the annotation keeps the JSON key "is_challenge" (bean rules alone would
     * give "_challenge").
     */
    @JsonProperty("is_challenge")
    public boolean is_challenge() {
        return is_challenge;
    }

    public void setIs_challenge(boolean is_challenge) {
        this.is_challenge = is_challenge;
    }

    public String getWorkout_name() {
        return workout_name;
    }

    public void setWorkout_name(String workout_name) {
        this.workout_name = workout_name;
    }

    public String getGroup_name() {
        return group_name;
    }

    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }

    public String getLocation_name() {
        return location_name;
    }

    public void setLocation_name(String location_name) {
        this.location_name = location_name;
    }

    public List<WODLeaderboardUserDetails> getUsers() {
        return users;
    }

    public void setUsers(List<WODLeaderboardUserDetails> users) {
        this.users = users;
    }

    public WODWorkouts getWorkout() {
        return workout;
    }

    public void setWorkout(WODWorkouts workout) {
        this.workout = workout;
    }
}
