package com.qualanor.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;

/**
 * One user's score on a leaderboard or in the feed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class WODLeaderboardUserDetails implements Serializable {

    /**
     * Server id of the user, as text.
     */
    private String user_id;
    /**
     * Display name of the user.
     */
    private String user_username;
    /**
     * URL of the user's picture.
     */
    private String user_image;
    /**
     * Comments on the score.
     */
    private String comments;
    /**
     * Stopwatch time, "MM.SS.FF".
     */
    private String workout_time;
    /**
     * "Time", "None" or the unit of a numeric score.
     */
    private String scoring_unit;
    /**
     * Score label.
     */
    private String scoring_type;
    /**
     * The score (a challenge's total).
     */
    private String score;
    /**
     * Today's score of a challenge.
     */
    private String today_score;
    /**
     * 1 if the score was shared on Facebook.
     */
    private int social_share_id;
    /**
     * 1 if the score is a favourite.
     */
    private Integer is_favorite;

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getUser_username() {
        return user_username;
    }

    public void setUser_username(String user_username) {
        this.user_username = user_username;
    }

    public String getUser_image() {
        return user_image;
    }

    public void setUser_image(String user_image) {
        this.user_image = user_image;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getWorkout_time() {
        return workout_time;
    }

    public void setWorkout_time(String workout_time) {
        this.workout_time = workout_time;
    }

    public String getScoring_unit() {
        return scoring_unit;
    }

    public void setScoring_unit(String scoring_unit) {
        this.scoring_unit = scoring_unit;
    }

    public String getScoring_type() {
        return scoring_type;
    }

    public void setScoring_type(String scoring_type) {
        this.scoring_type = scoring_type;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getToday_score() {
        return today_score;
    }

    public void setToday_score(String today_score) {
        this.today_score = today_score;
    }

    public int getSocial_share_id() {
        return social_share_id;
    }

    public void setSocial_share_id(int social_share_id) {
        this.social_share_id = social_share_id;
    }

    public Integer getIs_favorite() {
        return is_favorite;
    }

    public void setIs_favorite(Integer is_favorite) {
        this.is_favorite = is_favorite;
    }
}
