package com.qualanor.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.List;

/**
 * One training plan. Its workouts are summaries with the same name, description and image_url keys.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class WODTrainingPlanDetails implements Serializable {

    /**
     * Server id of the plan, as text.
     */
    private String id;
    /**
     * Name of the plan, or of a workout in the summary list.
     */
    private String name;
    /**
     * Price as shown.
     */
    private String price;
    /**
     * Description.
     */
    private String description;
    /**
     * Group names; shown instead of the location when set.
     */
    private String groups;
    /**
     * Location name.
     */
    private String location;
    /**
     * URL of the image.
     */
    private String image_url;
    /**
     * YouTube URL of the plan video.
     */
    private String video_url;
    /**
     * Summary of the plan's workouts: name, description, image_url.
     */
    private List<WODTrainingPlanDetails> workouts;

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

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getGroups() {
        return groups;
    }

    public void setGroups(String groups) {
        this.groups = groups;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getVideo_url() {
        return video_url;
    }

    public void setVideo_url(String video_url) {
        this.video_url = video_url;
    }

    public List<WODTrainingPlanDetails> getWorkouts() {
        return workouts;
    }

    public void setWorkouts(List<WODTrainingPlanDetails> workouts) {
        this.workouts = workouts;
    }
}
