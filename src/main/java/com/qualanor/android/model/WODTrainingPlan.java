/*
 * Jackson binds the training plans reply's data here, skipping unknown keys; each plan carries its
 * own workout summaries as nested WODTrainingPlanDetails.
 */
package com.qualanor.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.List;

/**
 * Data of the training plans reply.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class WODTrainingPlan implements Serializable {

    /**
     * Plans the user owns.
     */
    private List<WODTrainingPlanDetails> purchased_plans;

    /**
     * Null when the reply lacks purchased_plans; an empty JSON array gives an empty list instead.
     */
    public List<WODTrainingPlanDetails> getPurchased_plans() {
        return purchased_plans;
    }

    public void setPurchased_plans(List<WODTrainingPlanDetails> purchased_plans) {
        this.purchased_plans = purchased_plans;
    }
}
