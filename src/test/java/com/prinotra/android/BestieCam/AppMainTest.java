/*
 * Robolectric tests of the home screen, run with the network off: each home button must start its
 * own activity, and with the home-page setting at 0 a fresh AppMain must go straight to the
 * camera. Started activities are taken from the activity's shadow queue one intent at a time.
 */
package com.prinotra.android.BestieCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.prinotra.android.BestieCam.libapi.PrefSave;
import com.rotating.onsiderate.Strive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppMainTest {

    /**
     * Clicks the view and pops the next intent the activity started, or null if it started none,
     * so each call checks only the screen that this click opened.
     */
    private Intent clickAndGetStarted(AppMain main, int buttonId) {
        main.findViewById(buttonId).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void eachHomeButtonStartsItsScreen() {
        TestEnv.offline();
        AppMain main = TestEnv.startApp();
        // Nothing may be started by the launch itself, or the queue would hold an extra intent and
        // shift every later check.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertTrue(AppMain.photoFolder.endsWith(File.separator) && new File(AppMain.photoFolder).isDirectory());
        assertTrue(AppMain.screenWidth > 0 && AppMain.screenHeight > 0);
        assertEquals(BeautyCamera.class.getName(), clickAndGetStarted(main, R.id.btCamera).getComponent().getClassName());
        Intent editor = clickAndGetStarted(main, R.id.btEditor);
        assertEquals(BeautyEditor.class.getName(), editor.getComponent().getClassName());
        assertEquals("Gallery", editor.getStringExtra("Mode"));
        assertEquals(GalleryPhotos.class.getName(), clickAndGetStarted(main, R.id.btGallery).getComponent().getClassName());
        assertEquals(TrendyApps.class.getName(), clickAndGetStarted(main, R.id.btMoreApps).getComponent().getClassName());
        assertEquals(AppOptions.class.getName(), clickAndGetStarted(main, R.id.btOptions).getComponent().getClassName());
    }

    @Test
    public void homePageOffGoesStraightToTheCamera() {
        TestEnv.offline();
        TestEnv.startApp();
        // The value is set after a first start and read by the second AppMain built below, which
        // must open the camera with no click at all.
        PrefSave.setInt("App_Show_Homepage", 0);
        AppMain main = Robolectric.buildActivity(AppMain.class).setup().get();
        assertEquals(BeautyCamera.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
