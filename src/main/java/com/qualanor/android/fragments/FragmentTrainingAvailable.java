/*
 * Shows the training plans a user can still get, from a list the caller supplies rather than one
 * fetched here. onAttach keeps the host activity. onCreateView reads an "available_plans" list
 * from the fragment arguments. It either binds that list to a vertical RecyclerView through
 * TrainingPlansAvailableAdapter or shows the no-workouts placeholder instead.
 */
package com.qualanor.android.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualanor.android.R;
import com.qualanor.android.adapter.TrainingPlansAvailableAdapter;
import com.qualanor.android.model.WODTrainingPlanDetails;

import java.util.ArrayList;

public class FragmentTrainingAvailable extends Fragment {

    private FragmentActivity myContext;
    LinearLayout noWorkoutsLayout;
    protected ArrayList<WODTrainingPlanDetails> available_plans;
    private static final String PREFS_FILE = "WODGlobalPrefs";
    SharedPreferences pref;
    private static final String TEXT_FRAGMENT = "TEXT_FRAGMENT";

    /**
     * Returns a fresh fragment whose arguments hold only the text under TEXT_FRAGMENT. Without
     * "available_plans" in that same Bundle, onCreateView gets null for the list and shows the
     * placeholder.
     */
    public FragmentTrainingAvailable newInstance(String text) {
        FragmentTrainingAvailable f = new FragmentTrainingAvailable();
        Bundle b = new Bundle();
        b.putString(TEXT_FRAGMENT, text);

        f.setArguments(b);

        return f;
    }

    public void onAttach(Context activity) {
        // The host must be a FragmentActivity or this cast throws. onCreateView reads this field,
        // and the framework attaches the fragment before it creates the view.
        myContext = (FragmentActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pref = myContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        View view = inflater.inflate(R.layout.fragment_training_plan_available, container, false);
        Typeface myTypefaceRegular = Typeface.createFromAsset(myContext.getResources().getAssets(), "RobotoCondensed-Regular.ttf");
        TextView noWorkoutPlaceholderTxt = (TextView) view.findViewById(R.id.noWorkoutLabel);
        noWorkoutPlaceholderTxt.setTypeface(myTypefaceRegular);
        noWorkoutsLayout = (LinearLayout) view.findViewById(R.id.noWorkoutsLayout);
        noWorkoutsLayout.setVisibility(View.GONE);
        RecyclerView recList = (RecyclerView) view.findViewById(R.id.cardList);
        recList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recList.setLayoutManager(llm);
        Bundle bundle = this.getArguments();
        available_plans = (ArrayList<WODTrainingPlanDetails>) bundle.getSerializable("available_plans");
        // A null list and an empty list both take the placeholder branch, so after this either the
        // placeholder or the list is visible, never both.
        if (available_plans != null && available_plans.size() > 0) {
            noWorkoutsLayout.setVisibility(View.GONE);
            recList.setVisibility(View.VISIBLE);
            recList.setAdapter(new TrainingPlansAvailableAdapter(available_plans, myContext));
        } else {
            noWorkoutsLayout.setVisibility(View.VISIBLE);
            recList.setVisibility(View.GONE);
        }
        // Makes the fragment's root fill its container in both directions, whatever size the
        // inflated layout declared.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
