/*
 * Tests the libapi helpers under Robolectric, each on inputs it builds itself: bitmap decoding and
 * EXIF rotation on small photos written by TestEnv.photo into the cache dir, the share-lock
 * counters under several config strings, the int and long codes, the dots spinner, copying files
 * out of the asset pack, and the NewsItem stream format. The share test calls PrefSave.init before
 * any AppShare call. The pack test starts the app offline before it calls ResMgr.
 */
package com.prinotra.android.BestieCam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.prinotra.android.BestieCam.libapi.AppShare;
import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.BitmapHelper;
import com.prinotra.android.BestieCam.libapi.LoadingView;
import com.prinotra.android.BestieCam.libapi.NewsItem;
import com.prinotra.android.BestieCam.libapi.PrefSave;
import com.prinotra.android.BestieCam.libapi.ResMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LibapiRulesTest {

    /**
     * The Robolectric application's cache dir, where every test photo and pack copy here is
     * written.
     */
    private static File dir() {
        return RuntimeEnvironment.getApplication().getCacheDir();
    }

    @Test
    public void decodingFitsTheMaximumSizeAndGivesAnEditableBitmap() throws Exception {
        // A 400 x 200 JPEG with its top-left 200 x 100 quarter red and the rest blue.
        File f = TestEnv.photo(dir(), "big.jpg", 400, 200, 0xffff0000, 0xff0000ff, Bitmap.CompressFormat.JPEG);
        Bitmap fit = BitmapHelper.decodeBitmapFromFile(f.getPath(), 100, 100);
        // 400 x 200 fitted into 100 x 100 keeps the 2:1 shape, so width is the limit: 100 x 50.
        assertEquals(100, fit.getWidth());
        assertEquals(50, fit.getHeight());
        assertTrue(fit.isMutable());
        assertEquals(Bitmap.Config.ARGB_8888, fit.getConfig());
        // When the limits are larger than the photo, the test expects no upscaling: the width
        // stays 400.
        Bitmap small = BitmapHelper.decodeBitmapFromFile(f.getPath(), 1280, 1600);
        assertEquals(400, small.getWidth());
    }

    @Test
    public void exifOrientationTurnsThePhotoUpright() throws Exception {
        File f = TestEnv.photo(dir(), "turned.jpg", 40, 20, 0xffff0000, 0xff0000ff, Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(f.getPath());
        // The rotate-90 tag is saved into the file before decoding, so modifyOrientation has to
        // read it from the path.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Bitmap raw = BitmapHelper.decodeBitmapFromFile(f.getPath(), 1);
        Bitmap upright = BitmapHelper.modifyOrientation(raw, f.getPath());
        // A quarter turn swaps the sides: 40 x 20 becomes 20 x 40.
        assertEquals(20, upright.getWidth());
        assertEquals(40, upright.getHeight());
        // Turned clockwise: the red top-left corner goes to the top right.
        assertEquals(0xff, (upright.getPixel(15, 5) >> 16) & 0xff, 40);
        File plain = TestEnv.photo(dir(), "plain.jpg", 40, 20, 0xffff0000, 0xff0000ff, Bitmap.CompressFormat.JPEG);
        Bitmap same = BitmapHelper.decodeBitmapFromFile(plain.getPath(), 1);
        // With no orientation tag, the same Bitmap instance is expected back, so the check is by
        // identity, not by pixels.
        assertTrue(same == BitmapHelper.modifyOrientation(same, plain.getPath()));
    }

    @Test
    public void shareLockRules() {
        PrefSave.init(RuntimeEnvironment.getApplication());
        // Under the default config the feature starts locked, one share unlocks it, and
        // resetShared locks it again.
        assertTrue(AppShare.isFeaLock(AppShare.counter));
        AppShare.setShared(AppShare.counter);
        assertFalse(AppShare.isFeaLock(AppShare.counter));
        assertEquals(1, AppShare.getShared(AppShare.counter));
        AppShare.resetShared();
        assertTrue(AppShare.isFeaLock(AppShare.counter));

        // Under "2-0" the assertions expect two shares: after one the feature is still locked and
        // the 5-star prompt stays off, and after the second it unlocks.
        AppShare.setShareConfig("2-0");
        AppShare.setShared(AppShare.counter);
        assertTrue(AppShare.isFeaLock(AppShare.counter));
        assertFalse(AppShare.isShow5Star());
        AppShare.setShared(AppShare.counter);
        assertFalse(AppShare.isFeaLock(AppShare.counter));

        AppShare.resetShared();
        // Under "0-1", with no shares, the feature stays locked.
        AppShare.setShareConfig("0-1");
        assertTrue(AppShare.isFeaLock(AppShare.counter));
        // A string not in the number-dash-number form still leaves the feature locked and turns
        // the 5-star prompt on.
        AppShare.setShareConfig("bad");
        assertTrue(AppShare.isShow5Star());
        assertTrue(AppShare.isFeaLock(AppShare.counter));
    }

    @Test
    public void codesRoundTripTheSpinnerIdlesUntilStartedAndPackCopiesReportSuccess() throws Exception {
        // 4194304 (2 to the 22nd), a negative value and a small one must each come back unchanged
        // after encode then decode.
        for (int v : new int[] { 4194304, -7, 123 }) assertEquals(v, AppUtil.decodeInt(AppUtil.encodeInt(v)));
        assertEquals(-7L, AppUtil.decodeLong(AppUtil.encodeLong(-7L)));

        // A new spinner must report idle until start is called.
        LoadingView.DotsLoading spinner = new LoadingView.DotsLoading();
        assertFalse(spinner.isRunning());
        spinner.start();
        assertTrue(spinner.isRunning());

        // LibNet is pointed at a closed port before the app starts, so the start makes no server
        // contact. The ResMgr calls below come only after the start.
        TestEnv.offline();
        TestEnv.startApp();
        // The asset's bytes as ResMgr returns them. Both copies are compared against these.
        byte[] lut = ResMgr.getDataPath("texfilter_beauty1/Warm.png");
        File one = new File(dir(), "one.png"), copy = new File(dir(), "copy.png");
        assertTrue(ResMgr.writeToFileOne("texfilter_beauty1/Warm.png", one.getPath()));
        assertTrue(ResMgr.writeToFile("texfilter_beauty1/Warm.png", copy.getPath()));
        assertArrayEquals(lut, Files.readAllBytes(one.toPath()));
        assertArrayEquals(lut, Files.readAllBytes(copy.toPath()));
        // An asset that is not in the pack makes the copy return false.
        assertFalse(ResMgr.writeToFile("texfilter_beauty1/None.png", copy.getPath()));
    }

    @Test
    public void newsItemRoundTrip() throws Exception {
        NewsItem item = new NewsItem();
        item.id = "FEED-7";
        item.rate = 40;
        item.name = "Face Studio";
        item.packageName = "org.example.facestudio";
        item.iconUrl = "/data/news/icon.png";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Written then read back through Data streams, so the read order must match the write
        // order field by field.
        item.write(new DataOutputStream(bytes));
        NewsItem back = new NewsItem();
        back.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals("FEED-7", back.id);
        assertEquals(40, back.rate);
        assertEquals("Face Studio", back.name);
        assertEquals("org.example.facestudio", back.packageName);
        assertEquals("/data/news/icon.png", back.iconUrl);
        // marketUrl was never set, yet it comes back as the empty string, not null.
        assertEquals("", back.marketUrl);
    }
}
