/*
 * Shows one photo full screen, either a single file or an item of the shared gallery list, and
 * lets the user page through that list with the prev/next buttons or a horizontal swipe. onCreate
 * reads the intent extras and calls showPhoto with dir 0. The buttons and onTouchEvent first
 * change position and then call showPhoto with dir 1 or 2. showPhoto builds a new TouchImageView
 * for each photo, fades out the old one and flies the new one in. The list views holds every view
 * added to photoLayout, and their bitmaps are recycled when a hidden view is pruned on a later
 * page or in onDestroy.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.rotating.onsiderate.Strive.R;
import com.prinotra.android.BestieCam.libapi.AdsMgr;
import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.BitmapHelper;
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.PhotoFile;

import java.util.ArrayList;
import java.util.List;

public class ImageViewer extends Activity{
    public static String TAG = "ImageViewer";
    /**
     * Set in onCreate and used as the Context for toasts and for each new TouchImageView.
     */
    public static ImageViewer instance;

    public ViewGroup photoLayout;
    public ImageButton prevButton;
    public ImageButton nextButton;
    public TouchImageView currentView;
    /**
     * Views still attached to photoLayout, oldest first; each one holds the bitmap it displays,
     * which is recycled when it leaves this list.
     */
    public List<TouchImageView> views = new ArrayList<TouchImageView>();

    public boolean galleryMode = false;
    public List<PhotoFile> photos = null;
    /**
     * Index into photos of the photo on screen; it stays -1 outside gallery mode, and every change
     * to it is guarded to stay within 0 and photos.size()-1.
     */
    public int position = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer);
        instance = this;

        initViews();

        try{
            // A missing extras bundle or Mode extra throws NullPointerException, and a non-numeric
            // Position throws NumberFormatException; both land in the catch below, which shows a
            // toast and closes the screen.
            Bundle bundle = getIntent().getExtras();
            String mode = bundle.getString("Mode");
            String photo = bundle.getString("PhotoFile");
            if (mode.equals("Gallery")) {
                galleryMode = true;
                position = Integer.parseInt(bundle.getString("Position"));
                // Assigns a reference to the same list object GalleryPhotos holds, so later paging
                // reads whatever that list contains at the time.
                photos = GalleryPhotos.photoFiles;
            } else {
                // Here photos stays null and position stays -1, so the paging buttons are hidden
                // and onTouchEvent skips swiping.
                prevButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
            }

            // The first photo comes from the PhotoFile extra rather than photos.get(position); dir
            // 0 skips pruning and animation and leaves button visibility as the layout set it.
            showPhoto(photo, 0);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    public void initViews() {
        photoLayout = (ViewGroup) findViewById(R.id.photoLayout);

        prevButton = (ImageButton) findViewById(R.id.btImgPrev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At position 0 the click does nothing, so the index can't go negative.
                if (position > 0) {
                    // re display
                    --position;

                    String photo = photos.get(position).getPath();
                    showPhoto(photo, 2);
                }
            }
        });

        nextButton = (ImageButton) findViewById(R.id.btImgNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With 5 photos at position 4, the test 4 < 4 fails and the click is ignored.
                if (position < photos.size()-1) {
                    // re display
                    ++position;

                    String photo = photos.get(position).getPath();
                    showPhoto(photo , 1);
                }
            }
        });
    }

    /**
     * For dir 1 or 2 the caller must already have set position to the index of photo, because the
     * button updates below read position and photos.size().
     */
    public void showPhoto(String photo, int dir/* 0:first, 1:next, 2:prev */) {
        try {
            if (dir != 0) {
                // remove hidden views
                int i = 0;
                // Removes and recycles every view already hidden (GONE) but always keeps at least
                // one entry. The view faded out on the previous call is usually the one removed
                // now; a view still fading (paging again within 500 ms) stays until a later call.
                while (views.size() > 1 && i < views.size()) {
                    TouchImageView tv = views.get(i);
                    if (tv.getVisibility() == View.GONE) {
                        views.remove(i);
                        photoLayout.removeView(tv);
                        if (!tv.bitmap.isRecycled()) {
                            tv.bitmap.recycle();
                        }
                        tv.bitmap = null;
                    } else {
                        ++i;
                    }
                }
                // The old view is faded rather than removed so the outgoing and incoming images
                // overlap during the transition.
                if (currentView != null && currentView.getVisibility() == View.VISIBLE) {
                    AnimLib.fadeOut(currentView, 500);
                }
            }

            // A failed decode closes the whole viewer, even in the middle of a gallery.
            Bitmap bmp = BitmapHelper.decodeBitmapFromFile(photo, 1);
                if (bmp == null) {
                    Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                Log.showMsg(String.format("Image W=%d, H=%d", bmp.getWidth(), bmp.getHeight()));
                // Each photo gets a fresh view stacked on top of the earlier ones, and it becomes
                // currentView so later touches reach it.
                currentView = new TouchImageView(instance, bmp);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                photoLayout.addView(currentView, lp);
                views.add(currentView);

                if (dir == 1) {
                    AnimLib.flyIn(currentView, 300L, AnimLib.Direction.RIGHT);
                    // Moving forward can only hide "next" and reveal "prev", and moving back the
                    // reverse.
                    if (position >= (photos.size()-1)) {
                        nextButton.setVisibility(View.GONE);
                    }
                    if (position > 0) {
                        prevButton.setVisibility(View.VISIBLE);
                    }
                } else if (dir == 2) {
                    AnimLib.flyIn(currentView, 300L, AnimLib.Direction.LEFT);
                    // Example with 3 photos: moving back from 1 to 0 hides prev, and 0 < 2 shows
                    // next.
                    if (position <= 0) {
                        prevButton.setVisibility(View.GONE);
                    }
                    if (position < (photos.size()-1)) {
                        nextButton.setVisibility(View.VISIBLE);
                    }
                }
        } catch (Exception e) {
            // Failures are only logged, so the screen keeps whatever views and buttons it had.
            e.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "### onPause().....");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "### onResume().....");
        ViewGroup adsLayout = (ViewGroup) findViewById(R.id.adsLayout);
        AdsMgr.showAdsBanner(instance, adsLayout);
        AdsMgr.showAdsInsters(instance);
    }

    @Override
    protected void onDestroy() {
        try {
            // Detaches all views and then recycles every bitmap still held, the current one
            // included; exceptions are caught so super.onDestroy always runs.
            photoLayout.removeAllViews();
            for (int i=0; i<views.size(); i++) {
                TouchImageView tv = views.get(i);
                if (!tv.bitmap.isRecycled()) {
                    tv.bitmap.recycle();
                }
                tv.bitmap = null;
            }
            views.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Returning true stops the default back handling after finish.
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * X of the first finger at ACTION_DOWN; -1 means no gesture, and 0 marks a gesture that became
     * multi-touch, so the swipe test touchStartX > 0 fails for both.
     */
    public int touchStartX = -1;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (galleryMode) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    touchStartX = (int) event.getX();
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN: {
                    // A second finger turns this gesture into a pinch, so it must not also page.
                    touchStartX = 0;
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if (touchStartX > 0) {
                        int newPos = position;
                        int pos2 = (int) event.getX();
                        // 150-pixel threshold: a swipe that starts at 600 and lifts at 400 gives
                        // 200 and moves to the next photo, while lifting at 500 gives 100 and does
                        // nothing.
                        if ((touchStartX - pos2) > 150) {
                            // next
                            if (position < photos.size() - 1) {
                                ++newPos;
                            }
                        } else if ((touchStartX - pos2) < -150) {
                            // prev
                            if (position > 0) {
                                --newPos;
                            }
                        }
                        if (newPos != position) {
                            // A higher index counts as moving forward (dir 1), so the new photo
                            // flies in from the right.
                            int dir = (newPos > position) ? 1 : 2;
                            position = newPos;
                            String photo = photos.get(position).getPath();
                            showPhoto(photo, dir);
                            // Returning here skips both the touchStartX reset and handleTouch, so
                            // the new view never receives this ACTION_UP; the next ACTION_DOWN
                            // overwrites touchStartX.
                            return true;
                        }
                    }
                    touchStartX = -1;
                    break;
                }
            }
        }

        // Every event that does not page, including each move of a swipe, also drives pinch zoom
        // on the current view.
        currentView.handleTouch(event);
        return super.onTouchEvent(event);
    }

    /**
     * ImageView drawn through baseMatrix, the live transform; savedMatrix is a snapshot taken when
     * a gesture starts, so each move is applied to that snapshot instead of piling up.
     */
    class TouchImageView extends ImageView {
        public Context context = null;
        public Bitmap bitmap = null;

        private Matrix baseMatrix = new Matrix();   // Default
        private Matrix savedMatrix = new Matrix();  // Last pos

        /**
         * Gesture state: ACTION_DOWN sets DRAG, a second finger far enough apart sets ZOOM, and
         * any lift resets it to NONE.
         */
        private static final int NONE = 0;
        private static final int DRAG = 1;
        private static final int ZOOM = 2;
        private int mode = NONE;

        // Remember some things for zooming
        private PointF start = new PointF();
        private PointF mid = new PointF();
        private float oldDist = 1f;
        private float rotation = 0f;

        public TouchImageView(Context context, Bitmap bitmap) {
            super(context);
            this.context = context;
            fitToScreen(bitmap);
        }

        /**
         * Centers the bitmap on the screen, then scales it down to screen width if it is wider.
         * Example: a 1080x1920 screen and a 2160x1440 bitmap translate by (-540, 240), and the 0.5
         * scale about (540, 960) places it at x 0 to 1080 and y 600 to 1320. Narrower images are
         * never enlarged, and height is not checked.
         */
        public void fitToScreen(Bitmap bitmap) {
            this.bitmap = bitmap;

            setScaleType(ScaleType.MATRIX);
            setImageBitmap(this.bitmap);
            final int screenWidth = AppMain.screenWidth;
            final int screenHeight = AppMain.screenHeight;

            int centerX = screenWidth / 2;
            int distX = centerX - (bitmap.getWidth() / 2);
            int centerY = screenHeight / 2;
            int distY = centerY - (bitmap.getHeight() / 2);
            baseMatrix.postTranslate(distX, distY);
            int imageWidth = bitmap.getWidth();
            if (imageWidth > screenWidth) {
                float scaleWidth = ((float) screenWidth / imageWidth);
                baseMatrix.postScale(scaleWidth, scaleWidth, centerX, centerY);
            }

            setImageMatrix(baseMatrix);
        }

        public void handleTouch(MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    savedMatrix.set(baseMatrix);
                    start.set(event.getX(), event.getY());
                    mode = DRAG;
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN: {
                    // Fingers less than 10 px apart don't start a zoom, so the scale ratio is
                    // never computed from a near-zero distance.
                    oldDist = AppUtil.spacing(event);
                    if (oldDist > 10f) {
                        savedMatrix.set(baseMatrix);
                        midPoint(mid, event);
                        mode = ZOOM;
                    }
                    rotation = AppUtil.rotation(event);

                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP: {
                    mode = NONE;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (mode == DRAG) {
                        baseMatrix.set(savedMatrix);
                    } else if (mode == ZOOM) {
                        float newDist = AppUtil.spacing(event);
                        if (newDist > 10f) {
                            baseMatrix.set(savedMatrix);
                            float dx = event.getX() - start.x;
                            float dy = event.getY() - start.y;
                            baseMatrix.postTranslate(dx, dy);
                            // Scale is relative to the spread at the second finger's touch: 200 px
                            // growing to 300 px gives 1.5, applied about the midpoint saved then.
                            float scale = newDist / oldDist;
                            baseMatrix.postScale(scale, scale, mid.x, mid.y);
                            setImageMatrix(baseMatrix);
                        }
                    }

                    // Redraws the container after any move so the new matrix appears.
                    photoLayout.invalidate();
                    break;
                }
            }
        }

        /** Calculate the mid point of the first two fingers */
        private void midPoint(PointF point, MotionEvent event) {
            // Sums pointers 0 and 1 and halves each axis, so fingers at (100, 200) and (300, 400)
            // give (200, 300).
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            point.set(x / 2, y / 2);
        }
    }

}
