/*
 * Shows "Version " followed by SysHelper.versionName, which stays empty until SysHelper.init fills
 * it, and finishes on the close button, returning to the screen that opened it.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.prinotra.android.BestieCam.libapi.SysHelper;
import com.rotating.onsiderate.Strive.R;

/**
 * The about screen: the app's name and version.
 */
public class AppAbout extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_about);
        ((TextView) findViewById(R.id.tvVersion)).setText("Version " + SysHelper.versionName);
        findViewById(R.id.btClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
