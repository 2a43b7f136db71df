/*
 * Runs a guarded one-time start-up that fills the shared static fields and initialises the helper
 * libraries in turn before anything reads them. Each of the five home buttons then opens its
 * screen by an intent, the editor with a Mode extra of "Gallery". On a fresh launch a saved
 * preference may send the user straight to the camera.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.prinotra.android.BestieCam.cloud.FbMgr;
import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.LibNet;
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.NewsMgr;
import com.prinotra.android.BestieCam.libapi.PrefSave;
import com.prinotra.android.BestieCam.libapi.ResMgr;
import com.prinotra.android.BestieCam.libapi.SysHelper;
import com.rotating.onsiderate.Strive.R;

import java.io.File;

/**
 * The home screen and the app's start: runs the start-up set-up once, holds the shared screen
 * size, photo folder and edition, and opens the camera, editor, gallery, more apps and options.
 */
public class AppMain extends Activity {

    /**
     * Pixel size of the display when start-up ran; it is not refreshed afterwards, so it keeps the
     * orientation of that moment.
     */
    public static int screenWidth, screenHeight;
    /**
     * Absolute path ending with a separator, so a file name can be appended directly.
     */
    public static String photoFolder;
    public static boolean goldEdition = false;

    /**
     * The application context that start-up last ran for; a new process starts with null, so
     * start-up runs again.
     */
    private static Context startedFor;

    public static boolean isGold() {
        return goldEdition;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the preference read below, as PrefSave.init happens inside it.
        startUp();
        setContentView(R.layout.app_main);

        open(R.id.btCamera, BeautyCamera.class, null);
        open(R.id.btEditor, BeautyEditor.class, "Gallery");
        open(R.id.btGallery, GalleryPhotos.class, null);
        open(R.id.btMoreApps, TrendyApps.class, null);
        open(R.id.btOptions, AppOptions.class, null);

        // "Show home page" off (0) goes straight to the camera.
        if (savedInstanceState == null && PrefSave.getInt("App_Show_Homepage", 5) == 0)
            startActivity(new Intent(this, BeautyCamera.class));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the latest intent when this activity is reused rather than
        // recreated.
        setIntent(intent);
    }

    private void open(int buttonId, final Class<?> screen, final String mode) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AppMain.this, screen);
                if (mode != null) intent.putExtra("Mode", mode);
                startActivity(intent);
            }
        });
    }

    private void startUp() {
        // Once per process: the application context stays the same for the app's life.
        if (startedFor == getApplicationContext()) return;
        startedFor = getApplicationContext();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        File pictures = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir gives null when external storage is unavailable, so photos then go
        // under the internal files folder.
        File folder = new File(pictures != null ? pictures : getFilesDir(), "BestieCam");
        folder.mkdirs();
        photoFolder = folder.getAbsolutePath() + File.separator;

        PrefSave.init(getApplicationContext());
        AppUtil.init(this);
        Log.init(!isGold(), getApplicationContext());
        SysHelper.init(this);
        ResMgr.loadHeader(getApplicationContext(), R.raw.res_pack);
        // Skipped if the shared loader was already set up elsewhere in the process.
        if (!ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        FbMgr.init(this, true);
        TexelHelper.init(getApplicationContext(), "");

        LibNet.init(getPackageName());
        LibNet.logLaunchApp(0, true);
        File news = new File(getFilesDir(), "news");
        news.mkdirs();
        NewsMgr.init(news.getAbsolutePath() + File.separator);
        NewsMgr.doGetNewsConfig(12);
    }
}
