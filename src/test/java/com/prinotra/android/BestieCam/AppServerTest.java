/*
 * Robolectric tests of the network layer, both against the AppServer that TestEnv.startServer
 * returns and with no server at all. They check what the app reports at launch, how it applies the
 * server's configs, how the news and more-apps feeds are cached and shown, what each LibNet call
 * returns, and how DownloadTask reports a success, a missing file and a cancel. Background work is
 * awaited with TestEnv.waitFor on a visible outcome, such as a saved preference or a cached file.
 */
package com.prinotra.android.BestieCam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinotra.android.BestieCam.libapi.AdsMgr;
import com.prinotra.android.BestieCam.libapi.AppInfo;
import com.prinotra.android.BestieCam.libapi.AppShare;
import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.LibNet;
import com.prinotra.android.BestieCam.libapi.NewsMgr;
import com.prinotra.android.BestieCam.libapi.PrefSave;
import com.rotating.onsiderate.Strive.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class AppServerTest {

    private AppServer server;

    /**
     * Stops the server after each test so the next test starts its own; offline tests leave the
     * field null.
     */
    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /**
     * Expected bytes come straight from the server's icon folder, a path relative to the test
     * run's working directory.
     */
    private static byte[] icon(String name) throws Exception {
        return Files.readAllBytes(new File("stubs/appserver/icons", name).toPath());
    }

    private static File newsDir() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "news");
    }

    @Test
    public void startUpReportsTheLaunchAppliesTheConfigsAndCachesTheNews() throws Exception {
        server = TestEnv.startServer();
        TestEnv.startApp();
        // The three outcomes of start-up are awaited together: the launch report, the stored
        // config and the cached news list.
        TestEnv.waitFor(() -> !server.launches().isEmpty() && PrefSave.getStr("AppCfg_Config") != null
                && new File(newsDir(), "newspromo").exists());
        // The first launch report is the one this start sent, and its parameters are checked as
        // the server received them.
        Map<String, String> launch = server.launches().get(0);
        assertEquals("1.0", launch.get("ver_name"));
        assertEquals("0-0-0", launch.get("share_info"));
        assertNotNull(launch.get("dev_uid"));
        assertNotNull(launch.get("dev_name"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), launch.get("app"));
        assertEquals("1-30-3", AdsMgr.config);
        assertEquals(1700000000000L, AppUtil.getServerTime());
        // The server's share config agrees with the unlock message: Rate is offered and one share unlocks.
        assertTrue(AppShare.isShow5Star());
        assertTrue(AppShare.isFeaLock(AppShare.counter));
        AppShare.setShared(AppShare.counter);
        assertFalse(AppShare.isFeaLock(AppShare.counter));
        // The cached news icon must match the served file byte for byte.
        assertArrayEquals(icon("youface.png"), Files.readAllBytes(new File(newsDir(), "youface.png").toPath()));

        // The next start reads the cache.
        NewsMgr.init(newsDir().getPath() + File.separator);
        // The first entry read back from the cache must be the feed the server listed.
        AppInfo feed = NewsMgr.getNextFeeds();
        assertEquals("Face Studio", feed.name);
        assertEquals("org.example.facestudio", feed.packageName);
    }

    @Test
    public void moreAppsListsTheServersFeedWithIconAndBadge() throws Exception {
        server = TestEnv.startServer();
        TestEnv.startApp();
        TestEnv.waitFor(() -> new File(newsDir(), "newspromo").exists());
        TrendyApps apps = Robolectric.buildActivity(TrendyApps.class).setup().get();
        LinearLayout feed = apps.findViewById(R.id.appsFeed);
        // The feed fills in the background after creation, so the test waits for the first row
        // before it reads it.
        TestEnv.waitFor(() -> feed.getChildCount() > 0);
        LinearLayout row = (LinearLayout) feed.getChildAt(0);
        assertEquals("Face Studio", ((TextView) row.getChildAt(1)).getText().toString());
        assertTrue(((ImageView) row.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
        // With the server up, a row has four children: the icon, the name and, at index 3, the
        // Install button; the offline rows further down carry their button at index 2.
        assertEquals(4, row.getChildCount());
        Button install = (Button) row.getChildAt(3);
        assertEquals("Install", install.getText().toString());
        install.performClick();
        // The Install click's intent is taken from the application's queue, not from the
        // activity's.
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=org.example.facestudio", market.getDataString());
    }

    @Test
    public void libNetCallsReturnWhatTheServerHolds() throws Exception {
        server = TestEnv.startServer();
        TestEnv.startApp();
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "apps");
        dir.mkdirs();
        List<AppInfo> apps = LibNet.doGetMoreApps(dir.getPath() + File.separator);
        assertEquals(2, apps.size());
        assertEquals("Collage Wonder", apps.get(0).name);
        assertEquals("market://details?id=org.example.collagewonder", apps.get(0).marketUrl);
        // iconUrl holds a local path: the icon was downloaded into the given folder and must match
        // the served file.
        assertArrayEquals(icon("wonder.png"), Files.readAllBytes(new File(apps.get(0).iconUrl).toPath()));

        List<String> version = LibNet.doCheckNewVersion();
        assertEquals("Faster saving and new frames", version.get(0));
        assertEquals("0", version.get(2));
        assertEquals("Heart", LibNet.doGetAssetItems("stickers").get(0).name);
        // A type the server holds nothing for gives an empty list, not null.
        assertTrue(LibNet.doGetAssetItems("fonts").isEmpty());
        assertEquals("Blue frame", LibNet.doGetOnlineFrames().get(0).name);

        File got = new File(dir, "got.png");
        assertTrue(LibNet.downloadFile(server.baseUrl() + "/icons/heart.png", got.getPath()));
        assertArrayEquals(icon("heart.png"), Files.readAllBytes(got.toPath()));
        String json = LibNet.doURLRequest(server.baseUrl() + "/api/appcli.php?cmd=checkver&type=version&ver_code=0");
        // doURLRequest returns the raw response body, checked here for the Force flag as quoted
        // JSON text.
        assertTrue(json.contains("\"Force\":\"1\""));
    }

    @Test
    public void downloadTaskReportsFinishFailureAndCancel() throws Exception {
        server = TestEnv.startServer();
        AppMain main = TestEnv.startApp();
        File target = new File(main.getCacheDir(), "dl.png");
        // There is one slot per task, and each starts as the sentinel pending, so a wait ends only
        // once that task's listener has written its outcome; a finished download writes null.
        String[] result = { "pending", "pending", "pending" };
        new DownloadTask(main, new ProgressDialog(main), listener(result, 0))
                .execute(server.baseUrl() + "/icons/news.png", target.getPath());
        TestEnv.waitFor(() -> !"pending".equals(result[0]));
        assertNull(result[0]);
        assertArrayEquals(icon("news.png"), Files.readAllBytes(target.toPath()));
        new DownloadTask(main, new ProgressDialog(main), listener(result, 1))
                .execute(server.baseUrl() + "/icons/none.png", target.getPath() + "2");
        TestEnv.waitFor(() -> !"pending".equals(result[1]));
        assertEquals("File not found!", result[1]);
        // Cancelled while it runs, the download closes its progress dialog.
        ProgressDialog progress = new ProgressDialog(main);
        DownloadTask task = new DownloadTask(main, progress, listener(result, 2));
        task.execute(server.baseUrl() + "/icons/news.png", target.getPath() + "3");
        // The dialog must already be showing when execute returns, before the cancel below.
        assertTrue(progress.isShowing());
        task.cancel(true);
        TestEnv.waitFor(() -> !"pending".equals(result[2]));
        assertEquals("User cancelled", result[2]);
        assertFalse(progress.isShowing());
    }

    /**
     * Builds a listener that ignores onStart and stores onFinish's message in slot i of the shared
     * array, which the waits above poll.
     */
    private static DownloadTask.ProgressListener listener(String[] result, int i) {
        return new DownloadTask.ProgressListener() {
            public void onStart() {
            }

            public void onFinish(String r) {
                result[i] = r;
            }
        };
    }

    @Test
    public void withNoServerEachCallFailsItsOwnWayAndScreensStillShow() throws Exception {
        TestEnv.offline();
        TestEnv.startApp();
        // Offline, each call fails in its own way: an empty list, a null version list or an empty
        // string, and none of them throws.
        assertTrue(LibNet.doGetMoreApps("/tmp/").isEmpty());
        assertNull(LibNet.doCheckNewVersion());
        assertTrue(LibNet.doGetOnlineFrames().isEmpty());
        assertEquals("", LibNet.doURLRequest(LibNet.baseUrl + "/api/appcli.php"));
        TrendyApps apps = Robolectric.buildActivity(TrendyApps.class).setup().get();
        LinearLayout feed = apps.findViewById(R.id.appsFeed);
        // The more-apps screen still shows two rows without any network, each with its Install
        // button at index 2.
        assertEquals(2, feed.getChildCount());
        assertEquals("Install", ((Button) ((LinearLayout) feed.getChildAt(0)).getChildAt(2)).getText().toString());
    }
}
