/*
 * Supplies square image cells for a list or grid of stickers given as paths, decoding each bitmap
 * through ResMgr with the sample size passed to setData. Cells are sized so that five fit across
 * the screen after a 60dp margin.
 */
package com.prinotra.android.BestieCam;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.ResMgr;

import java.util.ArrayList;
import java.util.List;

public class StickerAdapter extends BaseAdapter {

	private Context context;
	private List<String> items = new ArrayList<String>();
	public int itemWidth;
	public int itemHeight;
	
	/** When set, bitmaps are loaded with size argument 1 */
	private boolean useFullSize = false;
	private int sampleSize = 1;
	
	public StickerAdapter(Context c) {
		this.context = c;
		// With a 1080-pixel screen where dp2Px(60) is 180 and dp2Px(5) is 15, each cell is 900/5 -
		// 15 = 165 pixels.
		itemWidth = (AppUtil.screenWidth - AppUtil.dp2Px(60))/5 - AppUtil.dp2Px(5);
		itemHeight = itemWidth;
	}
	
	public void setData(List<String> data, int sampleSize) {
		try {
			// The caller's list itself is kept, so later changes to it show on the next refresh.
			this.items = data;
			this.sampleSize = sampleSize;
			this.notifyDataSetChanged();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public int getItemHeight() {
		return itemHeight;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public Object getItem(int position) {
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView stickerView = (ImageView)convertView;
		try {
			// New cells are set up only when no recycled view is given; a recycled one keeps its
			// layout and just gets a new bitmap.
			if(stickerView == null) {
				int padding = AppUtil.dp2Px(10);
				stickerView = new ImageView(context);
				stickerView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
				stickerView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				stickerView.setPadding(padding, padding, padding, padding);
				stickerView.setBackgroundResource(com.rotating.onsiderate.Strive.R.drawable.sticker_bg);
			}
			
			int sampleSize = (useFullSize ? 1 : this.sampleSize);
			// The bitmap is decoded on every bind; this adapter holds no cache.
			stickerView.setImageBitmap(ResMgr.getBitmapPath(items.get(position), sampleSize));
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return stickerView;
	}
}
