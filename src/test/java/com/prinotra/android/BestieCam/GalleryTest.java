/*
 * Tests the gallery grid and the full-screen viewer opened from it: listing order, thumbnails,
 * paging by button and by swipe, and the long-press menu's delete, share, single-app send, view
 * and back. start writes three solid 40 x 30 photos into the app's photo folder and gives red the
 * oldest modification time and blue the newest. It then opens the gallery and waits for all three
 * cells, so every test sees them in the order blue, green, red. Each viewer is built from the
 * intent the gallery started. shown masks the viewer's centre pixel so that JPEG color drift does
 * not break the color checks.
 */
package com.prinotra.android.BestieCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.ImageView;

import com.rotating.onsiderate.Strive.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * Opaque pure colors; the red and blue photos are JPEGs and come back only close to these
     * values.
     */
    private static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff;
    private File red, green, blue;
    private GalleryPhotos gallery;
    private GridView grid;

    @Before
    public void start() throws Exception {
        TestEnv.offline();
        TestEnv.startApp();
        File dir = new File(AppMain.photoFolder);
        red = TestEnv.photo(dir, "a.jpg", 40, 30, RED, RED, Bitmap.CompressFormat.JPEG);
        green = TestEnv.photo(dir, "b.png", 40, 30, GREEN, GREEN, Bitmap.CompressFormat.PNG);
        blue = TestEnv.photo(dir, "c.jpg", 40, 30, BLUE, BLUE, Bitmap.CompressFormat.JPEG);
        // Distinct modification times fix the newest-first order the tests rely on.
        red.setLastModified(1_000_000L);
        green.setLastModified(2_000_000L);
        blue.setLastModified(3_000_000L);
        gallery = Robolectric.buildActivity(GalleryPhotos.class).setup().visible().get();
        grid = gallery.findViewById(R.id.gridGallery);
        // Cells load after setup, so the test waits for the adapter and for three laid-out
        // children.
        TestEnv.waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == 3);
    }

    @Test
    public void photosAreListedNewestFirstWithThumbnails() throws Exception {
        assertEquals(3, grid.getAdapter().getCount());
        // Index 0 is the newest file (blue, 3_000_000) and index 2 the oldest (red, 1_000_000).
        assertEquals(blue.getPath(), GalleryPhotos.photoFiles.get(0).getPath());
        assertEquals(red.getPath(), GalleryPhotos.photoFiles.get(2).getPath());
        for (int i = 0; i < 3; i++) {
            View cell = grid.getChildAt(i);
            // Thumbnails load in the background; a cell is done once its image has a drawable and
            // its progress bar is gone.
            TestEnv.waitFor(() -> ((ImageView) cell.findViewById(R.id.ivPhoto)).getDrawable() != null
                    && cell.findViewById(R.id.prgBar).getVisibility() == View.GONE);
        }
    }

    private static int shown(ImageViewer viewer) {
        Bitmap b = viewer.currentView.bitmap;
        // The top bit of each channel is enough to tell the photos apart after JPEG compression.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xff808080;
    }

    @Test
    public void tappedPhotoOpensInTheViewerAndNextPagesOn() throws Exception {
        // A press with no hold is a tap; cell 1 is green.
        TestEnv.press(gallery, grid.getChildAt(1), 0);
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ImageViewer.class.getName(), intent.getComponent().getClassName());
        ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class, intent).setup().visible().get();
        assertEquals(0xff008000, shown(viewer));
        // Next pages to the older photo, red, which is the last in the list.
        viewer.findViewById(R.id.btImgNext).performClick();
        // The old photo fades out and is dropped once it is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(0xff800000, shown(viewer));
        // Red is the last photo, so the Next arrow is hidden.
        assertEquals(View.GONE, viewer.findViewById(R.id.btImgNext).getVisibility());
        viewer.findViewById(R.id.btImgPrev).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(0xff008000, shown(viewer));
        // A swipe to the left pages on.
        View screen = viewer.getWindow().getDecorView();
        // A 200-pixel leftward swipe, from x 300 to 100, with the same event time on both events.
        TestEnv.touch(viewer, screen, MotionEvent.ACTION_DOWN, 300, 200, 0);
        TestEnv.touch(viewer, screen, MotionEvent.ACTION_UP, 100, 200, 0);
        // Checked without idling: the current photo switches at once, and only the old photo's
        // fade needs the looper.
        assertEquals(0xff800000, shown(viewer));
        // Paging back at once, while the green photo still fades out, shows it again.
        viewer.findViewById(R.id.btImgPrev).performClick();
        assertEquals(0xff008000, shown(viewer));
        viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(viewer.isFinishing());
    }

    private Dialog menu(int position) {
        // A hold of twice the long-press timeout opens the cell's menu, which is read back as the
        // latest dialog.
        TestEnv.press(gallery, grid.getChildAt(position), ViewConfiguration.getLongPressTimeout() * 2L);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void deleteAsksAndRemovesOnlyOnYesAndTheViewerPagesWhatIsLeft() throws Exception {
        menu(0).findViewById(R.id.vDelete).performClick();
        // Cancel in the confirmation dialog leaves the blue file in place.
        ShadowDialog.getLatestDialog().findViewById(R.id.btCancel).performClick();
        assertTrue(blue.exists());
        menu(0).findViewById(R.id.vDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btOK).performClick();
        // The file is removed after the click returns, so the test polls for it to vanish.
        TestEnv.waitFor(() -> !blue.exists());
        assertEquals(2, grid.getAdapter().getCount());
        // With blue gone, green moves up to index 0.
        assertEquals(green.getPath(), GalleryPhotos.photoFiles.get(0).getPath());

        // In the viewer of the two photos left, each arrow shows while it leads to a photo.
        TestEnv.press(gallery, grid.getChildAt(0), 0);
        // The viewer opens on green, the first of the two photos left.
        ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class, shadowOf(gallery).getNextStartedActivity()).setup().visible().get();
        viewer.findViewById(R.id.btImgNext).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.btImgPrev).getVisibility());
        viewer.findViewById(R.id.btImgPrev).performClick();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.btImgNext).getVisibility());
        // Back on the first photo, Prev hides while Next shows.
        assertEquals(View.GONE, viewer.findViewById(R.id.btImgPrev).getVisibility());
    }

    @Test
    public void menuSharesTheFileAndCloseEnds() throws Exception {
        menu(1).findViewById(R.id.vMore).performClick();
        // The started activity carries the send intent in its EXTRA_INTENT, and that intent
        // streams the green file.
        Intent send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(green), send.getParcelableExtra(Intent.EXTRA_STREAM));
        menu(2).findViewById(R.id.vInsta).performClick();
        // Cell 2 (red) is sent straight to one named package with the file as its stream.
        Intent insta = shadowOf(gallery).getNextStartedActivity();
        assertEquals("com.instagram.android", insta.getPackage());
        assertEquals(Uri.fromFile(red), insta.getParcelableExtra(Intent.EXTRA_STREAM));
        menu(0).findViewById(R.id.vView).performClick();
        assertNotNull(shadowOf(gallery).getNextStartedActivity());
        // Viewing starts another activity but leaves the gallery open; only the back control
        // finishes it.
        assertFalse(gallery.isFinishing());
        gallery.findViewById(R.id.vBack).performClick();
        assertTrue(gallery.isFinishing());
    }
}
