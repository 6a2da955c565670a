/*
 * Lists the plans the user has bought and can open one that was picked elsewhere. onCreateView
 * reads "purchased_plans" from the arguments and binds them through TrainingPlansPurchasedAdapter,
 * or shows the placeholder when the list is null or empty. When the shared preferences hold a
 * non-empty "SelectedPlanID", two delayed tasks run in turn: the first scrolls to that plan and
 * the second clicks its row. The key is then removed, so the jump happens once.
 */
package com.qualanor.android.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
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
import com.qualanor.android.adapter.TrainingPlansPurchasedAdapter;
import com.qualanor.android.model.WODTrainingPlanDetails;

import java.util.List;

public class FragmentTrainingPurchased extends Fragment {

    private FragmentActivity myContext;
    LinearLayout noWorkoutsLayout;
    /**
     * Read by the delayed tasks as well as by onCreateView, so it must stay the same list that was
     * bound to the adapter.
     */
    List<WODTrainingPlanDetails> purchased_plans;
    private static final String PREFS_FILE = "WODGlobalPrefs";
    SharedPreferences pref;
    private static final String TEXT_FRAGMENT = "TEXT_FRAGMENT";

    public FragmentTrainingPurchased newInstance(String text) {
        FragmentTrainingPurchased f = new FragmentTrainingPurchased();
        Bundle b = new Bundle();
        b.putString(TEXT_FRAGMENT, text);

        f.setArguments(b);

        return f;
    }

    public void onAttach(Context activity) {
        myContext = (FragmentActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Opened before the selection check below, which reads "SelectedPlanID" from it.
        pref = myContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        View view = inflater.inflate(R.layout.fragment_training_plan_purchased, container, false);
        Typeface myTypefaceRegular = Typeface.createFromAsset(myContext.getResources().getAssets(), "RobotoCondensed-Regular.ttf");
        TextView noWorkoutPlaceholderTxt = (TextView) view.findViewById(R.id.noWorkoutLabel);
        noWorkoutPlaceholderTxt.setTypeface(myTypefaceRegular);
        noWorkoutsLayout = (LinearLayout) view.findViewById(R.id.noWorkoutsLayout);
        noWorkoutsLayout.setVisibility(View.GONE);
        final RecyclerView recList = (RecyclerView) view.findViewById(R.id.cardList);
        recList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recList.setLayoutManager(llm);
        Bundle bundle = this.getArguments();
        purchased_plans = (List<WODTrainingPlanDetails>) bundle.getSerializable("purchased_plans");
        if (purchased_plans != null && purchased_plans.size() > 0) {
            noWorkoutsLayout.setVisibility(View.GONE);
            recList.setVisibility(View.VISIBLE);
            recList.setAdapter(new TrainingPlansPurchasedAdapter(purchased_plans, myContext));
            // Scroll to the preselected plan, then open it once its view holder exists
            if (!pref.getString("SelectedPlanID", "").isEmpty()) {
                // The delays give the RecyclerView time to lay out. The scroll at 400 ms brings
                // the row on screen so that a view holder exists for it when the click runs at 600
                // ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recList.scrollToPosition(getSelectedPlanIDPosition());
                    }
                }, 400);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If the row has no view holder yet, nothing is clicked and the key stays,
                        // so the jump is tried again the next time this view is created.
                        if (recList.findViewHolderForAdapterPosition(getSelectedPlanIDPosition()) != null) {
                            recList.findViewHolderForAdapterPosition(getSelectedPlanIDPosition()).itemView.performClick();
                            SharedPreferences.Editor editor = pref.edit();
                            editor.remove("SelectedPlanID");
                            editor.apply();
                        }
                    }
                }, 600);
            }
        } else {
            noWorkoutsLayout.setVisibility(View.VISIBLE);
            recList.setVisibility(View.GONE);
        }
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Returns the index of the plan whose id equals "SelectedPlanID": for ids "a", "b", "c" and a
     * stored "c" it returns 2. With no match it returns 0, so the first plan is the one scrolled
     * to and clicked.
     */
    private int getSelectedPlanIDPosition() {
        for (int i = 0; i < purchased_plans.size(); i++) {
            if (purchased_plans.get(i).getId().equals(pref.getString("SelectedPlanID", "")))
                return i;
        }
        return 0;
    }
}
