/*
 * Keeps onboarding, pairing, pattern-lock and language settings in the private SharedPreferences
 * file "androidhive-welcome". Each setter puts one value through the editor made in the Context
 * constructor and commits it synchronously. Each getter reads its key with a fixed default, so a
 * key that was never written still yields a value.
 */
package com.evdalio.codeweavers.smartkey;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class PrefManager {
    // Shared preferences file name
    SharedPreferences preferences;
    SharedPreferences.Editor  editor;
    Context context;
    private static String TAG = "prefMenager";
    // shared pref mode
    int  mode = Context.MODE_PRIVATE;

    /**
     * Sets no fields; with this constructor, preferences and editor stay null.
     */
    public PrefManager() {
    }

   public PrefManager(Context context) {
        this.context = context;
        preferences = this.context.getSharedPreferences("androidhive-welcome", mode);
        // One editor serves every setter, so any value put but not yet committed is written by the
        // next commit call.
        editor = preferences.edit();
    }

    public void setPairCode(String pairCode){
        editor.putString("pair_code", pairCode);
        editor.commit();
    }

    public void setFirstTimeLaunch(boolean isFirstTime) {
        editor.putBoolean("IsFirstTimeLaunch", isFirstTime);
        editor.commit();
    }

    public boolean isFirstTimeLaunch() {
        return preferences.getBoolean("IsFirstTimeLaunch", true);
    }

    /**
     * setAddressSaved commits both the address and the flag, so the final commit has nothing new
     * to write.
     */
    public void saveAddress() {
        editor.putString("address", ConnectionState.storedAddress);
        setAddressSaved(true);
        Log.i(TAG, "setAddress called");
        editor.commit();
    }

    public void setPatternLock(String pattern_pref){
        editor.putString("pattern_lock", pattern_pref);
        editor.commit();
    }

    public void setAddressSaved( boolean is_address) {
        editor.putBoolean("is_address", is_address);
        editor.commit();
    }


    public void setReset( boolean is_reset) {
        editor.putBoolean("is_reset", is_reset);
        editor.commit();
    }

    public boolean isAddressSaved() {
        // Defaults to true when the key has never been written.
        return preferences.getBoolean("is_address", true);
    }

    public String getPairCode(){
        // Falls back to ConnectionState.defaultPairCode until a code has been stored.
        return preferences.getString("pair_code", ConnectionState.defaultPairCode);
    }


    public void setSettingsChanged( boolean is_settings_changed) {
        editor.putBoolean("is_settings_changed", is_settings_changed);
        editor.commit();
    }
    public void setVisible( boolean is_visible) {
        editor.putBoolean("is_visible", is_visible);
        editor.commit();
    }

    public boolean isReset(){
        return preferences.getBoolean("is_reset", false);
    }

    public void setUrdu(boolean is_urdu) {
        editor.putBoolean("is_urdu", is_urdu);
        editor.commit();
    }

    public boolean isSettingsChanged() {
        return preferences.getBoolean("is_settings_changed", false);
    }

    public String getPatternLock(){
        // Returns an empty string when no pattern was stored; WelcomeActivity.launchNextScreen
        // checks for this to pick MainActivity over PatternLockUse.
        return preferences.getString("pattern_lock", "");
    }


    public boolean isVisible() {
        return preferences.getBoolean("is_visible", true);
    }

    public boolean isUrdu() {
        return preferences.getBoolean("is_urdu", false);
    }
}
