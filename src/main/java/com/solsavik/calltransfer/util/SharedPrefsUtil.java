/*
 * Reads and writes int, boolean and string values in one private preferences file named by
 * SETTING. Each call opens the file by name. Writers save with commit, which writes to storage
 * before returning. Readers return the given default when the key is absent.
 */
package com.solsavik.calltransfer.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsUtil {
    /**
     * Every getter and setter uses this file name, so changing it hides values saved under the old
     * name.
     */
    public final static String SETTING = "Setting";

    public static void putValue(Context context, String key, int value){
        SharedPreferences sharedPrefs = context.getSharedPreferences(SETTING,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }
    public static void putValue(Context context, String key, boolean value){
        SharedPreferences sharedPrefs = context.getSharedPreferences(SETTING,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
    public static void putValue(Context context, String key, String value){
        SharedPreferences sharedPrefs = context.getSharedPreferences(SETTING,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(key, value);
        editor.commit();
    }
    /**
     * getInt throws ClassCastException if the key holds another type, for example "state", which
     * the call-state service stores as a boolean.
     */
    public static int getValue(Context context, String key, int defValue) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(SETTING,
                Context.MODE_PRIVATE);
        return sharedPrefs.getInt(key, defValue);
    }
    public static boolean getValue(Context context, String key, boolean defValue) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(SETTING,
                Context.MODE_PRIVATE);
        return sharedPrefs.getBoolean(key, defValue);
    }
    public static String getValue(Context context, String key, String defValue) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(SETTING,
                Context.MODE_PRIVATE);
        return sharedPrefs.getString(key, defValue);
    }
}
