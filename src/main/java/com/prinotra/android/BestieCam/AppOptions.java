/*
 * Builds and drives the app's options screen, where each row is a clickable view wired up in
 * initLayout after the layout is inflated. Two toggles keep their state as ints in PrefSave: any
 * positive value means on, 0 means off, and the default of 5 makes them start on. The Facebook row
 * reads FbMgr sign-in state at layout time. Logging in is asynchronous: onResume registers an auth
 * listener, and onActivityResult forwards the login result, and both call refreshFacebookState
 * afterwards. The static instance set in onCreate is the Context that the click handlers, toasts
 * and FbMgr all use, so onCreate must run before any of them.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.rotating.onsiderate.Strive.R;
import com.prinotra.android.BestieCam.cloud.FbMgr;
import com.prinotra.android.BestieCam.libapi.AdsMgr;
import com.prinotra.android.BestieCam.libapi.AppShare;
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.PrefSave;
import com.prinotra.android.BestieCam.libapi.SysHelper;

public class AppOptions extends Activity {

	/**
	 * Set in onCreate and never cleared, so it keeps pointing at the most recently created options
	 * screen. Listeners, toasts and FbMgr.setContext read it instead of capturing this.
	 */
	public static AppOptions instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);		
		Log.d(TAG, "## onCreate ...");

        // The layout has to be inflated before initLayout runs, because every findViewById call
        // there depends on it.
        setContentView(R.layout.app_options);

		// store global reference
        instance = this;

        // initialize layout
        initLayout();
    }

    /**
     * Looks up each row by id and attaches its click behaviour, then sets the initial look of the
     * toggles and the Facebook section. Rows that are hidden here get no listeners.
     */
    public void initLayout(){
    	Log.d(TAG, "## initLayout ... ");
    	
		// - tool bar
		ViewGroup vGroup = (ViewGroup) findViewById(R.id.vBack);
		// Both the back area and the close button only finish the activity, with no result set.
		vGroup.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				finish();
			}
		});
		
		// close button
		Button btClose = (Button) findViewById(R.id.btClose);
		btClose.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				finish();
			}
		});

		// show home page
		final ImageButton btUseHome = (ImageButton) findViewById(R.id.btUseHome);
		btUseHome.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// Any positive stored value counts as on, so a tap flips it to 0, and otherwise
				// back to 5. When the key has never been saved, the default 5 makes the first tap
				// turn the feature off.
				if (0 < PrefSave.getInt("App_Show_Homepage", 5)) {
					PrefSave.setInt("App_Show_Homepage", 0);
		    		btUseHome.setBackgroundResource(R.drawable.btn_checkoff);
				} else {
					PrefSave.setInt("App_Show_Homepage", 5);
		    		btUseHome.setBackgroundResource(com.facebook.R.id.multiply);
				}
			}
		});
		// Draws the starting state from the same preference, so the button matches the saved value
		// when the screen opens.
		if (0 < PrefSave.getInt("App_Show_Homepage", 5)) {
    		btUseHome.setBackgroundResource(com.facebook.R.id.multiply);
		} else {
    		btUseHome.setBackgroundResource(R.drawable.btn_checkoff);
		}

		// Real-Time Preview
		final ImageButton btRtPreview = (ImageButton) findViewById(R.id.btRtPreview);
		btRtPreview.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// Follows the same on/off rule as the home-page toggle, but with the live-preview
				// key.
				if (0 < PrefSave.getInt("Camera_Live_Preview", 5)) {
					PrefSave.setInt("Camera_Live_Preview", 0);
		    		btRtPreview.setBackgroundResource(R.drawable.btn_checkoff);
				} else {
					PrefSave.setInt("Camera_Live_Preview", 5);
		    		btRtPreview.setBackgroundResource(com.facebook.R.id.multiply);
				}
			}
		});
		if (0 < PrefSave.getInt("Camera_Live_Preview", 5)) {
    		btRtPreview.setBackgroundResource(com.facebook.R.id.multiply);
		} else {
    		btRtPreview.setBackgroundResource(R.drawable.btn_checkoff);
		}

		// show Facebook Fans page
		vGroup = (ViewGroup) findViewById(R.id.vFbFans);
		vGroup.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				SysHelper.showFacebookLike();
			}
		});

		// show Google+ 'Fans'
		vGroup = (ViewGroup) findViewById(R.id.vGFans);
		vGroup.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				SysHelper.showGPlusLike();
			}
		});

		/**
		 * hide 'Google+' features
		 */
		ViewGroup vGPlus = (ViewGroup) findViewById(R.id.vGPlus);
    	// These Google+ views are only hidden, and no listeners are attached to them.
    	final TextView tvGPlus = (TextView) findViewById(R.id.tvGPlus);
    	final Button btGPlus = (Button) findViewById(R.id.btGPlus);
    	final Button btGShare = (Button) findViewById(R.id.btGShare);
    	vGPlus.setVisibility(View.GONE);
    	tvGPlus.setVisibility(View.GONE);
    	btGPlus.setVisibility(View.GONE);
    	btGShare.setVisibility(View.GONE);

    	// Facebook
		ViewGroup vFacebook = (ViewGroup) findViewById(R.id.vFacebook);
    	final TextView tvFacebook = (TextView) findViewById(R.id.tvFacebook);
    	final Button btFacebook = (Button) findViewById(R.id.btFacebook);
    	final Button btFbShare = (Button) findViewById(R.id.btFbShare);
    	
    	// This is a one-time snapshot of sign-in state. Later changes reach these views through
    	// the click handler or through refreshFacebookState.
    	vFacebook.setVisibility(View.VISIBLE);
    	if (FbMgr.isSignedIn()) {
    		tvFacebook.setText(FbMgr.getUserName());
    		btFacebook.setText("Logout");
    		btFbShare.setVisibility(View.VISIBLE);
    	} else {
    		tvFacebook.setText("Facebook");
    		btFacebook.setText("Login");
        	btFbShare.setVisibility(View.GONE);
    	}
    	
    	// Checks the connection before anything else. Sign-out updates the views at once, while
    	// sign-in only starts authorization, and the views change later when the result arrives.
    	btFacebook.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				if (!SysHelper.hasInternet()) {
					Toast.makeText(AppOptions.instance, "No Internet connection", Toast.LENGTH_SHORT).show();
					return;
				}
				if (FbMgr.isSignedIn()) {
					FbMgr.signOut();
		    		tvFacebook.setText("Facebook");
		    		btFacebook.setText("Login");
		        	btFbShare.setVisibility(View.GONE);
				} else {
					FbMgr.startAuthorization();
				}
			}
		});
    	// Sharing also needs a connection, and it posts a fixed title and store link through
    	// FbMgr.
    	btFbShare.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				if (!SysHelper.hasInternet()) {
					Toast.makeText(AppOptions.instance, "No Internet connection", Toast.LENGTH_SHORT).show();
					return;
				}
				FbMgr.shareOnWall("BeautyCam Selfie Makeover!", 
						"https://play.google.com/store/apps/details?id=com.rotating.onsiderate.Strive");
			}
    	});

    	/**
		 * hide Instagram features
		 */
		ViewGroup vInsta = (ViewGroup) findViewById(R.id.vInsta);
    	// The Instagram views are hidden and left without listeners.
    	final TextView tvInsta = (TextView) findViewById(R.id.tvInsta);
    	final Button btInsta = (Button) findViewById(R.id.btInsta);
    	vInsta.setVisibility(View.GONE);
    	tvInsta.setVisibility(View.GONE);
    	btInsta.setVisibility(View.GONE);
    	
		// about screen
		vGroup = (ViewGroup) findViewById(R.id.vAbout);
		vGroup.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
		        // Opens the about screen with a Mode extra of "Start".
		        Intent intent = new Intent(instance, AppAbout.class);
		        intent.putExtra("Mode", "Start");
				startActivity(intent);
			}
		});

		// help: no action
		vGroup = (ViewGroup) findViewById(R.id.vHelp);
		vGroup.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
			}
		});
		
		// rate us
		vGroup = (ViewGroup) findViewById(R.id.vRateUs);
		vGroup.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				SysHelper.openMarketStore("market://details?id=com.rotating.onsiderate.Strive");
			}
		});

		// contact us
		vGroup = (ViewGroup) findViewById(R.id.vContact);
		vGroup.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// Any failure while building or launching the chooser is only printed, and the
				// user sees nothing.
				try{
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("text/plain");
					i.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@app.example" });
					i.putExtra(Intent.EXTRA_SUBJECT, "BeautyCamSelfie support");
			        i.putExtra(Intent.EXTRA_TEXT, "...");
					instance.startActivity(Intent.createChooser(i, "Send Message"));
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		});

		// legal notices
		vGroup = (ViewGroup) findViewById(R.id.vLegal);
		vGroup.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// The WebUrl extra carries a page key rather than an address, here "LegalNotices".
				Intent intent = new Intent(AppOptions.instance, InAppBrowser.class);
		        intent.putExtra("WebUrl", "LegalNotices");
				startActivity(intent);
			}
		});
		
		// privacy policy
		vGroup = (ViewGroup) findViewById(R.id.vPrivacy);
		vGroup.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				Intent intent = new Intent(AppOptions.instance, InAppBrowser.class);
		        intent.putExtra("WebUrl", "PrivacyPolicy");
				startActivity(intent);
			}
		});

		// Reset & Exit
		vGroup = (ViewGroup) findViewById(R.id.vReset);
		vGroup.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// Shared state is reset only when the app is not the gold edition. In both cases
				// the user sees "Done" and the screen closes.
				if (!AppMain.goldEdition) {
					Log.showMsg("This is beta version! Reset Shared feature!");
					AppShare.resetShared();
				}
				Toast.makeText(AppOptions.instance, "Done", Toast.LENGTH_LONG).show();
				finish();
			}
		});

    }
    
    @Override
    protected void onStart(){
    	super.onStart();
		Log.d(TAG, "### onStart().....");
    }
    
    @Override
    protected void onPause(){
    	super.onPause();
		Log.d(TAG, "### onPause().....");
    }
    
    /**
     * Each resume points FbMgr at this instance and registers a new auth listener. It also reloads
     * the native ad panel, the banner and the interstitial.
     */
    @Override
    protected void onResume(){
    	super.onResume();
		Log.d(TAG, "### onResume().....");

		FbMgr.setContext(instance);
        FbMgr.setAuthListener(new FbMgr.AuthListener() {
            public void onResult(boolean success, String message) {
                Toast.makeText(AppOptions.instance, message, Toast.LENGTH_SHORT).show();
            }
            // After the user name arrives, refreshFacebookState switches the row to its signed-in
            // look.
            public void onUserName(String username) {
                Toast.makeText(AppOptions.instance, "Welcome " + username, Toast.LENGTH_SHORT).show();
                refreshFacebookState();
            }
            public void onError(String error) {
                Toast.makeText(AppOptions.instance, "Login Failed", Toast.LENGTH_SHORT).show();
            }
        });

        // load native ads panel
        ViewGroup vAdsAnLayout = (ViewGroup)findViewById(R.id.adsNativeLayout);
    	AdsMgr.showNativeAdMedia(instance, "ccaa-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", com.appsflyer.adx.R.string.s7, vAdsAnLayout);

    	// reload ads banner
    	ViewGroup vAdsLayout = (ViewGroup)findViewById(R.id.adsLayout);
    	AdsMgr.showAdsBanner(instance, vAdsLayout);

        // show intersitial resouce ads
        AdsMgr.showResAdsInsters(instance);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "# onActivityResult");
		// Facebook login request code
		if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
			FbMgr.onActivityResult(requestCode, resultCode, data);
			refreshFacebookState();
		}
	}

	/**
	 * Re-reads the views by id and updates them only when signed in. The signed-out look is
	 * restored in the login button's handler instead. Any exception is printed and swallowed.
	 */
	public void refreshFacebookState() {
		try {
	    	if (FbMgr.isSignedIn()) {
	    		TextView tvFacebook = (TextView) findViewById(R.id.tvFacebook);
	    		tvFacebook.setText(FbMgr.getUserName());
	    		Button btFacebook = (Button) findViewById(R.id.btFacebook);
	    		btFacebook.setText("Logout");
	    		Button btFbShare = (Button) findViewById(R.id.btFbShare);
	    		btFbShare.setVisibility(View.VISIBLE);
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//---------------------------------------------------------------------------
	//	Constants
	//---------------------------------------------------------------------------
    private static final String TAG = "AppOptions";

    
}
