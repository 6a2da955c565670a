package com.qualanor.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.helpshift.Core;
import com.helpshift.exceptions.InstallException;
import com.helpshift.support.Support;

/**
 * The application object. It gives the code a static handle on the application context and on
 * the "WODGlobalPrefs" preferences file, and sets up Helpshift for the Contact Us screen.
 */
public class WODApplication extends Application {

    private static final String PREFS_FILE = "WODGlobalPrefs";

    private static WODApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Support.showConversation, Core.login, setNameAndEmail and logout all need init first.
        Core.init(Support.getInstance());
        try {
            Core.install(this,
                    getString(R.string.helpshift_api_key),
                    getString(R.string.helpshift_domain),
                    getString(R.string.helpshift_app_id));
        } catch (InstallException e) {
            Log.e("WODApplication", "Helpshift install failed: " + e.getMessage());
        }
    }

    public static Context getContext() {
        return instance;
    }

    /**
     * The same file the screens and tasks open by name, so both handles see one store.
     */
    public static SharedPreferences getSharedPreferences() {
        return instance.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }
}
