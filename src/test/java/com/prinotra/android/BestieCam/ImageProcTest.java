/*
 * Tests the editor's image tools on the 200 x 100 photo that EditorHelper opens, by reading pixels
 * before and after taps, slider moves and drags. Each test starts from a freshly started app and
 * editor. diff measures effects as a distance from the two known colors. Throughout, a preview can
 * be undone with Done, Cancel, item 0 or an undo button, and only Done keeps it. Slim and heal run
 * in the background with no loading dialog, so their tests wait through undoTurnsOn before reading
 * pixels.
 */
package com.prinotra.android.BestieCam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;

import com.rotating.onsiderate.Strive.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageProcTest {

    private EditorHelper e;

    @Before
    public void start() throws Exception {
        TestEnv.offline();
        TestEnv.startApp();
        e = EditorHelper.open(false);
    }

    /**
     * Sums the absolute channel differences, from 0 to 765; for example, SKIN against BLUE gives
     * 168 + 76 + 82 = 326.
     */
    private static int diff(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b));
    }

    /**
     * Slim and heal run in the background with no loading dialog; at the end they turn their
     * undo button on. Waits for that.
     */
    private void undoTurnsOn(int undoId) throws InterruptedException {
        View undo = e.editor.findViewById(undoId);
        // Polls until the button's background comes from that resource, which is how the test sees
        // the button turn on.
        TestEnv.waitFor(() -> shadowOf(undo.getBackground()).getCreatedFromResId() == com.facebook.R.id.search_bar);
    }

    @Test
    public void filterTintsByStrengthItemZeroRestoresAndCancelRestores() throws Exception {
        int[] plain = e.pixels();
        e.tool(R.id.vMbFilter, R.id.vFbSweet);
        e.item(1);
        // Pixel (150, 75) lies in the skin area, outside the blue quarter.
        int full = diff(e.pixel(150, 75), EditorHelper.SKIN);
        assertTrue(full > 40);
        e.slide(20);
        int weak = diff(e.pixel(150, 75), EditorHelper.SKIN);
        // At strength 20 the tint is less than half of item 1's full distance.
        assertTrue(weak > 0 && weak < full / 2);
        e.item(0);
        // Item 0 gives back the exact original pixels, and Cancel after item 2 does too, so
        // previews leave the committed photo alone.
        assertArrayEquals(plain, e.pixels());
        e.item(2);
        e.click(R.id.btEtCancel);
        assertArrayEquals(plain, e.pixels());

        e.click(R.id.vFbSpark);
        e.item(1);
        int kept = e.pixel(150, 75);
        e.click(R.id.btEtDone);
        // Done keeps the previewed pixel, which differs from plain skin.
        assertEquals(kept, e.pixel(150, 75));
        assertNotEquals(EditorHelper.SKIN, kept);
    }

    @Test
    public void autoRetouchItemsMergeAndItemZeroRestoresTheOriginal() throws Exception {
        e.tool(R.id.vMbBeauty, R.id.vBbAutoRet);
        e.item(3);
        int mellow = e.pixel(150, 75);
        assertNotEquals(EditorHelper.SKIN, mellow);
        e.slide(100);
        // Raising the slider to 100 moves the pixel further from skin than item 3's starting
        // strength did.
        assertTrue(diff(e.pixel(150, 75), EditorHelper.SKIN) > diff(mellow, EditorHelper.SKIN));
        e.item(0);
        assertEquals(EditorHelper.SKIN, e.pixel(150, 75));
    }

    @Test
    public void skinLevelsWorkOnTheCommittedPhoto() throws Exception {
        e.tool(R.id.vMbBeauty, R.id.vBbWhiten);
        e.slide(80);
        int white = e.pixel(150, 75);
        // Whitening lifts blue more than 40 above skin's 110, while the blue quarter stays exactly
        // as it was.
        assertTrue(Color.blue(white) > Color.blue(EditorHelper.SKIN) + 40);
        assertEquals(EditorHelper.BLUE, e.pixel(10, 10));
        e.slide(80);
        // Setting the same level again changes nothing, because the level applies to the committed
        // photo and does not stack on the preview.
        assertEquals(white, e.pixel(150, 75));
        e.click(R.id.btEtDone);

        e.click(R.id.vMbEdit);
        e.click(R.id.vImExposure);
        e.slide(50);
        assertTrue(Color.red(e.pixel(150, 75)) > Color.red(white));
        e.click(R.id.btEtCancel);
        // Cancelling the exposure preview returns to the whitened pixel that Done committed.
        assertEquals(white, e.pixel(150, 75));

        e.click(R.id.vMbBeauty);
        e.click(R.id.vBbSmooth);
        e.slide(90);
        // The blue quarter spans x 0 to 99 and y 0 to 49, so (100, 49) is a skin pixel next to
        // blue, and smoothing mixes the two.
        int edge = e.pixel(100, 49);
        assertNotEquals(EditorHelper.SKIN, edge);
        e.click(R.id.btEtCancel);
    }

    @Test
    public void blurBrushAndFocusBlurANonSquarePhoto() throws Exception {
        // The 200 x 100 photo's blue quarter has its edges along x = 100 and y = 50.
        e.tool(R.id.vMbEdit, R.id.vImBlur);
        // A vertical stroke right on the border at x = 100, from y 5 to 40.
        e.drag(100, 5, 100, 40);
        e.click(R.id.btEtDone);
        // Two pixels inside the blue quarter, the stroke mixes blue with skin; (60, 40), far from
        // the stroke, stays pure blue.
        int brushed = e.pixel(98, 20);
        assertTrue(diff(brushed, EditorHelper.BLUE) > 40 && diff(brushed, EditorHelper.SKIN) > 40);
        assertEquals(EditorHelper.BLUE, e.pixel(60, 40));

        e.click(R.id.vImFocus);
        // At no strength the focus blur is gone again.
        e.slide(0);
        // (2, 50) is the first skin row below the quarter, at the left edge.
        assertEquals(EditorHelper.SKIN, e.pixel(2, 50));
        e.slide(50);
        e.click(R.id.btEtDone);
        int outside = e.pixel(2, 50);
        assertTrue(diff(outside, EditorHelper.BLUE) > 40 && diff(outside, EditorHelper.SKIN) > 40);
        assertEquals(EditorHelper.BLUE, e.pixel(60, 40));
    }

    @Test
    public void reshapeWithoutFacesChangesNothing() throws Exception {
        // The flat two-color photo has no faces, so reshape leaves every pixel as it was.
        int[] plain = e.pixels();
        e.tool(R.id.vMbBeauty, R.id.vBbReshape);
        e.slide(80);
        assertArrayEquals(plain, e.pixels());
    }

    @Test
    public void slimWarpsNearTheDragAndUndoRestores() throws Exception {
        int[] plain = e.pixels();
        e.tool(R.id.vMbBeauty, R.id.vBbSlim);
        // A horizontal drag across the border at y 30, from x 90 to 110.
        e.drag(90, 30, 110, 30);
        undoTurnsOn(R.id.btEtExtra);
        int[] slim = e.pixels();
        // Indexes are y * 200 + x: (100, 25) lies near the drag, while (190, 90) and (10, 5) lie
        // far from it.
        assertNotEquals(plain[25 * 200 + 100], slim[25 * 200 + 100]);
        assertEquals(plain[90 * 200 + 190], slim[90 * 200 + 190]);
        assertEquals(plain[5 * 200 + 10], slim[5 * 200 + 10]);
        e.click(R.id.btEtExtra);
        assertArrayEquals(plain, e.pixels());
    }

    @Test
    public void blemishTapAndAcneDragHealNearTheGesture() throws Exception {
        int[] plain = e.pixels();
        e.tool(R.id.vMbBeauty, R.id.vBbBlemish);
        // A drag of zero length is a tap at (100, 50), at the corner of the blue quarter.
        e.drag(100, 50, 100, 50);
        undoTurnsOn(R.id.btEtExtra2);
        int[] healed = e.pixels();
        assertNotEquals(plain[50 * 200 + 100], healed[50 * 200 + 100]);
        // (195, 95) is far from the tap, so it is unchanged.
        assertEquals(plain[95 * 200 + 195], healed[95 * 200 + 195]);
        e.click(R.id.btEtExtra2);
        assertArrayEquals(plain, e.pixels());
        // Leaves the blemish tool before opening the acne tool.
        e.click(R.id.btEtCancel);

        e.click(R.id.vBbHealAcne);
        // Drags from skin at (120, 70) to blue at (40, 20).
        e.drag(120, 70, 40, 20);
        undoTurnsOn(R.id.btEtExtra2);
        int[] acne = e.pixels();
        // The skin patch at the start takes the blue patch from the end of the drag.
        assertTrue(Color.blue(acne[70 * 200 + 120]) > Color.blue(plain[70 * 200 + 120]) + 20);
        // (5, 95), in the bottom-left corner, is far from both ends of the drag.
        assertEquals(plain[95 * 200 + 5], acne[95 * 200 + 5]);
        e.click(R.id.btEtExtra2);
        assertArrayEquals(plain, e.pixels());
    }
}
