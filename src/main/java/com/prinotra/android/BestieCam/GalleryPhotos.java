/*
 * Shows the photos in the app's photo folder as a grid of thumbnails and lets the user open,
 * delete or share each one. onCreate sizes the thumbnails from the screen width and wires the
 * listeners in initLayout. loadGalleryPhotos then fills the static photoFiles list on a background
 * thread and attaches a new GalleryAdapter on the UI thread. The adapter, the click handlers, the
 * menu and the delete dialog all index into that one list by grid position, so any removal must be
 * followed by notifyDataSetChanged. sInstance holds the latest activity and serves as the Context
 * inside callbacks.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.rotating.onsiderate.Strive.R;
import com.prinotra.android.BestieCam.cloud.FbMgr;
import com.prinotra.android.BestieCam.libapi.AdsMgr;
import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.PhotoFile;
import com.prinotra.android.BestieCam.libapi.SysHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GalleryPhotos extends Activity
{
	public static String 					LOG_TAG = "GalleryPhotos";
	/**
	 * Set in onCreate, so every callback that uses it as a Context refers to the most recently
	 * created gallery screen.
	 */
	public static GalleryPhotos		 		sInstance = null;
	/**
	 * Static, so it outlives the activity and is replaced as a whole by each load; until a load
	 * finishes it holds whatever was loaded last, or nothing.
	 */
	public static List<PhotoFile> photoFiles = new ArrayList<PhotoFile>();
	
	/**
	 * Pixel size of one grid cell, computed once in onCreate and applied by the adapter to every
	 * new cell view.
	 */
	public int thumbWidth, thumbHeight;
	
	public GridView gridView;
	public GalleryAdapter adapter = null;
	
	private ProgressDialog loadingDialog = null;
	private Dialog dialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
    	setContentView(R.layout.gallery_photos);
    	sInstance = this;
    	
    	// The 60dp is taken off the screen width and the rest is split into three columns; for
    	// example a 1080 px screen where 60dp is 180 px gives (1080 - 180) / 3 = 300.
    	thumbWidth = (AppMain.screenWidth - AppUtil.dp2Px(60)) / 3;
    	// Multiplying before dividing keeps integer precision: 301 * 4 / 3 = 401, while 301 / 3 *
    	// 4 would give 400; with 300 the height is 400, a 3:4 portrait cell.
    	thumbHeight = thumbWidth * 4 / 3;
    	
    	// Facebook sharing from the long-press menu needs this activity as its context, and the
    	// login result comes back through onActivityResult.
    	FbMgr.setContext(sInstance);
    	
    	initLayout();
    	
    	// Runs after initLayout because showPhotos later sets the adapter on gridView, which must
    	// already be found.
    	loadGalleryPhotos();
	}

    private void initLayout()
    {
    	Log.d(LOG_TAG, "## initLayout... ");
    	
		((ViewGroup) findViewById(R.id.vBack)).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
    	((Button) findViewById(R.id.btClose)).setOnClickListener(new OnClickListener()
    	{
    		public void onClick(View v)
    		{
    			finish();
    		}
    	});
    	
    	//Grid view photo-list
		gridView = (GridView) findViewById(R.id.gridGallery);
		
		gridView.setFastScrollEnabled(true);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int position, long id)
			{
				// A position that no longer exists in photoFiles throws here, and the empty catch
				// turns that tap into a no-op.
				try
				{
				String photoPath = photoFiles.get(position).getPath();
				openViewer(position, photoPath);
				}
				catch(Exception ex) {}
			}
		});
		
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				showPhotoMenu(view, position);
				// Returning true consumes the long press, so the normal item click does not also
				// open the viewer.
				return true;
			}
		});
		
    }
    
    public void openViewer(int position, String photoPath)
    {
		try
		{
			Intent intent = new Intent(sInstance, ImageViewer.class);
			intent.putExtra("Mode", "Gallery");		
			// The position is passed as a String extra, so the receiver must read it as a string,
			// not an int.
			intent.putExtra("Position", String.valueOf(position));		
			intent.putExtra("PhotoFile", photoPath);
			startActivity(intent);
		}
		catch(Exception ex) {}
    }
    
	@Override
	protected void onStart()
	{
		super.onStart();
		Log.d(LOG_TAG, "### onStart().....");
		
	}
	
    @Override
	protected void onPause()
	{
    	super.onPause();
		Log.d(LOG_TAG, "### onPause().....");
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d(LOG_TAG, "### onResume().....");
		
		//Ads
		ViewGroup adsLayout = (ViewGroup) findViewById(R.id.adsLayout);
		// Called on every resume, so each return to this screen requests the banner and an
		// interstitial again.
		AdsMgr.showAdsBanner(sInstance, adsLayout);
		AdsMgr.showAdsInsters(sInstance);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back finishes the screen directly, the same as the vBack area and the close button.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(LOG_TAG, "# onActivityResult");
		// Facebook permission request code
		if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE)
		{
			FbMgr.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	//AsyncTask to load photos
	public void loadGalleryPhotos()
	{
		Log.d(LOG_TAG, "## loadGalleryPhotos().....");
		
		// Raw AsyncTask, so parameters and result are plain Objects; the single empty string
		// passed to execute is cast back to String[] and never read.
		new AsyncTask() 
		{
			@Override
			protected void onPreExecute()
			{
				showProgress("Loading...   ");
			}
			
			protected Bitmap loadPhotos(String... photoPath)
			{
				// Runs off the UI thread and swaps in a new list reference; it always returns
				// null, so showPhotos receives a null bitmap.
				System.gc();
				photoFiles = AppUtil.getPicFiles(AppMain.photoFolder);
				return null;
			}
			
			@Override
			protected Object doInBackground(Object... params)
			{
				return loadPhotos((String[]) params);
			}
			
			// Runs on the UI thread through onPostExecute; each load builds a fresh adapter over
			// the new list.
			protected void showPhotos(Bitmap bm)
			{
				hideProgress();
				adapter = new GalleryAdapter(sInstance);
				gridView.setAdapter(adapter);
			}

			@SuppressWarnings("unused")
			@Override
			protected void onPostExecute(Object result)
			{
				showPhotos((Bitmap) result);
			}

		}.execute(new String[] { "" });
	}
	
	public void removeFromMediaStore(final String photoPath)
	{
		try
		{	
			// On API 14 and up, the path is scanned to get its MediaStore URI and that row is
			// deleted in the scan callback; older versions broadcast a media-mounted intent to
			// trigger a rescan instead.
			if(Build.VERSION.SDK_INT >= 14)
			{
				MediaScannerConnection.scanFile(
						sInstance,
		                new String[] { photoPath },
		                null,
		                new MediaScannerConnection.OnScanCompletedListener() {
		                    public void onScanCompleted(String path, Uri uri) {
		                        // A null URI means the scanner has no entry for the path, so
		                        // nothing is deleted.
		                        if (uri != null) {
		                        	sInstance.getContentResolver().delete(uri, null, null);
		                        }
		                    }
		                });
			}//Build.VERSION
			else
			{
				sendBroadcast(new Intent( Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + photoPath))); 
			}
		}
		catch(Exception ex) {}
	}
	
	public void showDeleteDialog(final int position)
	{
		Log.d(LOG_TAG, "## showDeleteDialog().....");
		
		final Dialog dialog = new Dialog(sInstance, R.style.dialog_style);
		dialog.setContentView(R.layout.app_dialog);
		
    	TextView tv = (TextView) dialog.findViewById(R.id.tvTitle);
    	tv.setText(" Delete photo?");
    	
    	tv = (TextView) dialog.findViewById(R.id.tvMessage);
    	tv.setText("Are you sure to delete this photo ?");
    	tv.setGravity(Gravity.LEFT);
		
		//Close button (x)
		((Button) dialog.findViewById(R.id.btClose)).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		
		//Yes - delete
		Button btOk = (Button) dialog.findViewById(R.id.btOK);
		btOk.setVisibility(View.VISIBLE);
		btOk.setText("Yes");
		btOk.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// The file is deleted first; only if that succeeds is the entry removed from the
				// list and the grid refreshed, so the grid never drops a photo that is still on
				// disk.
				dialog.dismiss();
				try
				{
					String photoPath = photoFiles.get(position).getPath();
					// delete() returns false rather than throwing, so the failure is turned into
					// an exception to reach the error toast with the list untouched.
					if (!new File(photoPath).delete())
						throw new IOException("Not deleted: " + photoPath);
					photoFiles.remove(position);
					adapter.notifyDataSetChanged();
					
					//Remove file from Media Store
					removeFromMediaStore(photoPath);
					
					Toast.makeText(sInstance, "Deleted", Toast.LENGTH_SHORT).show();
				}
				catch(Exception ex)
				{
					Toast.makeText(sInstance, "Error occurred!", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
    	//Button No...
		Button btNo = (Button) dialog.findViewById(R.id.btNo);
    	// Only Yes and Cancel are shown for this confirmation.
    	btNo.setVisibility(View.GONE);
		
		//Cancel
		Button btCancel = (Button) dialog.findViewById(R.id.btCancel);
		btCancel.setVisibility(View.VISIBLE);
		btCancel.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		
		//Show dialog
		dialog.show();		
	}
		
	protected void showPhotoMenu(View anchorView, final int photoIdx)
	{	
    	final Dialog menu = new Dialog(this, R.style.dialog_style);
    	menu.setContentView(R.layout.menu_share_photo);
    	menu.setCanceledOnTouchOutside(true);
    	
    	// The path is captured once when the menu is built, so every action below works on that
    	// same file.
    	final String photoPath = photoFiles.get(photoIdx).getPath();
    	
    	menu.findViewById(R.id.vDelete).setOnClickListener(new OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				// Delete goes through the confirmation dialog instead of removing the file right
				// away.
				showDeleteDialog(photoIdx);
				menu.dismiss();
			}
		});
    	
    	menu.findViewById(R.id.vView).setOnClickListener(new OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				openViewer(photoIdx, photoPath);
				menu.dismiss();
			}
		});
    	
    	menu.findViewById(R.id.vInsta).setOnClickListener(new OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				menu.dismiss();
				SysHelper.shareToInstagram(sInstance, photoPath);
			}
		});
    	
    	menu.findViewById(R.id.vGPlus).setVisibility(View.GONE);
    	View vFb = menu.findViewById(R.id.vFacebook);
    	vFb.setVisibility(View.VISIBLE);
    	vFb.setOnClickListener(new OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				menu.dismiss();
				try
				{
					// Posting happens only with an active Facebook session; otherwise the user
					// just gets a toast.
					if(FbMgr.isSignedIn())
					{
						FbMgr.postPhotoToWall(photoPath, "BeautyCam Selfie Makeover!");
					}
					else
					{
						Toast.makeText(sInstance, "Please login Facebook!", Toast.LENGTH_LONG).show();
					}
				}
				catch(Exception ex) {ex.printStackTrace();}	
			}
		});
    	
    	menu.findViewById(R.id.vMore).setOnClickListener(new OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				SysHelper.sharePhotoChooser(sInstance, photoPath);
				menu.dismiss();
			}
		});
    	
		//Close button (x)
    	((Button) menu.findViewById(R.id.btClose)).setOnClickListener(new OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				menu.dismiss();
			}
		});

    	//Show menu at the touched view
    	WindowManager.LayoutParams params = menu.getWindow().getAttributes();
    	// With gravity TOP|LEFT, x and y become offsets from the screen's top-left, so the menu's
    	// corner lands on the pressed cell's corner; a cell at (360, 800) puts the menu at x=360,
    	// y=800.
    	int[] xy = new int[2];
    	anchorView.getLocationOnScreen(xy);
    	params.gravity = Gravity.TOP | Gravity.LEFT;
    	params.x = xy[0]; 
    	params.y = xy[1]; 
		menu.show();
	}
	
	//Loading progress...
	public void showProgress(String msg)
	{
		// A dialog that is still showing is reused and only gets the new message; otherwise a new
		// one is built.
		if (loadingDialog == null || !loadingDialog.isShowing())
		{
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setIndeterminate(true);
		}
		
		loadingDialog.setMessage(msg);
		loadingDialog.show();
	}
	
	public void hideProgress()
	{
		if (loadingDialog != null)
		{
			loadingDialog.dismiss();
		}
		// Cleared so that the next showProgress builds a new dialog.
		loadingDialog = null;
	}
	
	//Adapter
	public class GalleryAdapter extends BaseAdapter
	{
		/**
		 * Applied to every cell on each getView call; nothing in this file sets it to true.
		 */
		public boolean showBox = false;	//Show check-box or not
		
        private Context context;
        private LayoutInflater inflater;
        private DisplayImageOptions displayOptions;

        
        public Object getItem(int position) 
        {
            return getPhotoPath(position);
        }

        public GalleryAdapter(Context context)
        {
            this.context = context;
            this.inflater = ((LayoutInflater)context
            		.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

    		// Caches decoded images in memory only; RGB_565 uses 2 bytes per pixel, so a 300 by
    		// 400 bitmap takes 240,000 bytes instead of 480,000 with ARGB_8888.
    		displayOptions = new DisplayImageOptions.Builder()
    			.cacheInMemory(true)
    			.cacheOnDisk(false)
    			.bitmapConfig(Bitmap.Config.RGB_565)
    			.build();
        }

        @Override
        public int getCount()
        {
            // Reads the static list directly, so after a removal and notifyDataSetChanged the grid
            // shrinks by one.
            return GalleryPhotos.photoFiles.size();
        }

        public String getPhotoPath(int position)
        {
            return GalleryPhotos.photoFiles.get(position).getPath();
        }

        @Override
        public long getItemId(int position)
        {
        	// The id is just the position, so ids shift after a deletion.
        	return position;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent)
        {       	
        	ViewHolder holder = null;

            // New cells are inflated once, given the fixed thumbnail size, and keep their holder
            // in the view tag; recycled cells reuse that holder.
            if (convertView == null)
            {
            	convertView = inflater.inflate(R.layout.gallery_item_shadow, null);
            	convertView.setLayoutParams(new GridView.LayoutParams(thumbWidth, thumbHeight));
                holder = new ViewHolder();
                
                holder.photoView = (ImageView) convertView.findViewById(R.id.ivPhoto);
                holder.boxView = (ImageView) convertView.findViewById(R.id.ivBox);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.prgBar);
                 
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            
            holder.photoView.setTag(position);
            
            if(showBox)
            	holder.boxView.setVisibility(View.VISIBLE);
            else
            	holder.boxView.setVisibility(View.GONE);
            
            //Load photo
            String photoPath = GalleryPhotos.photoFiles.get(position).getPath();
            final ViewHolder holderRef = holder;
            ImageLoader.getInstance().displayImage("file://" + photoPath, holder.photoView, displayOptions, new SimpleImageLoadingListener()
            {
				@Override
				public void onLoadingStarted(String imageUri, View view)
				{
					super.onLoadingStarted(imageUri, view);
					holderRef.progressBar.setVisibility(View.VISIBLE);
					// Clearing the image keeps a recycled cell from showing its previous photo
					// while the new one loads.
					holderRef.photoView.setImageDrawable(null);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{
					holderRef.progressBar.setVisibility(View.GONE);
				}	

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason)
				{
					// A failed load also hides the spinner and leaves the cell empty.
					holderRef.progressBar.setVisibility(View.GONE);
				}
			});
             
             return convertView;
         }//.getView()
        
    }//.GalleryAdapter

    /**
     * Caches one cell's child views so getView avoids repeated findViewById calls on recycled
     * cells.
     */
    public class ViewHolder
    {
    	  ImageView photoView;
    	  ImageView boxView;
    	  ProgressBar progressBar;
    }
}
