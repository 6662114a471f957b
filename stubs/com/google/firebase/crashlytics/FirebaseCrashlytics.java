/* Stand-in for Firebase Crashlytics, which no registry serves: it only logs the user id it is given. */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setUserId(String identifier) {
        Log.i("FirebaseCrashlytics", "setUserId: " + identifier);
    }
}
