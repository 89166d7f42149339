/*
 * Reads the signed-in driver's access token from the default shared preferences of the given or
 * running application. Each getInstance call builds a new manager, and getToken reads the
 * preference afresh on every call, so a token written after the manager was made is still seen.
 */
package com.dorsavia.android.driver.auth;

import android.content.Context;
import android.preference.PreferenceManager;

import com.dorsavia.android.driver.core.WebnetApplication;

/** Hands out the signed-in driver's access token, which sign-in leaves in the default preferences. */
public class AuthManager {

    /**
     * Both the sign-in side and the tests write the token under this key; getToken reads the same
     * key.
     */
    public static final String TOKEN_KEY = "access_token";

    private final Context context;

    private AuthManager(Context context) {
        this.context = context;
    }

    /** Without an application the running WebnetApplication is used. */
    public static AuthManager getInstance(WebnetApplication application) {
        return new AuthManager(application != null ? application : WebnetApplication.getInstance());
    }

    /** The access token, or null while no driver is signed in. */
    public String getToken() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(TOKEN_KEY, null);
    }
}
