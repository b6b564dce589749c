package com.solravex.callback;

import android.content.Context;
import android.content.SharedPreferences;

import com.solravex.phonegps.R;

/**
 * Stores the values in shared preferences of the android
 * The values are String.
 */
public class PrefStore {

    private SharedPreferences preferences;
    SharedPreferences.Editor editor;

    /***
     * @param ctx    Context
     */
    public PrefStore(Context ctx) {
        preferences = ctx.getSharedPreferences(ctx.getString(R.string.AppIdentifier),
                Context.MODE_PRIVATE);

    }



    /**
     * @param key   key of the stored property
     * @param value value of the stored property
     */
    public void setString(String key, String value) {
        // commit() writes synchronously, so the value is readable as soon as this returns, but it
        // blocks the calling thread. A null value removes the key.
        editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /***
     * get the String with corresponding key
     * @param key   key of the stored property
     * @param defaultValue default value of the stored property
     * @return  String  value of the stored property
     */
    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }


}
