package com.prinotra.android.BestieCam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.SeekBar;

import com.prinotra.android.BestieCam.libapi.LibNet;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import appserver.AppServer;

/** What the tests share: the app's start, the app server and waiting on background work. */
final class TestEnv {

    private TestEnv() {
    }

    /** Starts the app server replacement on loopback and points LibNet at it. */
    static AppServer startServer() throws Exception {
        // Port 0 takes any free port. The data folder is resolved from the working directory.
        AppServer server = new AppServer(new File("stubs/appserver"), 0);
        // Must be set before startApp, which reads LibNet.baseUrl when it starts.
        LibNet.baseUrl = server.baseUrl();
        return server;
    }

    /** No server: LibNet points at a closed loopback port. */
    static void offline() {
        LibNet.baseUrl = "http://127.0.0.1:9";
    }

    /** Declares a front and a back camera and starts the app's home screen. */
    static AppMain startApp() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Camera id 0 is the front camera and id 1 the back, for code that opens a camera by id.
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, back);
        // setup() takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(AppMain.class).setup().get();
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Runs what background work has posted to the main thread. The sleep gives that work
            // real time to go on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more pass runs anything posted by the step that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the activity's window shows now, drawn into a bitmap. */
    static Bitmap screen(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // The window must already be laid out, since a width or height of 0 makes createBitmap
        // throw.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        return shot;
    }

    /** A finger at (x, y) on the view as it is laid out now, given to the activity at that point of the window as the screen does. */
    static void touch(Activity activity, View view, int action, float x, float y, long downTime) {
        // Settles pending layout first, so the view's position in the window is current.
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        MotionEvent ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, at[0] + x, at[1] + y, 0);
        activity.dispatchTouchEvent(ev);
        // The event is recycled only after dispatch has returned.
        ev.recycle();
    }

    /** Taps the slider where it shows the value and lets go. */
    static void slide(Activity activity, SeekBar bar, int value) {
        shadowOf(Looper.getMainLooper()).idle();
        int track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        // For example, width 300 with 20 padding each side gives a track of 260, so value 50 of
        // max 100 is at 20 + 130 = 150.
        float x = bar.getPaddingLeft() + Math.round(value * track / (float) bar.getMax());
        long t = SystemClock.uptimeMillis();
        touch(activity, bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, t);
        // Down and up at the same spot and time make a tap, not a drag.
        touch(activity, bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, t);
    }

    /** A finger held on the middle of the view for the given time, then lifted; the clock runs on past the press. */
    static void press(Activity activity, View view, long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        touch(activity, view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, t);
        // Advances the looper clock, so timed callbacks such as long-press detection fire as if
        // the finger were held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        touch(activity, view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, t);
        // Waits past the pressed-state duration so that the view's release has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration() + 10));
    }

    /** A w x h photo file: the top-left quarter one colour, the rest another. */
    static File photo(File dir, String name, int w, int h, int corner, int rest, Bitmap.CompressFormat format) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(rest);
        // Odd sizes round down: a 40 x 20 photo gets a 20 x 10 corner. JPEG stays lossy even at
        // quality 100, so colours read back only close.
        for (int y = 0; y < h / 2; y++)
            for (int x = 0; x < w / 2; x++) bmp.setPixel(x, y, corner);
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(format, 100, out);
        }
        return f;
    }
}
