/*
 * Tests the in-app browser activity. The WebUrl extra is either a known key that maps to a page
 * and a title, or an address that is loaded as given. The WebView client's callbacks drive the
 * progress bar, the error message and link handling. The tests call those callbacks directly
 * instead of loading real pages. The play-link test registers an installed package with a launcher
 * activity so the browser has an app to open.
 */
package com.prinotra.android.BestieCam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.rotating.onsiderate.Strive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InAppBrowserTest {

    /**
     * The page to open goes in the WebUrl extra.
     */
    private static InAppBrowser open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InAppBrowser.class).putExtra("WebUrl", url);
        return Robolectric.buildActivity(InAppBrowser.class, intent).setup().get();
    }

    private static WebView web(InAppBrowser b) {
        // The WebView is the first child of the layout holder.
        return (WebView) ((ViewGroup) b.findViewById(R.id.webLayout)).getChildAt(0);
    }

    @Test
    public void pageLoadsWithProgressAndErrorsShow() {
        InAppBrowser b = open("PrivacyPolicy");
        WebView web = web(b);
        // The key is mapped to a full address and a screen title.
        assertEquals("https://privacy.example/privacy-policy", shadowOf(web).getLastLoadedUrl());
        assertEquals("Privacy Policy", ((TextView) b.findViewById(R.id.tvTitle)).getText().toString());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A page start shows the progress bar and its finish hides it again.
        client.onPageStarted(web, "https://privacy.example/privacy-policy", null);
        assertEquals(View.VISIBLE, b.findViewById(R.id.vPrgBar).getVisibility());
        client.onPageFinished(web, "https://privacy.example/privacy-policy");
        assertEquals(View.GONE, b.findViewById(R.id.vPrgBar).getVisibility());
        // The error message shows the description after an "Error: " prefix.
        client.onReceivedError(web, -2, "host not found", "https://privacy.example/privacy-policy");
        TextView message = b.findViewById(R.id.tvMessage);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("Error: host not found", message.getText().toString());

        // Other links load in the same WebView.
        client.shouldOverrideUrlLoading(web, "https://privacy.example/terms");
        assertEquals("https://privacy.example/terms", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void playLinkOpensThatInstalledApp() {
        InAppBrowser b = open("https://page.example/");
        assertEquals("https://page.example/", shadowOf(web(b)).getLastLoadedUrl());
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "org.example.game";
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        // The package and its launcher ResolveInfo let the package manager resolve a launch intent
        // for it.
        shadowOf(b.getPackageManager()).installPackage(pkg);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg.packageName);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg.packageName;
        info.activityInfo.name = "org.example.game.Main";
        shadowOf(b.getPackageManager()).addResolveInfoForIntent(launcher, info);

        // For a play: link, the browser starts the app named before the "?" instead of loading the
        // link.
        shadowOf(web(b)).getWebViewClient().shouldOverrideUrlLoading(web(b), "play:org.example.game?from=page");
        Intent started = shadowOf(b).getNextStartedActivity();
        assertEquals("org.example.game", started.getComponent().getPackageName());
    }
}
