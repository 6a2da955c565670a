package com.qualanor.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;

/**
 * Data of the today's workouts reply: one workout group per category, keys "_1", "_2" and "_5".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class WODCategories implements Serializable {

    /**
     * Category 1: alias and workouts (today's workouts).
     */
    private WODWorkoutList _1;
    /**
     * Category 2: alias and workouts.
     */
    private WODWorkoutList _2;
    /**
     * Category 5: alias and workouts (challenges).
     */
    private WODWorkoutList _5;

    public WODWorkoutList get_1() {
        return _1;
    }

    public void set_1(WODWorkoutList _1) {
        this._1 = _1;
    }

    public WODWorkoutList get_2() {
        return _2;
    }

    public void set_2(WODWorkoutList _2) {
        this._2 = _2;
    }

    public WODWorkoutList get_5() {
        return _5;
    }

    public void set_5(WODWorkoutList _5) {
        this._5 = _5;
    }
}
