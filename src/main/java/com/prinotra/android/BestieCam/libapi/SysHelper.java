/*
 * init stores the application context and reads the version and the files folder. The share, store
 * and page actions build intents and pass them to start, which launches from the given activity
 * or, with none, from the stored context in a new task, dropping any failure. The remaining
 * getters read install state, the secure device id, the language and the time in seconds.
 */
package com.prinotra.android.BestieCam.libapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.util.Locale;

/**
 * System helpers: shares, store pages, installed apps and the device fields sent to the app
 * server. init must run first; the actions do nothing once enabled is turned off.
 */
public class SysHelper {

    /**
     * Checked only by start, so turning it off stops every launch but not the getters.
     */
    public static boolean enabled = true;
    public static String versionName = "";
    public static int versionCode = 0;
    public static String dataFolder = "";

    /**
     * Pages opened by the two like actions; they are public, so they can be replaced before use.
     */
    public static String facebookPageUrl = "https://facebook.example/bestiecam";
    public static String gplusPageUrl = "https://plus.example/bestiecam";

    private static Context context;

    public static void init(Context ctx) {
        // The application context, not the activity, so the static field does not hold a screen.
        context = ctx.getApplicationContext();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // If the lookup fails, the name stays "" and the code stays 0.
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        dataFolder = context.getFilesDir().getAbsolutePath() + File.separator;
    }

    public static void shareToInstagram(Activity act, String path) {
        Intent intent = photoIntent(path);
        // setPackage limits the share to that one app; if it is not installed, the launch throws
        // and start drops the error.
        intent.setPackage("com.instagram.android");
        start(act, intent);
    }

    public static void sharePhotoChooser(Activity act, String path) {
        start(act, Intent.createChooser(photoIntent(path), "Share"));
    }

    private static Intent photoIntent(String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        // Grants the receiving app read access to the attached URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static void openMarketStore(String marketUrl) {
        start(null, new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
    }

    public static void showFacebookLike() {
        start(null, new Intent(Intent.ACTION_VIEW, Uri.parse(facebookPageUrl)));
    }

    public static void showGPlusLike() {
        start(null, new Intent(Intent.ACTION_VIEW, Uri.parse(gplusPageUrl)));
    }

    private static void start(Activity act, Intent intent) {
        if (!enabled) return;
        try {
            if (act != null) {
                act.startActivity(intent);
            } else {
                // A non-activity context needs NEW_TASK to start an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean hasInternet() {
        return AppUtil.hasInternet();
    }

    public static boolean isAppInstalled(String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getDeviceUID() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID may be null, which is returned as "".
        return id != null ? id : "";
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static long getTimestamp() {
        return System.currentTimeMillis() / 1000;
    }
}
