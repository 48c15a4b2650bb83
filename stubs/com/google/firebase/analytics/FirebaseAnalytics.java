package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Firebase Analytics, which is not served here: one instance per application, which
 * keeps the events logged while collection is on, in order, where a run can read them.
 */
public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private static Context application;

    private final List<Pair<String, Bundle>> events = Collections.synchronizedList(new ArrayList<>());
    private boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null || application != context.getApplicationContext()) {
            application = context.getApplicationContext();
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public boolean isAnalyticsCollectionEnabled() {
        return collectionEnabled;
    }

    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            events.add(Pair.create(name, params));
        }
    }

    /** The screen the user is on, kept as a screen_view event. */
    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        params.putString("screen_class", screenClassOverride);
        logEvent("screen_view", params);
    }

    /** The events logged so far, oldest first. */
    public List<Pair<String, Bundle>> getLoggedEvents() {
        return new ArrayList<>(events);
    }
}
