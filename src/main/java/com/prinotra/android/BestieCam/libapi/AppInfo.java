package com.prinotra.android.BestieCam.libapi;

import android.graphics.Bitmap;

/**
 * An app or asset item from the server (more apps, news, assets, frames), or a built-in row of
 * the more-apps screen. iconUrl holds the local icon file once it is downloaded.
 */
public class AppInfo {

    public String name;
    public String category;
    public String desc;
    public String versionName;
    public String packageName;
    public String iconUrl;
    public String marketUrl;
    /**
     * -1 means no built-in drawable. iconUrl may then hold a server address or a downloaded file's
     * path.
     */
    public int iconRes = -1;
    public Bitmap iconBitmap;
}
