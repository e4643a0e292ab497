/*
 * Keeps the app's connection details, display choices and online flag as key-value pairs in one
 * private SharedPreferences file named APP_SETTINGS. Getters return a built-in fallback when a key
 * has never been written, and setters write one key each and commit synchronously. A getter and
 * its setter must use the same key string, since only the literal ties them together.
 */
package com.dortaro.ipospricechecker;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Allows to manage app related shared preferences
 */

class AppSettings {
    public static String getDbName(Context context) {
        SharedPreferences pref = getPrefs(context);
        return pref.getString("DbName", "posmulti1");
    }

    public static void setRoundOffPrecision(Context context, int value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt("roundOffPrecision", value);
        // commit() writes on the calling thread before returning, so a read straight after sees
        // the new value; its boolean result is not used.
        editor.commit();

    }

    public static void setDbName(Context context, String value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("DbName", value);
        editor.commit();

    }

    public static void setItemCheckView(Context context, boolean value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean("isItemCheckView", value);
        editor.commit();

    }

    public static String getDbPassword(Context context) {
        SharedPreferences pref = getPrefs(context);
        return pref.getString("DbPassword", "YOUR_DB_PASSWORD");
    }

    public static void setDbPassword(Context context, String value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("DbPassword", value);
        editor.commit();

    }

    public static void setOnline(Context context, boolean value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean("isOnline", value);
        editor.commit();
    }

    public static String getDbUserName(Context context) {
        SharedPreferences pref = getPrefs(context);
        return pref.getString("DbUserName", "sa");
    }

    public static void setDbUserName(Context context, String value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("DbUserName", value);
        editor.commit();

    }

    public static int getRoundOffPrecision(Context context) {
        SharedPreferences pref = getPrefs(context);
        // Falls back to 2; the settings screen offers only 2 or 3 and preselects the first choice
        // for any other stored value.
        return pref.getInt("roundOffPrecision", 2);
    }

    public static void setServerIp(Context context, String value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("ServerIp", value);
        editor.commit();
    }
    public static String getServerIp(Context context) {
        SharedPreferences pref = getPrefs(context);
        return pref.getString("ServerIp", "203.0.113.5");
    }

    public static void setServerPort(Context context , String value){
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("ServerPort", value);
        editor.commit();
    }
    public static String getServerPort(Context context){
        SharedPreferences pref = getPrefs(context);
        // The port is kept as text, so whatever string was saved comes back unchanged.
        return pref.getString("ServerPort","5004");
    }

    public static void setAppUrl(Context context , String value){
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("appUrl",value);
        editor.commit();
    }

    /**
     * Every accessor goes through here, so all keys live in the same file; MODE_PRIVATE limits it
     * to this app, and Android caches the instance per name, so repeated calls are cheap.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("APP_SETTINGS", Context.MODE_PRIVATE);
    }

    public static String getAppUrl(Context context) {
        SharedPreferences pref = getPrefs(context);
        // appUrl is stored apart from ServerIp and ServerPort: changing those does not alter this
        // URL, and ApiClientFactory reads only this one.
        return pref.getString("appUrl", "http://203.0.113.5:5004/iposapi/");
    }

    public static boolean isItemCheckView(Context context) {
        SharedPreferences pref = getPrefs(context);
        // True by default, which the settings screen shows as the item search view; false means
        // the price search view.
        return pref.getBoolean("isItemCheckView", true);
    }

    public static boolean isOnline(Context context) {
        SharedPreferences pref = getPrefs(context);
        // False by default; while false the settings screen shows the server detail card.
        return pref.getBoolean("isOnline", false);
    }

}
