/*
 * Robolectric tests of the options screen: its two switches flip and persist their values, each
 * row starts the screen or intent it stands for, Reset locks the shared tools again and closes the
 * screen, and About shows the version. Every test starts from an offline app and a fresh
 * AppOptions.
 */
package com.prinotra.android.BestieCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.prinotra.android.BestieCam.libapi.AppShare;
import com.prinotra.android.BestieCam.libapi.PrefSave;
import com.rotating.onsiderate.Strive.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppOptionsTest {

    private AppOptions options;

    @Before
    public void start() {
        TestEnv.offline();
        TestEnv.startApp();
        options = Robolectric.buildActivity(AppOptions.class).setup().get();
    }

    /**
     * Returns the drawable resource id the view's background was inflated from, so a switch's
     * state can be read from the picture it shows.
     */
    private static int background(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /**
     * Checks the activity's queue first and falls back to the application's, so an intent started
     * from either context is returned; null only when both queues are empty.
     */
    private Intent click(int id) {
        options.findViewById(id).performClick();
        Intent started = shadowOf(options).getNextStartedActivity();
        return started != null ? started : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void switchesToggleAndAreSaved() {
        View home = options.findViewById(R.id.btUseHome);
        View preview = options.findViewById(R.id.btRtPreview);
        assertEquals(com.facebook.R.id.multiply, background(home));
        home.performClick();
        // Reading with a default of 5 proves that 0 was really stored; below, a default of 0 read
        // back as 5 proves the second click stored 5.
        assertEquals(0, PrefSave.getInt("App_Show_Homepage", 5));
        assertEquals(R.drawable.btn_checkoff, background(home));
        preview.performClick();
        assertEquals(0, PrefSave.getInt("Camera_Live_Preview", 5));
        preview.performClick();
        assertEquals(5, PrefSave.getInt("Camera_Live_Preview", 0));
        assertEquals(com.facebook.R.id.multiply, background(preview));

        // A new instance must draw the saved off state, so the value has to be read back at
        // creation and not only kept in memory.
        AppOptions again = Robolectric.buildActivity(AppOptions.class).setup().get();
        assertEquals(R.drawable.btn_checkoff, background(again.findViewById(R.id.btUseHome)));
    }

    @Test
    public void rowsOpenTheirScreens() {
        Intent about = click(R.id.vAbout);
        assertEquals(AppAbout.class.getName(), about.getComponent().getClassName());
        assertEquals("Start", about.getStringExtra("Mode"));
        assertEquals("market://details?id=com.rotating.onsiderate.Strive", click(R.id.vRateUs).getDataString());
        Intent contact = click(R.id.vContact);
        assertEquals(Intent.ACTION_CHOOSER, contact.getAction());
        Intent mail = contact.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("LegalNotices", click(R.id.vLegal).getStringExtra("WebUrl"));
        Intent privacy = click(R.id.vPrivacy);
        assertEquals(InAppBrowser.class.getName(), privacy.getComponent().getClassName());
        assertEquals("PrivacyPolicy", privacy.getStringExtra("WebUrl"));
        assertEquals(Intent.ACTION_VIEW, click(R.id.vFbFans).getAction());
    }

    @Test
    public void resetLocksTheToolsAgainAndCloses() {
        // Unlocks the counter tool first, so the assertion after Reset can pass only if Reset
        // locked it again.
        AppShare.setShared(AppShare.counter);
        options.findViewById(R.id.vReset).performClick();
        assertTrue(AppShare.isFeaLock(AppShare.counter));
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        assertTrue(options.isFinishing());
    }

    @Test
    public void aboutShowsTheVersion() {
        // Built from the intent the About row started, so the screen runs with that row's extras.
        AppAbout about = Robolectric.buildActivity(AppAbout.class, click(R.id.vAbout)).setup().get();
        assertEquals("Version 1.0", ((android.widget.TextView) about.findViewById(R.id.tvVersion)).getText().toString());
    }
}
