/*
 * Request body listing purchased plans by store product id; Jackson ignores unknown keys and omits
 * null or empty fields.
 */
package com.qualanor.android.model.Request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Body of service/training_plans/insertPurchasedTraining.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class WODPlanRestoreRequest implements Serializable {

    /**
     * Store product ids of the purchased plans.
     */
    private ArrayList<String> id;

    public ArrayList<String> getId() {
        return id;
    }

    /**
     * A null or empty list leaves "id" out of the JSON body altogether.
     */
    public void setId(ArrayList<String> id) {
        this.id = id;
    }
}
