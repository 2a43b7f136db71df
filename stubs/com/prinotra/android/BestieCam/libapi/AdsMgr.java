// Stand-in for the ad service, which is not rebuilt here: it shows no ads and only keeps the
// configuration that the app server sends.
package com.prinotra.android.BestieCam.libapi;

import android.app.Activity;
import android.view.ViewGroup;

public class AdsMgr {

    public static String config;

    public static void setConfig(String cfg) {
        config = cfg;
    }

    public static void showNativeAdMedia(Activity act, String adUnit, int resId, ViewGroup container) {
    }

    public static void showAdsBanner(Activity act, ViewGroup container) {
    }

    public static void showAdsInsters(Activity act) {
    }

    public static void showResAdsInsters(Activity act) {
    }

    public static void showClickAdsInsters(Activity act) {
    }
}
