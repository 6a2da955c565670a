/*
 * Lists the workouts of one training plan. onCreateView takes a WODTrainingPlanDetails stored
 * under "workout" in the fragment arguments and binds it to a vertical RecyclerView through
 * TrainingPlanWorkoutAdapter.
 */
package com.qualanor.android.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualanor.android.R;
import com.qualanor.android.adapter.TrainingPlanWorkoutAdapter;
import com.qualanor.android.model.WODTrainingPlanDetails;

public class FragmentTrainingPlanWorkouts extends Fragment {

    private static final String TEXT_FRAGMENT = "TEXT_FRAGMENT";


    public FragmentTrainingPlanWorkouts newInstance(String text) {
        FragmentTrainingPlanWorkouts f = new FragmentTrainingPlanWorkouts();
        Bundle b = new Bundle();
        b.putString(TEXT_FRAGMENT, text);

        f.setArguments(b);

        return f;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_training_plan_workouts, container, false);
        Bundle bundle = this.getArguments();
        // The whole plan object goes to the adapter. There is no null or empty branch here, so the
        // adapter alone decides what an absent or empty plan shows.
        WODTrainingPlanDetails trainingPlan = (WODTrainingPlanDetails) bundle.getSerializable("workout");
        RecyclerView recList = (RecyclerView) view.findViewById(R.id.cardList);
        // Declares that item changes do not resize the RecyclerView itself, so it can skip
        // re-measuring when the adapter updates.
        recList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recList.setLayoutManager(llm);
        recList.setAdapter(new TrainingPlanWorkoutAdapter(trainingPlan, getActivity()));
        return view;
    }
}
