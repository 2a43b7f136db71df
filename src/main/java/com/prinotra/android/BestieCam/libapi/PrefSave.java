/*
 * Wraps Android SharedPreferences behind static calls: typed getters and setters over a general
 * file named "AppPrefSave", plus session keys for three sign-in services, each kept in its own
 * file. init stores the Context that every later call opens the files through, so it must run
 * first. Before it runs, calls that catch exceptions print a stack trace and return their
 * fallback, and the others throw. Every write goes through commit, which writes to disk before
 * returning, and its boolean result is ignored. Each call looks the file up again instead of
 * holding it.
 */
package com.prinotra.android.BestieCam.libapi;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefSave {

    public static PrefSave instance;
    public static PrefSave getInstance() {
        if ( instance == null )
            instance = new PrefSave();
        return instance;
    }

    private static Context context = null;
    public static void init(Context ctx) {
        context = ctx;
    }

    public static String getStr(String key) {
        String val = null;
        try {
            SharedPreferences preferences = context.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE);
            // Null both when the key is absent and when reading fails, so callers cannot tell the
            // two apart.
            val = preferences.getString(key, null);
        } catch (Exception e){
            e.printStackTrace();
        }
        return val;
    }

    public static void setStr(String key, String val) {
        try {
            SharedPreferences preferences = context.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // Putting a null value removes the key, so a later getStr returns null.
            editor.putString(key, val);
            editor.commit();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static int getInt(String key, int dvalue) {
        // val starts at 0, so a failure, such as a key stored under another type, returns 0 rather
        // than dvalue; only a successful read gives dvalue for a missing key.
        int val = 0;
        try {
            SharedPreferences preferences = context.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE);
            val = preferences.getInt(key, dvalue);
        } catch (Exception e){
            e.printStackTrace();
        }
        return val;
    }

    public static void setInt(String key, int val) {
        try {
            SharedPreferences preferences = context.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(key, val);
            editor.commit();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static long getLong(String key, long dvalue) {
        // Same rule as getInt: dvalue for a missing key, 0 when the read fails.
        long val = 0;
        try {
            SharedPreferences preferences = context.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE);
            val = preferences.getLong(key, dvalue);
        } catch (Exception e){
            e.printStackTrace();
        }

        return val;
    }

    public static void setLong(String key, long val) {
        try {
            SharedPreferences preferences = context.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(key, val);
            editor.commit();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static int getUpdateInt(String key) {
        int val = 0;
        try {
            SharedPreferences preferences = context.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE);
            // Reads, adds one and stores, returning the new value: a missing key gives 1, then 2
            // on the next call. A failure returns 0, which a successful call gives only when the
            // stored value was -1.
            val = preferences.getInt(key, 0);
            val ++;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(key, val);
            editor.commit();
        } catch (Exception e){
            e.printStackTrace();
        }
        return val;
    }

    public static SharedPreferences getInstaShared() {
        // A file separate from "AppPrefSave", so clearing it in resetInsta leaves the general
        // settings untouched.
        SharedPreferences shared = context.getSharedPreferences("InstaSave", Context.MODE_PRIVATE);
        return shared;
    }

    public static void saveInstaAccessToken(String token) {
        try {
            SharedPreferences shared = getInstaShared();
            SharedPreferences.Editor editor = shared.edit();
            editor.putString("Insta_Token", token);
            editor.commit();
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static String getInstaAccessToken() {
        SharedPreferences shared = getInstaShared();
        // Not wrapped in try, so an exception from the lookup reaches the caller; null when no
        // token is stored.
        return shared.getString("Insta_Token", null);
    }

    public static String getInstaName() {
        SharedPreferences shared = getInstaShared();
        String name = shared.getString("Insta_Fullname", null);
        // The full name is preferred; a missing or empty one falls back to the username, which may
        // itself be null.
        if (name == null || name.isEmpty())
            name = shared.getString("Insta_Username", null);
        return name;
    }

    public static void saveInstaSession(String token, String userId, String userName, String fullName) {
        try {
            SharedPreferences shared = getInstaShared();
            SharedPreferences.Editor editor = shared.edit();
            // All four keys go into one commit, so they are written together; saveInstaAccessToken
            // writes the token key alone.
            editor.putString("Insta_Token", token);
            editor.putString("Insta_UserID", userId);
            editor.putString("Insta_Username", userName);
            editor.putString("Insta_Fullname", fullName);
            editor.commit();
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void resetInstaSession() {
        try {
            SharedPreferences shared = getInstaShared();
            SharedPreferences.Editor editor = shared.edit();
            // Removes only the four session keys, while resetInsta clears every key in the file.
            editor.remove("Insta_Token");
            editor.remove("Insta_UserID");
            editor.remove("Insta_Username");
            editor.remove("Insta_Fullname");
            editor.commit();
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void resetInsta() {
        // Unlike resetFacebook and resetGPlus this has no try, so any exception reaches the
        // caller.
        SharedPreferences shared = PrefSave.getInstaShared();
        SharedPreferences.Editor editor = shared.edit();
        editor.clear();
        editor.commit();
    }

    public static SharedPreferences getFacebookShared() {
        SharedPreferences shared = context.getSharedPreferences("FacebookSave", Context.MODE_PRIVATE);
        return shared;
    }

    public static String getFacebookName() {
        SharedPreferences shared = getFacebookShared();
        String name = shared.getString("Facebook_Fullname", null);
        if (name == null || name.isEmpty())
            name = shared.getString("Facebook_Username", null);
        return name;
    }

    public static String getFacebookUserID() {
        SharedPreferences shared = getFacebookShared();
        // Defaults to an empty string rather than null when no session is saved, unlike the name
        // getters.
        String id = shared.getString("Facebook_UserID", "");
        return id;
    }

    /**
     * Only an id and two names are stored for this service; unlike the Insta session there is no
     * token key.
     */
    public static void saveFacebookSession(String userId, String userName, String fullName) {
        try {
            SharedPreferences shared = getFacebookShared();
            SharedPreferences.Editor editor = shared.edit();
            editor.putString("Facebook_UserID", userId);
            editor.putString("Facebook_Username", userName);
            editor.putString("Facebook_Fullname", fullName);
            editor.commit();
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void resetFacebookSession() {
        try {
            SharedPreferences shared = getFacebookShared();
            SharedPreferences.Editor editor = shared.edit();
            // Removes the three session keys and leaves any other keys in "FacebookSave", which
            // resetFacebook would clear.
            editor.remove("Facebook_UserID");
            editor.remove("Facebook_Username");
            editor.remove("Facebook_Fullname");
            editor.commit();
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void resetFacebook() {
        try {
            SharedPreferences shared = PrefSave.getFacebookShared();
            SharedPreferences.Editor editor = shared.edit();
            editor.clear();
            editor.commit();
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static SharedPreferences getGPlusShared() {
        // Kept in "GPlusSave", with the same key pattern and reset rules as the Facebook methods.
        SharedPreferences shared = context.getSharedPreferences("GPlusSave", Context.MODE_PRIVATE);
        return shared;
    }

    public static String getGPlusName() {
        SharedPreferences shared = getGPlusShared();
        String name = shared.getString("GPlus_Fullname", null);
        if (name == null || name.isEmpty())
            name = shared.getString("GPlus_Username", null);
        return name;
    }

    public static void saveGPlusSession(String userId, String userName, String fullName) {
        try {
            SharedPreferences shared = getGPlusShared();
            SharedPreferences.Editor editor = shared.edit();
            editor.putString("GPlus_UserID", userId);
            editor.putString("GPlus_Username", userName);
            editor.putString("GPlus_Fullname", fullName);
            editor.commit();
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void resetGPlusSession() {
        try {
            SharedPreferences shared = getGPlusShared();
            SharedPreferences.Editor editor = shared.edit();
            editor.remove("GPlus_UserID");
            editor.remove("GPlus_Username");
            editor.remove("GPlus_Fullname");
            editor.commit();
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void resetGPlus() {
        try {
            SharedPreferences shared = PrefSave.getGPlusShared();
            SharedPreferences.Editor editor = shared.edit();
            editor.clear();
            editor.commit();
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
