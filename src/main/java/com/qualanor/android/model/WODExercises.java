package com.qualanor.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.List;

/**
 * One row of a workout: an exercise or a section title (type "widget").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class WODExercises implements Serializable {

    /**
     * "exercise" or "widget".
     */
    private String type;
    /**
     * Position in the list, set by the app.
     */
    private int index;
    /**
     * Name of the exercise.
     */
    private String name;
    /**
     * Notes on the exercise.
     */
    private String notes;
    /**
     * Attributes shown as "value long_name".
     */
    private List<WODWorkoutAttributes> workout_attributes;
    /**
     * Names of the equipment used.
     */
    private List<String> equipment_name;
    /**
     * URL of the preview image.
     */
    private String preview_image_url;
    /**
     * URL of the full image.
     */
    private String image_url;
    /**
     * URL of the movement PDF.
     */
    private String movement_pdf;
    /**
     * YouTube URL of the exercise video.
     */
    private String video_url;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public List<WODWorkoutAttributes> getWorkout_attributes() {
        return workout_attributes;
    }

    public void setWorkout_attributes(List<WODWorkoutAttributes> workout_attributes) {
        this.workout_attributes = workout_attributes;
    }

    public List<String> getEquipment_name() {
        return equipment_name;
    }

    public void setEquipment_name(List<String> equipment_name) {
        this.equipment_name = equipment_name;
    }

    public String getPreview_image_url() {
        return preview_image_url;
    }

    public void setPreview_image_url(String preview_image_url) {
        this.preview_image_url = preview_image_url;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getMovement_pdf() {
        return movement_pdf;
    }

    public void setMovement_pdf(String movement_pdf) {
        this.movement_pdf = movement_pdf;
    }

    public String getVideo_url() {
        return video_url;
    }

    public void setVideo_url(String video_url) {
        this.video_url = video_url;
    }
}
