/*
 * Robolectric tests of the camera screen. Its beauty, whiten, filter and timer settings are
 * restored from PrefSave and saved on each change. Saved photos are turned, mirrored and filtered
 * according to which camera is in use. The compare, help, back and home controls are checked too.
 * Each test starts from an offline app, and open waits until the filter strip is filled before it
 * uses the screen.
 */
package com.prinotra.android.BestieCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prinotra.android.BestieCam.libapi.PrefSave;
import com.rotating.onsiderate.Strive.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BeautyCameraTest {

    @Before
    public void start() {
        TestEnv.offline();
        TestEnv.startApp();
    }

    /**
     * The filter box fills after setup, so a filter clicked before this wait would not exist yet.
     */
    private BeautyCamera open() throws Exception {
        BeautyCamera cam = Robolectric.buildActivity(BeautyCamera.class).setup().get();
        ViewGroup box = cam.findViewById(R.id.vFilterBox);
        TestEnv.waitFor(() -> box.getChildCount() > 0);
        return cam;
    }

    @Test
    public void savedSettingsComeBackAndEachChoiceIsSaved() throws Exception {
        // Settings written before the screen opens must show in its controls: the bar at progress
        // 40 and the timer tag 3S.
        PrefSave.setInt("Camera_Whiten_Value", 40);
        PrefSave.setInt("Camera_Timer_Value", 3);
        BeautyCamera cam = open();
        assertTrue(((ViewGroup) cam.findViewById(R.id.cameraLayout)).getChildAt(0) instanceof GLSurfaceView);
        SeekBar bar = cam.findViewById(R.id.sbWhiten);
        assertEquals(40, bar.getProgress());
        assertEquals("3S", cam.findViewById(R.id.btTimer).getTag());

        cam.findViewById(R.id.vBeauty).performClick();
        cam.findViewById(R.id.ivBeLevel4).performClick();
        assertEquals(4, PrefSave.getInt("Camera_Beauty_Level", -1));
        TestEnv.slide(cam, bar, 70);
        assertEquals(70, PrefSave.getInt("Camera_Whiten_Value", -1));

        cam.findViewById(R.id.vFilter).performClick();
        ((ViewGroup) cam.findViewById(R.id.vFilterBox)).getChildAt(2).performClick();
        assertEquals(2, PrefSave.getInt("Camera_Beauty_Filter", -1));
        assertEquals(View.VISIBLE, cam.findViewById(R.id.vRightBar).getVisibility());
        assertEquals(50, bar.getProgress());

        View timer = cam.findViewById(R.id.btTimer);
        // The timer steps from 3 to 6 and then back to 0, shown as OFF.
        timer.performClick();
        assertEquals(6, PrefSave.getInt("Camera_Timer_Value", -1));
        timer.performClick();
        assertEquals(0, PrefSave.getInt("Camera_Timer_Value", -1));
        assertEquals("OFF", timer.getTag());

        BeautyCamera again = open();
        assertEquals(70, ((SeekBar) again.findViewById(R.id.sbWhiten)).getProgress());
        assertEquals("OFF", again.findViewById(R.id.btTimer).getTag());
    }

    /**
     * Builds a 40x20 JPEG, blue with red on the top-left quarter (x below 20, y below 10), so each
     * turn and mirror puts the red in a different quarter.
     */
    private static byte[] jpeg() {
        Bitmap bmp = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLUE);
        for (int y = 0; y < 10; y++)
            for (int x = 0; x < 20; x++) bmp.setPixel(x, y, Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /**
     * Counts as red only when the red channel beats blue by more than 60, which leaves room for
     * JPEG noise: pure red (255 against 0) passes and pure blue fails.
     */
    private static boolean red(int c) {
        return Color.red(c) > Color.blue(c) + 60;
    }

    /** Waits for the saved photo's media scan, the save's last step. */
    private static void seenByGallery(File photo) throws InterruptedException {
        // Matches only a broadcast whose data equals this photo's file Uri, so broadcasts for
        // other files don't end the wait.
        TestEnv.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> Uri.fromFile(photo).equals(i.getData())));
    }

    @Test
    public void photoIsRotatedMirroredAndFilteredThenSaved() throws Exception {
        // Beauty and whiten at 0 keep the colours as shot, so only the turn, the mirror and the
        // later filter change the pixels.
        PrefSave.setInt("Camera_Beauty_Level", 0);
        PrefSave.setInt("Camera_Whiten_Value", 0);
        BeautyCamera cam = open();
        File front = new File(AppMain.photoFolder, "front.jpg");
        cam.savePhotoAsync(front.getPath(), jpeg(), null);
        seenByGallery(front);
        Bitmap shot = BitmapFactory.decodeFile(front.getPath());
        // The front camera turns the 40x20 JPEG by 270 degrees and mirrors it: the red corner
        // ends at the bottom right.
        assertEquals(20, shot.getWidth());
        assertEquals(40, shot.getHeight());
        // The red quarter becomes a 10x20 block at x 10 to 19 and y 20 to 39, so (15,35) is red
        // and (5,35) beside it is not.
        assertTrue(red(shot.getPixel(15, 35)));
        assertTrue(!red(shot.getPixel(5, 35)));
        int plainBlue = shot.getPixel(5, 5);

        // Switching to the back camera and choosing filter 1 change both the turn and the colour
        // of the next save.
        cam.findViewById(R.id.btSwitch).performClick();
        cam.findViewById(R.id.vFilter).performClick();
        ((ViewGroup) cam.findViewById(R.id.vFilterBox)).getChildAt(1).performClick();
        File back = new File(AppMain.photoFolder, "back.jpg");
        cam.savePhotoAsync(back.getPath(), jpeg(), null);
        seenByGallery(back);
        shot = BitmapFactory.decodeFile(back.getPath());
        // The back camera turns it by 90 degrees without a mirror: the red corner is top right.
        assertTrue(red(shot.getPixel(15, 5)));
        assertTrue(!red(shot.getPixel(5, 5)));
        // The Warm table (orange) at strength 50 tints the blue part.
        int tinted = shot.getPixel(5, 30);
        assertTrue(Color.red(tinted) > Color.red(plainBlue) + 60);
    }

    @Test
    public void compareHelpAndLeave() throws Exception {
        BeautyCamera cam = open();
        View compare = cam.findViewById(R.id.btCompare);
        // While the compare button is held the message reads Original; the up event releases it.
        TestEnv.touch(cam, compare, MotionEvent.ACTION_DOWN, 5, 5, 0);
        assertEquals("Original", ((TextView) cam.findViewById(R.id.tvMessage)).getText().toString());
        TestEnv.touch(cam, compare, MotionEvent.ACTION_UP, 5, 5, 0);

        cam.findViewById(R.id.btCamInfo).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help != null && help.isShowing());
        help.dismiss();

        cam.findViewById(R.id.vBeauty).performClick();
        // With the beauty bar open, Back only closes that bar and leaves the screen running; the
        // home button is what finishes it.
        cam.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, cam.findViewById(R.id.vBeautyBar).getVisibility());
        assertTrue(!cam.isFinishing());
        cam.findViewById(R.id.btHomepage).performClick();
        assertTrue(cam.isFinishing());
    }
}
