/*
 * Wraps SharedPreferences saving; apply updates the in-memory values at once, writes to disk in
 * the background and reports no result.
 */
package com.taltanix.daijia.consumer.hongshifuclient.utils;

import android.content.SharedPreferences;

/**
 * Platform calls that depend on the Android version, handed out by ApiAdapterFactory.
 */
public class ApiAdapter {

    public void applyPreferenceChanges(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
