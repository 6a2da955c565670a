package com.qualanor.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.List;

/**
 * One workout with the current user's result for it. Passed between screens as a Serializable extra.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class WODWorkouts implements Serializable {

    /**
     * Server id of the workout, digits as text.
     */
    private String id;
    /**
     * Name of the workout.
     */
    private String name;
    /**
     * Description of the workout.
     */
    private String description;
    /**
     * 1 once the current user has completed it; may be null in plan groups.
     */
    private Integer status;
    /**
     * 1 if the user's score is a favourite; may be null.
     */
    private Integer is_favorite;
    /**
     * Whether the stopwatch is shown.
     */
    private boolean timer;
    /**
     * Whether the workout is a challenge.
     */
    private boolean is_challenge;
    /**
     * Whether the workout is scheduled for today.
     */
    private boolean is_todays_workout;
    /**
     * YouTube URL of the workout video.
     */
    private String workout_video_url;
    /**
     * The exercises, in order.
     */
    private List<WODExercises> exercises;
    /**
     * Score label, e.g. "For Time"; "No Leaderboard" hides submitting.
     */
    private String scoring_type;
    /**
     * "Time", "None" or the unit of a numeric score.
     */
    private String scoring_unit;
    /**
     * Countdown length in seconds, as text.
     */
    private String start_workout_time;
    /**
     * Stopwatch time of the user's score, "MM.SS.FF".
     */
    private String workout_time;
    /**
     * The user's score.
     */
    private String score;
    /**
     * The user's comments on the score.
     */
    private String comments;
    /**
     * Server id of the workout's location, digits as text.
     */
    private String loc_id;
    /**
     * Server id of the workout's group, digits as text; may be null.
     */
    private String group_id;
    /**
     * Link shared on Facebook.
     */
    private String workout_url;
    /**
     * URL of the workout PDF.
     */
    private String workout_pdf;
    /**
     * URL of the workout image.
     */
    private String workout_image_url;
    /**
     * Name of the workout's group.
     */
    private String group_name;
    /**
     * Name of the workout's location.
     */
    private String location_name;
    /**
     * Date of the user's score, UTC text as submitted.
     */
    private String workout_date;
    /**
     * First day of the schedule.
     */
    private String starting_date;
    /**
     * Last day of the schedule.
     */
    private String ending_date;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getIs_favorite() {
        return is_favorite;
    }

    public void setIs_favorite(Integer is_favorite) {
        this.is_favorite = is_favorite;
    }

    public boolean isTimer() {
        return timer;
    }

    public void setTimer(boolean timer) {
        this.timer = timer;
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

    /**
     * Written is_todays_workout() as the callers use it; the annotation keeps the JSON key "is_todays_workout" (bean rules alone would
     * give "_todays_workout").
     */
    @JsonProperty("is_todays_workout")
    public boolean is_todays_workout() {
        return is_todays_workout;
    }

    public void setIs_todays_workout(boolean is_todays_workout) {
        this.is_todays_workout = is_todays_workout;
    }

    public String getWorkout_video_url() {
        return workout_video_url;
    }

    public void setWorkout_video_url(String workout_video_url) {
        this.workout_video_url = workout_video_url;
    }

    public List<WODExercises> getExercises() {
        return exercises;
    }

    public void setExercises(List<WODExercises> exercises) {
        this.exercises = exercises;
    }

    public String getScoring_type() {
        return scoring_type;
    }

    public void setScoring_type(String scoring_type) {
        this.scoring_type = scoring_type;
    }

    public String getScoring_unit() {
        return scoring_unit;
    }

    public void setScoring_unit(String scoring_unit) {
        this.scoring_unit = scoring_unit;
    }

    public String getStart_workout_time() {
        return start_workout_time;
    }

    public void setStart_workout_time(String start_workout_time) {
        this.start_workout_time = start_workout_time;
    }

    public String getWorkout_time() {
        return workout_time;
    }

    public void setWorkout_time(String workout_time) {
        this.workout_time = workout_time;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getLoc_id() {
        return loc_id;
    }

    public void setLoc_id(String loc_id) {
        this.loc_id = loc_id;
    }

    public String getGroup_id() {
        return group_id;
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }

    public String getWorkout_url() {
        return workout_url;
    }

    public void setWorkout_url(String workout_url) {
        this.workout_url = workout_url;
    }

    public String getWorkout_pdf() {
        return workout_pdf;
    }

    public void setWorkout_pdf(String workout_pdf) {
        this.workout_pdf = workout_pdf;
    }

    public String getWorkout_image_url() {
        return workout_image_url;
    }

    public void setWorkout_image_url(String workout_image_url) {
        this.workout_image_url = workout_image_url;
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

    public String getWorkout_date() {
        return workout_date;
    }

    public void setWorkout_date(String workout_date) {
        this.workout_date = workout_date;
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
}
