package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the crash-reporting service, which needs its hosted backend: it keeps the custom
 * keys and recorded exceptions in memory and logs them. Only the members the app calls.
 */
public final class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, Object> customKeys = new LinkedHashMap<>();
    private final List<Throwable> recordedExceptions = new ArrayList<>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setCustomKey(String key, String value) {
        putKey(key, value);
    }

    public synchronized void setCustomKey(String key, boolean value) {
        putKey(key, value);
    }

    public synchronized void recordException(Throwable throwable) {
        if (throwable == null) return;
        recordedExceptions.add(throwable);
        Log.w(TAG, "event=record_exception type=" + throwable.getClass().getName() + " keys=" + customKeys, throwable);
    }

    private void putKey(String key, Object value) {
        customKeys.put(key, value);
        Log.d(TAG, "event=custom_key key=" + key + " value=" + value);
    }
}
