/*
 * Robolectric tests of the photo editor, driven through EditorHelper on a 200x100 photo. They
 * check that the first launch retouches the photo, that bars switch and compare shows the original
 * while held, and that crop, rotate, adjust, splash and whiten change pixels while Cancel restores
 * them. Frames and stickers must end up in the saved PNG, saving, sharing and leaving must behave,
 * and locked tools must open the share dialog until Rate unlocks them. Readability is checked by
 * measuring the contrast between each label's text colour and the screen behind it.
 */
package com.prinotra.android.BestieCam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinotra.android.BestieCam.libapi.AppShare;
import com.rotating.onsiderate.Strive.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BeautyEditorTest {

    @Before
    public void start() {
        TestEnv.offline();
        TestEnv.startApp();
    }

    @Test
    public void openedPhotoIsShownAndTheFirstOneRetouched() throws Exception {
        // Opened with true, the editor must show the beauty bar, clear the first-launch flag and
        // retouch the photo, so the pixel at (150,75) no longer holds SKIN.
        EditorHelper e = EditorHelper.open(true);
        assertEquals(200, e.photo().getWidth());
        assertEquals(100, e.photo().getHeight());
        assertEquals(View.VISIBLE, e.editor.findViewById(R.id.vBeautyBar).getVisibility());
        assertFalse(BeautyEditor.isFirstLaunch);
        assertNotEquals(EditorHelper.SKIN, e.pixel(150, 75));

        // Opened again with false, the same pixel keeps its untouched SKIN value, so the retouch
        // came from the first launch alone.
        EditorHelper second = EditorHelper.open(false);
        assertEquals(EditorHelper.SKIN, second.pixel(150, 75));
    }

    @Test
    public void barsSwitchAndCompareShowsTheOriginalWhileHeld() throws Exception {
        EditorHelper e = EditorHelper.open(true);
        e.click(R.id.vMbEdit);
        assertEquals(View.VISIBLE, e.editor.findViewById(R.id.vImageBar).getVisibility());
        assertEquals(View.GONE, e.editor.findViewById(R.id.vBeautyBar).getVisibility());
        e.click(R.id.vMbDecor);
        assertEquals(View.VISIBLE, e.editor.findViewById(R.id.vDecorBar).getVisibility());
        assertEquals(View.GONE, e.editor.findViewById(R.id.vImageBar).getVisibility());

        // Kept so the test can check that releasing compare brings back exactly the retouched
        // pixel.
        int retouched = e.pixel(150, 75);
        View compare = e.editor.findViewById(R.id.btCompare);
        TestEnv.touch(e.editor, compare, MotionEvent.ACTION_DOWN, 5, 5, 0);
        assertEquals(EditorHelper.SKIN, e.pixel(150, 75));
        TestEnv.touch(e.editor, compare, MotionEvent.ACTION_UP, 5, 5, 0);
        assertEquals(retouched, e.pixel(150, 75));
    }

    @Test
    public void barLabelsReadAndTheToolTitleFitsBesideUndo() throws Exception {
        AppShare.resetShared();
        EditorHelper e = EditorHelper.open(false);
        e.click(R.id.vMbEdit);
        e.click(R.id.vMbDecor);
        assertReads(e.editor, e.editor.findViewById(R.id.tvMbEdit));
        assertReads(e.editor, e.editor.findViewById(R.id.vDcFunFace));
        assertNotEquals(shadowOf(((ImageView) e.editor.findViewById(R.id.ivMbEdit)).getDrawable()).getCreatedFromResId(),
                shadowOf(((ImageView) e.editor.findViewById(R.id.ivMbFilter)).getDrawable()).getCreatedFromResId());

        e.tool(R.id.vMbBeauty, R.id.vBbBlemish);
        // Opening the blemish tool must show the second extra button, and the first item label in
        // its box must read against its background.
        assertEquals(View.VISIBLE, e.editor.findViewById(R.id.btEtExtra2).getVisibility());
        assertReads(e.editor, (TextView) ((ViewGroup) ((ViewGroup) e.editor.findViewById(R.id.vItemsBox)).getChildAt(0)).getChildAt(1));
        TextView title = e.editor.findViewById(R.id.tvEtTitle);
        Layout lines = title.getLayout();
        // The title may wrap only at spaces: each line ends either at the end of the text or right
        // after a space, and all the lines together must fit in the top bar's height.
        for (int i = 0; i < lines.getLineCount(); i++) {
            int end = lines.getLineEnd(i);
            assertTrue(end == title.length() || title.getText().charAt(end - 1) == ' ');
        }
        assertTrue(lines.getHeight() <= e.editor.findViewById(R.id.vEtTopBar).getHeight());
    }

    /** Every pixel that the screen shows behind the label's text contrasts with the text by at least 3:1. */
    private static void assertReads(Activity activity, TextView label) {
        ColorStateList colors = label.getTextColors();
        int text = label.getCurrentTextColor();
        // The text is made transparent only for the capture, so the screenshot holds just the
        // background; the whole ColorStateList is put back, not the single current colour, so the
        // state colours survive.
        label.setTextColor(Color.TRANSPARENT);
        Bitmap screen = TestEnv.screen(activity);
        label.setTextColor(colors);
        int[] at = new int[2];
        label.getLocationInWindow(at);
        Layout l = label.getLayout();
        // The box spans the first line's left edge and width and the whole layout height, in
        // window coordinates, so only as wide as the first line is tested.
        int left = at[0] + label.getTotalPaddingLeft() + (int) l.getLineLeft(0);
        int top = at[1] + label.getTotalPaddingTop();
        for (int y = top; y < top + l.getHeight(); y++)
            for (int x = left; x < left + (int) l.getLineWidth(0); x++) {
                double a = luminance(text), b = luminance(screen.getPixel(x, y));
                // The contrast ratio is (lighter + 0.05) / (darker + 0.05): white on black gives
                // 1.05 / 0.05 = 21, and the label fails as soon as one pixel gives less than 3.
                assertTrue(label.getText() + " at " + x + "," + y, (Math.max(a, b) + 0.05) / (Math.min(a, b) + 0.05) >= 3);
            }
    }

    /**
     * Relative luminance from 0 to 1: each sRGB channel is scaled to 0..1, linearised (divided by
     * 12.92 at or below 0.03928, raised to the 2.4 power above) and weighted. White gives 0.2126 +
     * 0.7152 + 0.0722 = 1, black gives 0.
     */
    private static double luminance(int c) {
        double l = 0;
        int[] channels = { Color.red(c), Color.green(c), Color.blue(c) };
        double[] weights = { 0.2126, 0.7152, 0.0722 };
        for (int i = 0; i < 3; i++) {
            double v = channels[i] / 255.0;
            l += weights[i] * (v <= 0.03928 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4));
        }
        return l;
    }

    @Test
    public void cropRotateAndAdjustChangeThePhotoAndCancelRestoresIt() throws Exception {
        EditorHelper e = EditorHelper.open(false);
        e.tool(R.id.vMbEdit, R.id.vImCrop);
        // Crop option 2 must leave a square photo, and rotate option 0 below must swap width and
        // height.
        e.item(2);
        e.click(R.id.btEtDone);
        assertEquals(e.photo().getWidth(), e.photo().getHeight());

        e.click(R.id.vImRotate);
        int w = e.photo().getWidth(), h = e.photo().getHeight();
        e.item(0);
        e.click(R.id.btEtDone);
        assertEquals(h, e.photo().getWidth());
        assertEquals(w, e.photo().getHeight());

        int[] before = e.pixels();
        e.click(R.id.vImAdjust);
        e.item(0);
        e.slide(90);
        // Cancel after a strong adjustment must restore every pixel exactly.
        e.click(R.id.btEtCancel);
        assertArrayEquals(before, e.pixels());
        // Adjust at its neutral values leaves the photo as it was.
        e.click(R.id.vImAdjust);
        // Item 1 applied with its slider untouched must leave every pixel unchanged.
        e.item(1);
        e.click(R.id.btEtDone);
        assertArrayEquals(before, e.pixels());

        e.click(R.id.vImAdjust);
        e.item(0);
        e.slide(90);
        e.click(R.id.btEtDone);
        // Compared with the original's last pixel, the pixel near the bottom-right corner must
        // gain more than 20 in green.
        int c = e.pixel(e.photo().getWidth() - 5, e.photo().getHeight() - 5);
        assertTrue(Color.green(c) > Color.green(before[before.length - 1]) + 20);
    }

    @Test
    public void splashRegionMovesAndGreysAroundItAndTheWhitenBrushWhitensItsStroke() throws Exception {
        EditorHelper e = EditorHelper.open(false);
        e.tool(R.id.vMbEdit, R.id.vImSplash);
        assertEquals(EditorHelper.SKIN, e.pixel(140, 50));
        // Dragged from its middle, the colour region moves onto the blue quarter.
        e.drag(100, 50, 40, 25);
        e.click(R.id.btEtDone);
        assertEquals(EditorHelper.BLUE, e.pixel(20, 25));
        int grey = e.pixel(140, 50);
        assertTrue(Math.abs(Color.red(grey) - Color.blue(grey)) < 40);

        e.click(R.id.vImWhiten);
        int[] before = e.pixels();
        // The whiten stroke runs from (120,20) to (190,80), so (155,50) on it must gain more than
        // 20 in blue while (5,95), far from it, stays identical; pixels are indexed y * 200 + x in
        // the 200-wide photo.
        e.drag(120, 20, 190, 80);
        e.click(R.id.btEtDone);
        int[] after = e.pixels();
        int x = 155, y = 50;
        assertTrue(Color.blue(after[y * 200 + x]) > Color.blue(before[y * 200 + x]) + 20);
        assertEquals(before[95 * 200 + 5], after[95 * 200 + 5]);
    }

    @Test
    public void frameAndStickerAreBakedIntoTheSavedPhoto() throws Exception {
        EditorHelper e = EditorHelper.open(false);
        e.tool(R.id.vMbDecor, R.id.vDcFrame);
        e.item(1);
        e.click(R.id.btEtDone);

        e.click(R.id.vDcSticker);
        e.item(0);
        assertEquals(View.VISIBLE, e.editor.findViewById(R.id.vStickerBar).getVisibility());
        GridView grid = e.editor.findViewById(R.id.vQckGrid);
        TestEnv.press(e.editor, grid.getChildAt(0), 0);
        e.settle();
        // The sticker lands at a random place, maybe under the sticker bar: tapping the category
        // again closes the bar, then the sticker is dragged by the part that the photo view shows
        // onto the middle of the photo.
        e.item(0);
        assertEquals(View.GONE, e.editor.findViewById(R.id.vStickerBar).getVisibility());
        Bitmap screen = TestEnv.screen(e.editor);
        int[] at = new int[2];
        e.view().getLocationInWindow(at);
        // Sums the view coordinates of every sticker-red pixel on screen inside the photo view,
        // and the average of those is the sticker's centre.
        long sx = 0, sy = 0, n = 0;
        for (int y = 0; y < e.view().getHeight(); y++)
            for (int x = 0; x < e.view().getWidth(); x++)
                if (stickerRed(screen.getPixel(at[0] + x, at[1] + y))) { sx += x; sy += y; n++; }
        float[] to = { 100, 50 };
        // The photo's centre (100,50) is mapped through the view's photo matrix into view
        // coordinates, which become the drag's end point.
        e.view().getPhotoMatrix().mapPoints(to);
        e.dragOnView(new float[] { sx / (float) n, sy / (float) n, to[0], to[1] });
        e.click(R.id.btEtDone);

        e.click(R.id.btSave);
        assertEquals(View.VISIBLE, e.editor.findViewById(R.id.saveLayout).getVisibility());
        File saved = new File(e.editor.photoPath);
        assertTrue(saved.getPath().startsWith(AppMain.photoFolder) && saved.getName().endsWith(".png"));
        assertEquals("File: " + saved.getName(), ((TextView) e.editor.findViewById(R.id.tvSvFile)).getText().toString());
        Bitmap out = BitmapFactory.decodeFile(saved.getPath());
        // A pixel one row below the top middle must be strongly blue, which shows that frame 1 was
        // drawn into the file.
        int edge = out.getPixel(out.getWidth() / 2, 1);
        assertTrue(Color.blue(edge) > 180 && Color.red(edge) < 80);
        int[] px = new int[out.getWidth() * out.getHeight()];
        out.getPixels(px, 0, out.getWidth(), 0, 0, out.getWidth(), out.getHeight());
        int sticker = 0;
        for (int c : px) if (stickerRed(c)) sticker++;
        // More than 50 sticker-red pixels must be in the file, so the sticker was baked into the
        // photo and not only drawn on screen.
        assertTrue(sticker > 50);
    }

    /**
     * A narrow colour band (red over 200, green under 60, blue 61 to 139) that is used both on the
     * screen and in the saved file.
     */
    private static boolean stickerRed(int c) {
        return Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) > 60 && Color.blue(c) < 140;
    }

    @Test
    public void saveShareAndLeaveWithUnsavedChanges() throws Exception {
        EditorHelper e = EditorHelper.open(false);
        e.click(R.id.btSave);
        Dialog saved = ShadowDialog.getLatestDialog();
        assertTrue(saved.isShowing());
        saved.dismiss();
        e.click(R.id.btSvShmore);
        Intent chooser = shadowOf(e.editor).getNextStartedActivity();
        // The share-more button starts a chooser whose inner intent is ACTION_SEND carrying the
        // saved file's Uri.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(e.editor.photoPath)), send.getParcelableExtra(Intent.EXTRA_STREAM));
        e.click(R.id.btSvInsta);
        assertEquals("com.instagram.android", shadowOf(e.editor).getNextStartedActivity().getPackage());
        e.click(R.id.btSvBack);

        e.tool(R.id.vMbEdit, R.id.vImRotate);
        e.item(0);
        e.click(R.id.btEtDone);
        // After an unsaved rotation, Back asks first: Cancel keeps the editor open and No finishes
        // it.
        e.editor.findViewById(R.id.vBack).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.btCancel).performClick();
        assertFalse(e.editor.isFinishing());
        e.editor.findViewById(R.id.vBack).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btNo).performClick();
        assertTrue(e.editor.isFinishing());
    }

    @Test
    public void lockedToolsOpenTheShareDialogAndRatingUnlocksThem() throws Exception {
        AppShare.resetShared();
        EditorHelper e = EditorHelper.open(false);
        // With the shares reset, the Taller tool is locked: the edit layout stays hidden and the
        // share dialog shows instead.
        e.click(R.id.vBbTaller);
        assertEquals(View.GONE, e.editor.findViewById(R.id.editLayout).getVisibility());
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        share.findViewById(R.id.btRate).performClick();
        assertFalse(AppShare.isFeaLock(AppShare.counter));
        e.click(R.id.vBbTaller);
        assertEquals(View.VISIBLE, e.editor.findViewById(R.id.editLayout).getVisibility());
        // Once Rate has unlocked it, the tool opens and the editor's currentMode becomes 27.
        assertEquals(27, e.editor.currentMode);
    }
}
