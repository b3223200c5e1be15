/*
 * Reads and writes the user's display name and three boolean settings in a private
 * SharedPreferences file named after the package. All methods are synchronized on this instance,
 * and each setter commits immediately, so a value is on disk when the setter returns.
 */
package ru.noties.wifive;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {

    public static final String NAME = "name";
    public static final String AUTOSTART_WITH_WIFI = "autostart_with_wifi";
    public static final String RUN_IN_BACKGROUND = "run_in_background";
    public static final String CLEAR_ON_EXIT = "clear_on_exit";

    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mEditor;

    public PreferencesManager(final Context context) {
        mPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // One editor is kept and reused for every write; each setter puts a value and commits it.
        mEditor = mPrefs.edit();
    }

    /**
     * Trims the name and substitutes the device model for an empty result, then returns what was
     * stored.
     */
    public synchronized String setName(String name) {
        name = name.trim();
        if ("".equals(name)) {
            name = android.os.Build.MODEL;
        }
        mEditor.putString(NAME, name);
        mEditor.commit();
        return name;
    }

    public synchronized String getName() {
        // With no saved name, the device model is used as the default.
        return mPrefs.getString(NAME, android.os.Build.MODEL);
    }

    public synchronized void setAutostart(boolean b) {
        mEditor.putBoolean(AUTOSTART_WITH_WIFI, b);
        mEditor.commit();
    }

    public synchronized boolean getAutostart() {
        // Autostart with Wi-Fi defaults to on until the user changes it.
        return mPrefs.getBoolean(AUTOSTART_WITH_WIFI, true);
    }

    public synchronized void setRunInBackground(boolean b) {
        mEditor.putBoolean(RUN_IN_BACKGROUND, b);
        mEditor.commit();
    }

    public synchronized boolean getRunInBackground() {
        // Running in the background defaults to on.
        return mPrefs.getBoolean(RUN_IN_BACKGROUND, true);
    }

    public synchronized void setClearOnExit(boolean b) {
        mEditor.putBoolean(CLEAR_ON_EXIT, b);
        mEditor.commit();
    }

    public synchronized boolean getClearOnExit() {
        // Clearing the chat on exit defaults to off.
        return mPrefs.getBoolean(CLEAR_ON_EXIT, false);
    }

}
