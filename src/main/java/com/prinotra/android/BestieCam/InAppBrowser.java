/*
 * Hosts a WebView on its own screen for the page named by the WebUrl extra. Two keywords map to a
 * fixed policy address, and any other value is loaded as a URL. initViews creates and configures
 * the WebView and wires the back and close controls before onCreate loads anything, so webView and
 * titleView exist by then. BrowserClient keeps navigation inside the view, shows the progress bar
 * while a page loads and writes load errors into messageView.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rotating.onsiderate.Strive.R;

public class InAppBrowser extends Activity {
	private static String TAG = "InAppBrowser";
	private static InAppBrowser instance;
	
	private WebView webView;
	private ProgressBar progressBar;
	private TextView titleView;
	private TextView messageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inapp_browser);
		instance = this;
		
		initViews();
		
		try {
			Bundle bundle = getIntent().getExtras();
			String webUrl = bundle.getString("WebUrl");
			// With no WebUrl extra the page stays blank; with no extras bundle at all the call
			// above throws and the exception is only logged.
			if (webUrl != null) {
				if (webUrl.equals("LegalNotices")) {
					titleView.setText("Legal Notices");
					webView.loadUrl("https://privacy.example/privacy-policy");
				} else if (webUrl.equals("PrivacyPolicy")) {
					titleView.setText("Privacy Policy");
					webView.loadUrl("https://privacy.example/privacy-policy");
				} else {
					webView.loadUrl(webUrl);
				}
			}
		} catch (Exception e) {
			e.printStackTrace(); 
		}

	}
	
	public void initViews() {
		try {
			// Both the back area and the close button simply finish the screen.
			ViewGroup backView = (ViewGroup) findViewById(R.id.vBack);
			backView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

			Button closeButton = (Button) findViewById(R.id.btClose);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

			titleView = (TextView) findViewById(R.id.tvTitle);
			progressBar = (ProgressBar) findViewById(R.id.vPrgBar);
			messageView = (TextView) findViewById(R.id.tvMessage);
			
			// Built in code with instance as its Context, which onCreate sets before calling
			// initViews.
			webView = new WebView(instance);
			webView.getSettings().setAppCacheEnabled(false);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setDefaultTextEncodingName("utf-8");
			webView.getSettings().setLightTouchEnabled(true);
			webView.getSettings().setLoadsImagesAutomatically(true);
			
	        webView.setWebViewClient(new BrowserClient());
	        
	        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
		            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
	        LinearLayout layoutView = (LinearLayout) findViewById(R.id.webLayout);
	        layoutView.addView(webView, lp);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onDestroy() {
		System.gc();
		super.onDestroy();
	}
	
	@Override
	  public void onPause() {
	    super.onPause();
	  };

	  @Override
	  public void onResume() {
	    super.onResume();
	  };
	  
	//--- Show / hide progress --- >
	private void showLoading(final String message) {
		// runOnUiThread lets these helpers be called from any thread; when called on the UI
		// thread, the change runs at once.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.VISIBLE);
			}
		});
	}
	
	private void hideLoading() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.GONE);
			}
		});
	}
	
    class BrowserClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			showLoading("Loading...");
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			hideLoading();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			Log.d(TAG, "## shouldOverrideUrlLoading..."+url);
			// Text after "play:" up to the first '?' is read as a package name, so
			// "play:pkg.name?ref=1" gives "pkg.name". If no launch intent exists,
			// getLaunchIntentForPackage returns null, addCategory throws, and the exception is
			// only logged while the page stays as it is.
			if (url.startsWith("play:")) {
				try {
					String packageName = url.replace("play:","").split("[?]")[0];
		    		Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
		    		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		    		startActivity(intent);
	    		} catch (Exception e) {
	    			Log.d(TAG, "The game was not found on the device, proceeding to download page");
	    		}
			} else if (url.startsWith("market://")) {
				// Nothing to do...
			} else {
				// Any other URL is loaded in the same view, and returning true tells the WebView
				// the app has handled the navigation.
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The error text stays visible; nothing hides it again when a later page
					// loads.
					messageView.setVisibility(View.VISIBLE);
					messageView.setText("Error: " + description);
				}
			});
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Defers to the default WebViewClient handling, which cancels the load on an SSL
			// error.
			super.onReceivedSslError(view, handler, error);
		}
		
    }

	
    
}
