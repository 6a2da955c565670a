/*
 * Carries a boxed workout_id and a string id as a Jackson-mapped bean. Unknown properties are
 * ignored when reading, and the NON_EMPTY setting drops null or empty values when writing.
 */
package com.qualanor.android.model.Request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class WODPlanCompleteRequest implements Serializable {

    /**
     * Boxed so that an id left unset stays null and is omitted from the output rather than sent as
     * a number.
     */
    private Integer workout_id;
    private String id;

    public Integer getWorkout_id() {
        return workout_id;
    }

    public void setWorkout_id(Integer workout_id) {
        this.workout_id = workout_id;
    }




    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
