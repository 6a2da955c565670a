/*
 * Shows a menu fragment with four rows: workout history, change password, about us and logout.
 * Workout history swaps a new fragment into the host activity's frame and sets its toolbar title;
 * change password and about us start separate screens; logout asks for confirmation first. A
 * confirmed logout signs out of Facebook for social logins, removes the session keys from the
 * application's shared preferences, logs out of Helpshift, then opens the login screen and
 * finishes the host activity.
 */
package com.qualanor.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.helpshift.Core;
import com.qualanor.android.R;
import com.qualanor.android.WODApplication;
import com.qualanor.android.activity.LoginActivity;

public class FragmentMore extends Fragment {

    /**
     * Argument key under which newInstance stores the label text.
     */
    private static final String TEXT_FRAGMENT = "TEXT_FRAGMENT";
    /**
     * Host activity captured in onAttach; the click handlers and the logout dialog use it.
     */
    private FragmentActivity myContext;

    /**
     * Builds and returns a different fragment that carries the text as an argument; nothing of the
     * receiver is used.
     */
    public FragmentMore newInstance(String text) {
        FragmentMore f = new FragmentMore();
        Bundle b = new Bundle();
        b.putString(TEXT_FRAGMENT, text);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onAttach(Context activity) {
        // The cast requires the host to be a FragmentActivity; any other context throws
        // ClassCastException here.
        myContext = (FragmentActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_more, container, false);

        // The font is loaded through the application context rather than this fragment's own
        // context.
        Typeface tf = Typeface.createFromAsset(WODApplication.getContext().getResources().getAssets(), "RobotoCondensed-Regular.ttf");

        TextView changePasswordTxt = (TextView) rootView.findViewById(R.id.changePasswordTxt);
        TextView aboutUsTxt = (TextView) rootView.findViewById(R.id.aboutUsTxt);
        TextView logoutTxt = (TextView) rootView.findViewById(R.id.logoutTxt);
        TextView workoutHistoryTxt = (TextView) rootView.findViewById(R.id.workoutHistoryTxt);
        LinearLayout changePasswordLayout = (LinearLayout) rootView.findViewById(R.id.changePasswordLayout);
        LinearLayout aboutUsLayout = (LinearLayout) rootView.findViewById(R.id.aboutUsLayout);
        LinearLayout logOutLayout = (LinearLayout) rootView.findViewById(R.id.logoutLayout);
        LinearLayout workoutHistoryLayout = (LinearLayout) rootView.findViewById(R.id.workoutHistoryLayout);

        changePasswordTxt.setTypeface(tf);
        aboutUsTxt.setTypeface(tf);
        logoutTxt.setTypeface(tf);
        workoutHistoryTxt.setTypeface(tf);

        workoutHistoryLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shown in the main screen's content frame, as MainActivity shows its tab fragments.
                ((TextView) myContext.findViewById(R.id.toolbar_title)).setText(R.string.workout_history);
                // replace() drops whatever fragment was in the frame, and no back stack entry is
                // added, so the back key does not return to this menu through the fragment
                // manager.
                myContext.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame, new FragmentWorkoutHistoryTabHost().newInstance(getString(R.string.workout_history)))
                        .commit();
            }
        });

        changePasswordLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Social-login users get a separate change-password screen; the flag defaults to
                // false, so a missing key picks the regular one.
                if (WODApplication.getSharedPreferences().getBoolean("isFromSocialLogin", false)) {
                    Intent i = new Intent(getActivity(), FragmentFBChangePassword.class);
                    startActivity(i);
                } else {
                    Intent i = new Intent(getActivity(), FragmentChangePassword.class);
                    startActivity(i);
                }
            }
        });

        aboutUsLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), FragmentAboutUs.class);
                startActivity(i);
            }
        });

        logOutLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showLogoutConfirmation();
            }
        });

        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * With autoDismiss(false) neither button closes the dialog by itself, so each callback
     * dismisses it; cancelable(false) blocks back and outside touches, leaving Yes and No as the
     * only ways out.
     */
    public void showLogoutConfirmation() {
        new MaterialDialog.Builder(myContext)
                .title("Confirm")
                .content("Are you sure to logout?")
                .positiveText("Yes").positiveColor(Color.parseColor("#2196F3"))
                .autoDismiss(false)
                .negativeText("No").negativeColor(Color.parseColor("#2196F3"))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        // Facebook logout runs only for sessions flagged as social; any exception
                        // it throws is printed and logout continues.
                        if (WODApplication.getSharedPreferences().getBoolean("isFromSocialLogin", false)) {
                            try {
                                FacebookSdk.sdkInitialize(myContext.getApplicationContext());
                                LoginManager.getInstance().logOut();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Removes the session and location keys, including the social flag just
                        // read, and sets FIRSTLAUNCH to false; apply() changes the in-memory
                        // values at once and writes to disk in the background.
                        SharedPreferences.Editor editor = WODApplication.getSharedPreferences().edit();
                        editor.remove("TOKEN");
                        editor.remove("USERNAME");
                        editor.remove("USERID");
                        editor.remove("IMAGE_URL");
                        editor.remove("LOCATIONS");
                        editor.remove("isFromSocialLogin");
                        editor.remove("LocationID");
                        editor.remove("LocationName");
                        editor.remove("WorkoutUrl");
                        editor.remove("QR_IMAGE");
                        editor.remove("Position");
                        editor.putBoolean("FIRSTLAUNCH", false);
                        editor.apply();

                        // Logs the user out of Helpshift as well.
                        Core.logout();

                        // Finishing the host activity keeps it from staying behind the login
                        // screen.
                        Intent i = new Intent(getActivity(), LoginActivity.class);
                        startActivity(i);
                        myContext.finish();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .cancelable(false)
                .show();
    }
}
