/*
 * An activity that shows a list of promoted apps, each row with an icon, a name and an action
 * button. The list comes from the next feed entry, or from two built-in entries when the feed has
 * none. A back area and a close button both finish the activity. Each time it resumes, it asks
 * AdsMgr to show a native ad in its layout and then an interstitial.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rotating.onsiderate.Strive.R;
import com.prinotra.android.BestieCam.libapi.AdsMgr;
import com.prinotra.android.BestieCam.libapi.AppInfo;
import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.NewsMgr;
import com.prinotra.android.BestieCam.libapi.SysHelper;

public class TrendyApps extends Activity
{
    /**
     * Set in onCreate and passed to AdsMgr in onResume as the activity to show ads in.
     */
    public static TrendyApps instance;

    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        Log.d("TrendyApps", "## onCreate ...");
        
        setContentView(R.layout.app_more_apps);
        
        instance = this;
        
        // The layout must be inflated first, since initLayout looks up its views by id.
        initLayout();
    }
    
    public void initLayout()
    {
    	Log.d("TrendyApps", "## initLayout ... ");
    	
		ViewGroup vBack = (ViewGroup) findViewById(R.id.vBack);
		vBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TrendyApps.this.finish();
			}
		});
		
		Button btClose = (Button) findViewById(R.id.btClose);
		btClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TrendyApps.this.finish();
			}
		});

		loadFeeds();
    }
    
    private void loadFeeds()
    {
		try {
			
			AppInfo app = NewsMgr.getNextFeeds();
			LinearLayout appsFeed = (LinearLayout) findViewById(R.id.appsFeed);
			
			// A feed entry goes in as the only row; without one, two fixed entries go in at
			// positions 0 and 1.
			if(app != null) {
				
				appsFeed.addView(createAppRow(0, app), 0);
				
			} else {
				
				app = new AppInfo();
				app.name = "YouFace Makeup - Makeover Studio";
				app.category = "PHOTO";
				app.packageName = "com.bestselfie.camerahd.filter";
				app.versionName = "2.3.2";
				app.marketUrl = "market://details?id=com.bestselfie.camerahd.filter";
				app.iconRes = R.drawable.ic_app_youface;
				appsFeed.addView(createAppRow(0, app), 0);

				app = new AppInfo();
				app.name = "PhotoWonder - Collage Maker";
				app.category = "PHOTO";
				app.packageName = "com.bodyeditor.slimbody.perfect";
				app.versionName = "2.9.2";
				app.marketUrl = "market://details?id=com.bodyeditor.slimbody.perfect";
				app.iconRes = R.drawable.ic_app_phwonder;
				appsFeed.addView(createAppRow(1, app), 1);
				
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }
    
    @Override
    protected void onPause(){
        super.onPause();
        Log.d("TrendyApps","### onPause().....");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Log.d("TrendyApps","### onResume().....");
        
        ViewGroup nativeAdLayout = (ViewGroup) findViewById(R.id.adsNativeLayout);
        AdsMgr.showNativeAdMedia(instance, "ccaa-app-pub-0000000000000000/0000000000", com.appsflyer.adx.R.string.s7, nativeAdLayout);
        AdsMgr.showResAdsInsters(instance);
    }
    
    
	private LinearLayout createAppRow(int index, AppInfo app)
	{
		try {
			
			LinearLayout appRow = new LinearLayout(TrendyApps.this);
			appRow.setOrientation(LinearLayout.HORIZONTAL);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Margins here are raw pixels, unlike the padding and sizes converted with dp2Px.
			lp.setMargins(5, 3, 5, 3);
			
			appRow.setGravity(Gravity.CENTER);
			appRow.setLayoutParams(lp);
			appRow.setBackgroundResource(R.drawable.container_border);
			
			int padding = AppUtil.dp2Px(5);
			appRow.setPadding(padding, padding, 0, padding);

			int iconSize = AppUtil.dp2Px(40);
			// A bitmap already held by the entry is preferred; otherwise the icon is decoded from
			// the file at iconUrl. If that gives no bitmap, the resource id or a default image is
			// used.
			Bitmap iconBitmap = app.iconBitmap != null ? app.iconBitmap : BitmapFactory.decodeFile(app.iconUrl);
			
			ImageView imgView = new ImageView(TrendyApps.this);
			lp = new LinearLayout.LayoutParams(iconSize, iconSize);
			lp.setMargins(3, 3, 3, 3);

			imgView.setLayoutParams(lp);
			imgView.setScaleType(ScaleType.FIT_XY);

			if(iconBitmap != null) {
				
				imgView.setImageBitmap(iconBitmap);
				
			} else {
				
				if(app.iconRes != -1)
					imgView.setImageResource(app.iconRes);
				else
					imgView.setImageResource(com.facebook.R.id.icon_group);
			}
			
			appRow.addView(imgView);

			// A weight of 1 lets the name take all width left between the icon and the button.
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			lp.setMargins(3, 3, 3, 3);
			
			TextView txtName = new TextView(TrendyApps.this);
			txtName.setLayoutParams(lp);
			txtName.setTextColor(Color.BLUE);
			txtName.setText(app.name);
			appRow.addView(txtName);
			
			// Categories starting with NEW get an extra badge image before the button.
			if(app.category.startsWith("NEW")) {
				ImageView imgNew = new ImageView(TrendyApps.this);
				lp = new LinearLayout.LayoutParams(50, 50);
				lp.setMargins(3, 3, 3, 3);
				
				imgNew.setLayoutParams(lp);
				imgNew.setScaleType(ScaleType.FIT_XY);
				imgNew.setImageResource(com.facebook.R.id.inline);
				appRow.addView(imgNew);
			}
			
			lp = new LinearLayout.LayoutParams(AppUtil.dp2Px(80), AppUtil.dp2Px(35));
			lp.setMargins(3, 3, AppUtil.dp2Px(5), 3);

			Button btnInstall = new Button(TrendyApps.this);
			btnInstall.setLayoutParams(lp);
			btnInstall.setTextColor(Color.WHITE);
			btnInstall.setBackgroundResource(com.facebook.R.id.search_mag_icon);
			
			final AppInfo info = app;
			
			// The button depends on install state: a missing app offers Install through the store,
			// one named package compares versions, and any other installed app offers Open.
			if(!SysHelper.isAppInstalled(app.packageName)) {
				
				btnInstall.setText("Install");
				btnInstall.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						SysHelper.openMarketStore(info.marketUrl);
					}
				});
				
			} else if(app.packageName.equals("com.beautycam.selfiecamera.videosticker")){
				
				// The named package counts as current when its listed version equals
				// SysHelper.versionName; then the button is disabled, and otherwise it offers an
				// update through the store.
				if(info.versionName.equals(SysHelper.versionName)) {
					
					btnInstall.setText("Opened");
					btnInstall.setEnabled(false);
					
				} else {
					
					btnInstall.setText("Update");
					btnInstall.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							SysHelper.openMarketStore(info.marketUrl);
						}
					});
				}
				
			} else {
				
				btnInstall.setText("Open");
				btnInstall.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						
						PackageManager pm = getPackageManager();
						// The launch intent comes from the package manager for the installed
						// package.
						Intent i = pm.getLaunchIntentForPackage(info.packageName);
						startActivity(i);
					}
				});
			}
			
			appRow.addView(btnInstall);
			
			return appRow;
			
		} catch (Exception ex) {
			
			// On any failure, the stack trace is printed and the method returns null instead of a
			// row.
			ex.printStackTrace();
		}
		
		return null;
	}

}
