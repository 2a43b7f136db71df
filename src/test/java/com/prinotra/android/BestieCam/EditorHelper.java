package com.prinotra.android.BestieCam;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.rotating.onsiderate.Strive.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Drives the photo editor as a person does: open a photo, pick a bar, a tool and its items. */
final class EditorHelper {

    /**
     * Opaque ARGB; the photo and the checks use it as the color of the three skin quarters.
     */
    static final int SKIN = 0xFFC88C6E;
    /**
     * Opaque ARGB color of the top-left quarter, x 0..99 and y 0..49 of the 200 x 100 photo.
     */
    static final int BLUE = 0xFF2040C0;

    final BeautyEditor editor;

    private EditorHelper(BeautyEditor editor) {
        this.editor = editor;
    }

    /** Opens a 200 x 100 photo (blue top-left quarter, skin elsewhere) as an outside app would. */
    static EditorHelper open(boolean firstLaunch) throws Exception {
        // Blue spans x < 100 and y < 50, so a pixel such as (150, 75) is skin and (10, 10) is
        // blue.
        File file = TestEnv.photo(RuntimeEnvironment.getApplication().getCacheDir(), "in.png", 200, 100, BLUE, SKIN,
                Bitmap.CompressFormat.PNG);
        // The flag is static, so it is set before the activity is built and stays set for any
        // later editor in the same run.
        BeautyEditor.isFirstLaunch = firstLaunch;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BeautyEditor.class)
                .putExtra("Mode", "EXTERNAL").setData(Uri.fromFile(file));
        EditorHelper h = new EditorHelper(Robolectric.buildActivity(BeautyEditor.class, intent).setup().visible().get());
        h.settle();
        return h;
    }

    MEditorView view() {
        // getChildAt gives null while the layout has no child, so callers must go through settle()
        // before they use the view.
        return (MEditorView) editor.photoLayout.getChildAt(0);
    }

    Bitmap photo() {
        return view().photo;
    }

    int pixel(int x, int y) {
        return photo().getPixel(x, y);
    }

    /** Waits for the photo and for every loading dialog to go. */
    void settle() throws InterruptedException {
        // The null checks come first, so photo() is never called on a missing view.
        TestEnv.waitFor(() -> view() != null && photo() != null && AppUtil.loadingDialog == null);
    }

    void click(int id) throws InterruptedException {
        // Every action is followed by settle(), so the next step sees the finished result and not
        // a half-done background job.
        editor.findViewById(id).performClick();
        settle();
    }

    /** Opens a tool from its bar. */
    void tool(int barTab, int toolId) throws InterruptedException {
        click(barTab);
        click(toolId);
    }

    void item(int index) throws InterruptedException {
        ((ViewGroup) editor.findViewById(R.id.vItemsBox)).getChildAt(index).performClick();
        settle();
    }

    /** Taps the slider where it shows the value and lets go. */
    void slide(int value) throws InterruptedException {
        // The helper moves the bar through the window, so listeners see a real touch instead of a
        // bare setProgress call.
        TestEnv.slide(editor, editor.findViewById(R.id.sbMainVal), value);
        settle();
    }

    /** A one-finger gesture on the editor, from and to photo pixels. */
    void drag(float x1, float y1, float x2, float y2) throws InterruptedException {
        float[] pts = { x1, y1, x2, y2 };
        // mapPoints rewrites pts in place from photo pixels to view coordinates, so the tests can
        // name photo pixels whatever the zoom or offset.
        view().getPhotoMatrix().mapPoints(pts);
        dragOnView(pts);
    }

    /** A one-finger gesture through the window, from (pts[0], pts[1]) to (pts[2], pts[3]) on the editor view. */
    void dragOnView(float[] pts) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        TestEnv.touch(editor, view(), MotionEvent.ACTION_DOWN, pts[0], pts[1], t);
        // The midpoint move guarantees at least one move between down and up, even when the start
        // and end points are the same.
        TestEnv.touch(editor, view(), MotionEvent.ACTION_MOVE, (pts[0] + pts[2]) / 2, (pts[1] + pts[3]) / 2, t);
        TestEnv.touch(editor, view(), MotionEvent.ACTION_MOVE, pts[2], pts[3], t);
        TestEnv.touch(editor, view(), MotionEvent.ACTION_UP, pts[2], pts[3], t);
        settle();
    }

    int[] pixels() {
        Bitmap p = photo();
        // Row-major with a stride of one row: pixel (x, y) sits at y * width + x, so (100, 25) in
        // a 200-wide photo is index 5100.
        int[] px = new int[p.getWidth() * p.getHeight()];
        p.getPixels(px, 0, p.getWidth(), 0, 0, p.getWidth(), p.getHeight());
        return px;
    }
}
