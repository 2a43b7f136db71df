/*
 * Tests the app's social sign-in, sharing and posting flows under Robolectric, starting from the
 * options screen, the editor's save screen, the locked-tool dialog and the gallery. Before each
 * test there is no active session and an account name is set in a system property. The
 * failed-login test clears that property first and then expects "Login Failed", so its presence
 * decides how an answered sign-in ends. answerLogin plays the user through each sign-in or
 * permission screen the app starts for a result. waitForToast polls for the expected toast,
 * because each flow reports its outcome that way only after the main looper has run.
 */
package com.prinotra.android.BestieCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.Session;
import com.prinotra.android.BestieCam.cloud.FbMgr;
import com.prinotra.android.BestieCam.libapi.AppShare;
import com.rotating.onsiderate.Strive.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    @Before
    public void start() {
        // Drops any session an earlier test left behind, so every test starts signed out.
        Session.setActiveSession(null);
        // The welcome toast and the name label are checked against this value.
        System.setProperty(Session.ACCOUNT_PROPERTY, "Ann Lee");
        TestEnv.offline();
        TestEnv.startApp();
    }

    @After
    public void clearAccount() {
        // System properties are process-wide, so the name is removed here or it would carry into
        // later tests.
        System.clearProperty(Session.ACCOUNT_PROPERTY);
    }

    /** Answers the sign-in or permission screen that the app started, as the user would. */
    private static void answerLogin(Activity activity) throws InterruptedException {
        // Polls because the click that starts the screen can return before the start is recorded.
        TestEnv.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        // Checks the request code the app used, so a different started activity is not answered by
        // mistake.
        assertEquals(64206, login.requestCode);
        // RESULT_OK with no data plays the user finishing the screen; the app's own result
        // handling decides what follows.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, null);
        // Runs the work posted while the result was handled, before the caller starts waiting for
        // a toast.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void waitForToast(String text) throws InterruptedException {
        // Only the latest toast is compared, so a toast left with the same text from an earlier
        // step matches at once; the gallery test calls ShadowToast.reset for that reason.
        TestEnv.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void optionsLoginShareAndLogout() throws Exception {
        AppOptions options = Robolectric.buildActivity(AppOptions.class).setup().get();
        Button login = options.findViewById(R.id.btFacebook);
        login.performClick();
        answerLogin(options);
        waitForToast("Welcome Ann Lee");
        // The button label changes after the welcome toast, so it is polled as well.
        TestEnv.waitFor(() -> "Logout".contentEquals(login.getText()));
        assertEquals("Ann Lee", ((TextView) options.findViewById(R.id.tvFacebook)).getText().toString());
        View share = options.findViewById(R.id.btFbShare);
        assertEquals(View.VISIBLE, share.getVisibility());

        share.performClick();
        waitForToast("Shared Successfully");

        // While signed in, the same button signs out.
        login.performClick();
        waitForToast("Logout Successfully");
        assertEquals("Login", login.getText().toString());
        // The active session stays in place after logout but is no longer open.
        assertFalse(Session.getActiveSession().isOpened());

        // A sign-out of the closed session changes nothing: after signing in again, a friend post
        // waits for the publish permission and then goes out.
        FbMgr.signOut();
        login.performClick();
        answerLogin(options);
        waitForToast("Welcome Ann Lee");
        FbMgr.postToFriendsWall("42", "Hi");
        // This second answer is the permission screen; the invitation toast comes only after it.
        answerLogin(options);
        waitForToast("Invited Successfully");
    }

    @Test
    public void failedOrOfflineLogin() throws Exception {
        // With no account name, the answered sign-in ends in failure.
        System.clearProperty(Session.ACCOUNT_PROPERTY);
        AppOptions options = Robolectric.buildActivity(AppOptions.class).setup().get();
        options.findViewById(R.id.btFacebook).performClick();
        answerLogin(options);
        waitForToast("Login Failed");

        ConnectivityManager cm = (ConnectivityManager) options.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the click shows its toast at once, so the toast is read without
        // waiting.
        shadowOf(cm).setActiveNetworkInfo(null);
        options.findViewById(R.id.btFacebook).performClick();
        assertEquals("No Internet connection", ShadowToast.getTextOfLatestToast());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Even after the looper idles, no sign-in screen was started: the connection check runs
        // before any login attempt.
        assertNull(shadowOf(options).getNextStartedActivityForResult());
    }

    @Test
    public void saveScreenSignsInThenPostsThePhoto() throws Exception {
        EditorHelper e = EditorHelper.open(false);
        e.click(R.id.btSave);
        // Closes the latest dialog the save opened, so the save screen's Facebook button can be
        // pressed.
        ShadowDialog.getLatestDialog().dismiss();
        e.click(R.id.btSvFacebook);
        answerLogin(e.editor);
        waitForToast("Welcome Ann Lee");
        // Two screens follow the click: sign-in first, then the permission needed to post the
        // photo.
        answerLogin(e.editor);
        waitForToast("Photo Posted Successfully");
    }

    @Test
    public void sharingTheAppFromTheLockedToolDialogUnlocksTheTools() throws Exception {
        // Resets the share state so that the fun-face tool opens its locked dialog.
        AppShare.resetShared();
        EditorHelper e = EditorHelper.open(false);
        e.click(R.id.vDcFunFace);
        ShadowDialog.getLatestDialog().findViewById(R.id.btFacebook).performClick();
        answerLogin(e.editor);
        waitForToast("Shared Successfully. Feature unlocked!");
        assertFalse(AppShare.isFeaLock(AppShare.counter));
    }

    @Test
    public void galleryPostsOnceSignedInAndAsksForPublishingFirst() throws Exception {
        // Exactly one photo in the gallery folder gives the grid a single cell to long-press.
        TestEnv.photo(new File(AppMain.photoFolder), "p.png", 20, 20, 0xff00ff00, 0xff00ff00, Bitmap.CompressFormat.PNG);
        postFromTheGallery(openGallery());
        // Without a session, the gallery shows this toast instead of starting sign-in.
        assertEquals("Please login Facebook!", ShadowToast.getTextOfLatestToast());

        AppOptions options = Robolectric.buildActivity(AppOptions.class).setup().get();
        options.findViewById(R.id.btFacebook).performClick();
        answerLogin(options);
        waitForToast("Welcome Ann Lee");

        GalleryPhotos gallery = openGallery();
        postFromTheGallery(gallery);
        // The first post after signing in asks for the publishing permission.
        answerLogin(gallery);
        waitForToast("Photo Posted Successfully");
        // Clears the toasts so the next wait cannot match the first success toast.
        ShadowToast.reset();
        postFromTheGallery(gallery);
        waitForToast("Photo Posted Successfully");
        // The second post started no screen, because the permission was already granted.
        assertNull(shadowOf(gallery).getNextStartedActivityForResult());
    }

    private static GalleryPhotos openGallery() throws InterruptedException {
        GalleryPhotos gallery = Robolectric.buildActivity(GalleryPhotos.class).setup().visible().get();
        GridView grid = gallery.findViewById(R.id.gridGallery);
        // getChildAt(0) stays null until the grid has laid out its cell.
        TestEnv.waitFor(() -> grid.getChildCount() == 1);
        return gallery;
    }

    /** Long-presses the photo and picks Facebook from its menu. */
    private static void postFromTheGallery(GalleryPhotos gallery) {
        GridView grid = gallery.findViewById(R.id.gridGallery);
        // Holding for twice the long-press timeout makes this a long press rather than a tap,
        // which opens the menu.
        TestEnv.press(gallery, grid.getChildAt(0), ViewConfiguration.getLongPressTimeout() * 2L);
        ShadowDialog.getLatestDialog().findViewById(R.id.vFacebook).performClick();
    }
}
