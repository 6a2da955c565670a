/*
 * Collects one score submission into a Jackson-mapped bean. It holds ids for the workout,
 * location, WOD, social share and group, the score and comments as text, date and time strings,
 * and three boolean flags. Unknown incoming properties are ignored, and null or empty values are
 * left out when the bean is serialized.
 */
package com.qualanor.android.model.Request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class WODSubmitScoreRequest implements Serializable {

    /**
     * The ids are boxed Integers, so any the caller never sets stay null and, under NON_EMPTY
     * inclusion, are left out of the output instead of appearing as a number.
     */
    private Integer workout_id;
    /**
     * Stored as free text; this class neither parses nor checks the score, so its format is
     * whatever the caller supplies.
     */
    private String score;
    private Integer location_id;
    private Integer wod_id;
    /**
     * The date, and the time below, are plain strings with no format check here; callers must
     * build them in the form the receiving side expects.
     */
    private String workout_date;
    private String comments;
    private Integer social_share_id;
    private String workout_time;
    private Integer group_id;
    /**
     * Unlike the boxed fields, these primitive flags are never null; a new instance starts with
     * all three false until the matching setter is called.
     */
    private boolean isis_challenge;
    private boolean isis_favorite;
    private boolean isis_edit;

    public Integer getWorkout_id() {
        return workout_id;
    }

    public void setWorkout_id(Integer workout_id) {
        this.workout_id = workout_id;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public Integer getLocation_id() {
        return location_id;
    }

    public void setLocation_id(Integer location_id) {
        this.location_id = location_id;
    }

    public Integer getWod_id() {
        return wod_id;
    }

    public void setWod_id(Integer wod_id) {
        this.wod_id = wod_id;
    }

    public String getWorkout_date() {
        return workout_date;
    }

    public void setWorkout_date(String workout_date) {
        this.workout_date = workout_date;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public Integer getSocial_share_id() {
        return social_share_id;
    }

    public void setSocial_share_id(Integer social_share_id) {
        this.social_share_id = social_share_id;
    }

    public String getWorkout_time() {
        return workout_time;
    }

    public void setWorkout_time(String workout_time) {
        this.workout_time = workout_time;
    }

    public Integer getGroup_id() {
        return group_id;
    }

    public void setGroup_id(Integer group_id) {
        this.group_id = group_id;
    }

    public boolean isis_challenge() {
        return isis_challenge;
    }

    public void setIsis_challenge(boolean isis_challenge) {
        this.isis_challenge = isis_challenge;
    }

    public boolean isis_favorite() {
        return isis_favorite;
    }

    public void setIsis_favorite(boolean isis_favorite) {
        this.isis_favorite = isis_favorite;
    }

    public boolean isis_edit() {
        return isis_edit;
    }

    public void setIsis_edit(boolean isis_edit) {
        this.isis_edit = isis_edit;
    }
}
