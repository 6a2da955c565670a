/*
 * Runs one fingerprint scan per foreground period of a retained dialog fragment. onResume starts a
 * scan and onPause cancels it through the shared CancellationSignal, so returning to the dialog
 * starts a fresh scan. The crypto object must be set before the dialog resumes; without it, or
 * without the system service, the status line says authentication is unavailable and no scan
 * starts. mSelfCancelled lets the error callback tell the fragment's own cancel apart from a real
 * sensor error.
 */
package com.qualanor.android.utils;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.qualanor.android.R;
import com.qualanor.android.activity.LoginActivity;

/**
 * Asks for a fingerprint with the crypto object LoginActivity prepared. On a match it dismisses
 * itself and tells LoginActivity to log in; Cancel just closes it.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthenticationDialogFragment extends DialogFragment {

    public enum Stage {
        FINGERPRINT
    }

    private FingerprintManager.CryptoObject mCryptoObject;
    private Stage mStage = Stage.FINGERPRINT;
    private CancellationSignal mCancellationSignal;
    /**
     * Set to true by stopListening just before cancelling, so the error callback that the cancel
     * delivers is not shown; startListening clears it for each new scan.
     */
    private boolean mSelfCancelled;
    private TextView mStatusText;

    public FingerprintAuthenticationDialogFragment() {
    }

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        mCryptoObject = cryptoObject;
    }

    public void setStage(Stage stage) {
        mStage = stage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The crypto object lives only in a field and is not saved to the bundle, so keeping the
        // instance across configuration changes keeps it; a re-created fragment would have a null
        // crypto object and show the unavailable text.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle("Sign in");
        View view = inflater.inflate(R.layout.fingerprint_dialog_container, container, false);
        mStatusText = (TextView) view.findViewById(R.id.fingerprint_status);
        Button cancelButton = (Button) view.findViewById(R.id.fingerprint_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mStage == Stage.FINGERPRINT) {
            startListening();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopListening();
    }

    private void startListening() {
        // getSystemService(Class) needs API 23, which matches the TargetApi annotation on the
        // class.
        FingerprintManager fingerprintManager = getActivity().getSystemService(FingerprintManager.class);
        if (fingerprintManager == null || mCryptoObject == null) {
            mStatusText.setText("Fingerprint authentication is not available");
            return;
        }
        mSelfCancelled = false;
        mCancellationSignal = new CancellationSignal();
        mStatusText.setText("Touch the fingerprint sensor");
        // Flags are 0, and a null handler delivers the callbacks on the main looper, so the
        // callbacks may touch mStatusText directly.
        fingerprintManager.authenticate(mCryptoObject, mCancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                mStatusText.setText("Fingerprint recognized");
                // The host is cast to LoginActivity, so this dialog only works inside that screen;
                // the null check skips the login call when the fragment is no longer attached.
                LoginActivity activity = (LoginActivity) getActivity();
                dismiss();
                if (activity != null) {
                    activity.onAuthenticatedSuccess();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                // A non-matching finger does not end the scan, so only the text changes and the
                // sensor keeps listening.
                mStatusText.setText("Fingerprint not recognized. Try again");
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                mStatusText.setText(helpString);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Cancelling from onPause also ends in this callback; the flag keeps that cancel
                // message off the status line.
                if (!mSelfCancelled) {
                    mStatusText.setText(errString);
                }
            }
        }, null);
    }

    private void stopListening() {
        // The null check makes repeat calls no-ops, for example a pause after startListening
        // returned early without creating a signal.
        if (mCancellationSignal != null) {
            mSelfCancelled = true;
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }
}
