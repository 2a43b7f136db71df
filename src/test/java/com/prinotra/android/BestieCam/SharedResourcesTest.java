/*
 * Starts the app offline before each test. It then checks the asset pack through ResMgr, the alert
 * and loading dialogs from AppUtil, and that ids from other libraries' R classes still give usable
 * values.
 */
package com.prinotra.android.BestieCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.ResMgr;
import com.rotating.onsiderate.Strive.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SharedResourcesTest {

    private AppMain main;

    /**
     * Runs before each test, so every test gets a fresh AppMain, with LibNet pointed at a closed
     * port before the start.
     */
    @Before
    public void start() {
        TestEnv.offline();
        main = TestEnv.startApp();
    }

    @Test
    public void packListsFiltersInOrderAndEveryFilterHasItsTable() {
        List<String> thumbs = new ArrayList<>();
        ResMgr.getFolderFiles("texfilter_beauty1_ics", thumbs);
        // Thumbnails are listed in the order of their number prefixes, 00 to 03.
        assertEquals(Arrays.asList("texfilter_beauty1_ics/00-None.png", "texfilter_beauty1_ics/01-Warm.png",
                "texfilter_beauty1_ics/02-Cool.png", "texfilter_beauty1_ics/03-Rose.png"), thumbs);
        for (String t : thumbs) assertNotNull(ResMgr.getBitmapPath(t, 1));
        // Each filter name must also have its table image under texfilter_beauty1, not only a
        // thumbnail.
        for (String name : new String[] { "Warm", "Cool", "Rose", "Spark", "Fancy", "Elegant", "Mellow", "Dean" })
            assertNotNull(name, ResMgr.getBitmapPath("texfilter_beauty1/" + name + ".png", 1));
        List<String> retouch = new ArrayList<>();
        ResMgr.getFolderFiles("beauty_retouch_ics", retouch);
        assertEquals(5, retouch.size());
    }

    @Test
    public void alertDialogShowsAndCloses() {
        // A single-message alert: title and message go into their own views, and the second button
        // is hidden.
        AppUtil.showAlertDialog(main, "Saved", "The photo is in the gallery");
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("Saved", ((TextView) d.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("The photo is in the gallery", ((TextView) d.findViewById(R.id.tvMessage)).getText().toString());
        assertEquals(View.GONE, d.findViewById(R.id.btNo).getVisibility());
        // Clicking the close button must dismiss the dialog.
        d.findViewById(R.id.btClose).performClick();
        assertFalse(d.isShowing());
    }

    @Test
    public void hiddenStringsFallBackAndForeignNamesResolve() {
        // A style id from another library's R class passed as a string id is expected to give
        // "App".
        assertEquals("App", AppUtil.getStringRS(com.facebook.R.style.Base_Widget_AppCompat_Button_Colored));
        assertTrue(AppUtil.appKeys.length() == 0);
        // An attr id loaded as an animation, and a view id used as a background, are each expected
        // to resolve to a non-null result.
        assertNotNull(AnimationUtils.loadAnimation(main, androidx.core.R.attr.fontProviderAuthority));
        View v = new View(main);
        v.setBackgroundResource(com.facebook.R.id.screen);
        assertNotNull(v.getBackground());

        AppUtil.showLoading(main);
        // loadingDialog is a static field on AppUtil. Hiding it after the check leaves no dialog
        // showing.
        assertTrue(AppUtil.loadingDialog.isShowing());
        AppUtil.hideLoading();
    }
}
