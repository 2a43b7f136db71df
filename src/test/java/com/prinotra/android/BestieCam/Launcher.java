package com.prinotra.android.BestieCam;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import appserver.AppServer;

/**
 * The program's start under its host: the app server on loopback, a front and a back camera,
 * the home screen laid out at a phone size, a screenshot in target/ and the texts shown.
 * Run with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        // Started before the app so that LibNet.baseUrl already names this server when the home
        // screen starts.
        AppServer server = TestEnv.startServer();
        try {
            AppMain main = TestEnv.startApp();
            Bitmap shot = TestEnv.screen(main);
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
            printTexts(main.getWindow().getDecorView());
        } finally {
            // In finally so the loopback port is released even when the start or the screenshot
            // fails.
            server.stop();
        }
    }

    /**
     * Walks the view tree depth first in child order. It prints only TextViews that are shown, so
     * text in hidden branches is left out.
     */
    private static void printTexts(View v) {
        if (v instanceof TextView && v.isShown()) System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
    }
}
