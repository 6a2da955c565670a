package com.qualanor.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.List;

/**
 * Data of the leaderboard replies.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class WODLeaderboard implements Serializable {

    /**
     * Leaderboards; with a workout query only the first is used.
     */
    private List<WODLeaderboardWorkouts> workouts;

    public List<WODLeaderboardWorkouts> getWorkouts() {
        return workouts;
    }

    public void setWorkouts(List<WODLeaderboardWorkouts> workouts) {
        this.workouts = workouts;
    }
}
