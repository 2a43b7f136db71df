/*
 * Drives the NativeFunc image engine through its row API. init sets the size, and setRowPixels and
 * getRowPixels move one row of ARGB ints into and out of a numbered slot. The editor and effect
 * calls work on those slots. The tests check which slots copy into which on load, on editor start
 * and on editor end. They also check the results of blur, merge, slim and heal on images a few
 * dozen pixels wide.
 */
package com.prinotra.android.BestieCam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeFuncTest {

    /**
     * At 20 x 10, every x * 10 and y * 10 stays below 256, so each fits one channel byte.
     */
    private static final int W = 20, H = 10;

    /** Loads a W x H photo into slot 0: each pixel's red is its x, green its y. */
    private static void load() {
        NativeFunc.init(W, H);
        for (int y = 0; y < H; y++) {
            int[] row = new int[W];
            // For example, pixel (3, 4) becomes 0xff1e2800: red 30 = 0x1e, green 40 = 0x28.
            for (int x = 0; x < W; x++) row[x] = 0xff000000 | (x * 10) << 16 | (y * 10) << 8;
            NativeFunc.setRowPixels(0, y, row);
        }
    }

    /**
     * The array must be exactly W long; the assertion at the end of slotRules expects an exception
     * for any other length.
     */
    private static int[] row(int slot, int y) {
        int[] row = new int[W];
        NativeFunc.getRowPixels(slot, y, row);
        return row;
    }

    private static void fill(int slot, int color) {
        int[] row = new int[W];
        java.util.Arrays.fill(row, color);
        for (int y = 0; y < H; y++) NativeFunc.setRowPixels(slot, y, row);
    }

    @Test
    public void slotRules() {
        load();
        // After loading slot 0, slots 1 and 3 hold the same rows.
        assertArrayEquals(row(0, 3), row(1, 3));
        assertArrayEquals(row(0, 3), row(3, 3));
        fill(1, 0xff112233);
        // Starting editor 3 copies slot 1 into slots 2 and 3, as the next two assertions show.
        NativeFunc.onStartEditor(3);
        assertEquals(0xff112233, row(2, 4)[5]);
        assertEquals(0xff112233, row(3, 4)[5]);
        fill(2, 0xff445566);
        // Ending with 0 drops the edit: slot 2 shows slot 1's colour again.
        NativeFunc.onEndEditor(0);
        assertEquals(0xff112233, row(2, 4)[5]);
        fill(2, 0xff445566);
        // Ending with 1 keeps the edit: slot 1 takes slot 2's colour, and slot 0 is left as
        // loaded.
        NativeFunc.onEndEditor(1);
        assertEquals(0xff445566, row(1, 4)[5]);
        assertNotEquals(0xff445566, row(0, 4)[5]);
        // A row index of H, one past the last row, and a row array of length H instead of W both
        // throw.
        assertThrows(IllegalArgumentException.class, () -> NativeFunc.getRowPixels(0, H, new int[W]));
        assertThrows(IllegalArgumentException.class, () -> NativeFunc.getRowPixels(0, 0, new int[H]));
    }

    @Test
    public void blurReachesTheLowestRowsOfAPortraitPhoto() {
        // A portrait image, taller than wide, so the check at row 19 is on a row beyond the width.
        NativeFunc.init(10, 20);
        int[] edge = new int[10];
        // Left half black and right half white, with a vertical edge between x 4 and x 5.
        for (int x = 0; x < 10; x++) edge[x] = x < 5 ? 0xff000000 : 0xffffffff;
        for (int y = 0; y < 20; y++) NativeFunc.setRowPixels(0, y, edge);
        NativeFunc.procImageEffect(1, 20, null);
        // One mask byte per pixel, 10 x 20 = 200, all set to 255.
        byte[] everywhere = new byte[200];
        java.util.Arrays.fill(everywhere, (byte) 255);
        NativeFunc.procImageEffect(-2, 0, everywhere);
        int[] bottom = new int[10];
        NativeFunc.getRowPixels(2, 19, bottom);
        // At the bottom row, the two pixels beside the edge must be opaque and mixed to a grey
        // between 60 and 195, neither black nor white.
        for (int x = 4; x <= 5; x++) {
            int grey = bottom[x] & 0xff;
            assertEquals(0xff000000, bottom[x] & 0xff000000);
            assertTrue(grey > 60 && grey < 195);
        }
    }

    @Test
    public void mergeBlendsTheBaseWithSlotThreeByIntensity() {
        NativeFunc.init(W, H);
        // Base in slot 1 is black. Slot 3 is red 200, green 100, blue 50.
        fill(1, 0xff000000);
        fill(3, 0xffc86432);
        NativeFunc.procMergeFilter(1, 0);
        assertEquals(0xff000000, row(2, 0)[0]);
        NativeFunc.procMergeFilter(1, 255);
        assertEquals(0xffc86432, row(2, 0)[0]);
        // At 128, about half of slot 3 is mixed in: 200, 100, 50 become 100, 50, 25, that is
        // 0xff643219.
        NativeFunc.procMergeFilter(1, 128);
        assertEquals(0xff643219, row(2, 0)[0]);
    }

    @Test
    public void slimMovesContentNearTheDragAndFlagOneStartsFromTheUndoBase() {
        load();
        NativeFunc.onStartEditor(24);
        NativeFunc.procImageSlim(10, 5, 12, 5, 0);
        // Content from the left is pushed right: the pixel at the start shows x = 8.
        assertEquals(80, (row(2, 5)[10] >> 16) & 0xff);
        // Row 0 is far from the drag at row 5 and must match slot 0 unchanged.
        assertArrayEquals(row(0, 0), row(2, 0));
        int[] once = row(2, 5);
        NativeFunc.procImageSlim(10, 5, 12, 5, 1);
        // Repeating the drag with flag 1 must give the same row, so the second drag is not applied
        // on top of the first.
        assertArrayEquals(once, row(2, 5));
    }

    @Test
    public void healTakesTheSurroundingSkinOrTheOtherPatchThroughTheMask() {
        NativeFunc.init(W, H);
        // The base is grey everywhere. Editor 25 starts from it, and then a black spot is put at
        // (10, 5) in slot 2.
        fill(1, 0xff808080);
        NativeFunc.onStartEditor(25);
        int[] spot = new int[W];
        java.util.Arrays.fill(spot, 0xff808080);
        spot[10] = 0xff000000;
        NativeFunc.setRowPixels(2, 5, spot);
        // A 3 x 3 mask, all 255.
        byte[] mask = new byte[9];
        java.util.Arrays.fill(mask, (byte) 255);
        NativeFunc.procImageHeal(0, 0, 10, 5, 3, 0, mask);
        // The black spot is healed to the surrounding grey.
        assertEquals(0xff808080, row(2, 5)[10]);

        int[] patch = row(2, 1);
        patch[14] = patch[16] = 0xffff0000;
        NativeFunc.setRowPixels(2, 1, patch);
        // One mask byte is cleared before the second heal.
        mask[5] = 0;
        NativeFunc.procImageHeal(2, 0, 14, 0, 3, 0, mask);
        // The assertions expect the red from x 14 to appear at x 2, while x 4 stays grey.
        assertEquals(0xffff0000, row(2, 1)[2]);
        assertEquals(0xff808080, row(2, 1)[4]);
    }
}
