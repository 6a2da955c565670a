/*
 * Shows a plan's description as scrollable text: onCreateView takes the "description" string from
 * the fragment arguments and puts it, in the bundled regular typeface, into a TextView.
 */
package com.qualanor.android.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualanor.android.R;

public class FragmentTrainingPlanDescription extends Fragment {

    private static final String TEXT_FRAGMENT = "TEXT_FRAGMENT";

    public FragmentTrainingPlanDescription newInstance(String text) {
        FragmentTrainingPlanDescription f = new FragmentTrainingPlanDescription();
        Bundle b = new Bundle();
        b.putString(TEXT_FRAGMENT, text);

        f.setArguments(b);

        return f;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_description, container, false);
        Typeface myTypefaceRegular = Typeface.createFromAsset(getResources().getAssets(), "RobotoCondensed-Regular.ttf");
        TextView descriptionTxt = (TextView) view.findViewById(R.id.description);
        Bundle bundle = this.getArguments();
        // A missing key gives null, which leaves the text view empty. The fragment must have
        // arguments set, because the Bundle is used without a null check.
        String descriptionText = bundle.getString("description");
        descriptionTxt.setTypeface(myTypefaceRegular);
        descriptionTxt.setText(descriptionText);
        // Lets the TextView itself scroll long text inside its fixed bounds.
        descriptionTxt.setMovementMethod(new ScrollingMovementMethod());
        return view;
    }
}
