package com.prinotra.android.BestieCam.libapi;

import android.content.Context;
import android.widget.Toast;

/**
 * Debug-only logging and toasts. Every method does nothing unless init enabled debugEnabled.
 */
public class Log {

	public static boolean debugEnabled = false;
	public static Context context;

	/* Init
	 * @param	enabled		Enabled flag
	 * @param	ctx			Context used for toast messages
	 */
	public static void init(boolean enabled, Context ctx) {
		debugEnabled = enabled;
		context = ctx; 
	}

	/*
	 * Android logging support - Level DEBUG
	 * 
	 * @param 	tag				TAG name
	 * @param   message         Message to write
	 */
	public static void d(String tag, String message) {
		if (debugEnabled) {
			android.util.Log.d(tag, message);
		}
	}

	/*
	 * Android logging support - Level WARNING
	 *
	 * @param 	tag				TAG name
	 * @param   message         Message to write
	 */
	public static void w(String tag, String message) {
		if (debugEnabled) {
			android.util.Log.w(tag, message);
		}
	}
	
	public static void e(String tag, String message) {
		if (debugEnabled) {
			android.util.Log.e(tag, message);
		}
	}	

	/**
	 * Prints the stack trace only in debug mode.
	 */
	public static void d(Exception ex) {
		if (debugEnabled) {
			ex.printStackTrace();
		}
	}

	/**
	 * Uses the context stored by init, so init must run before this is called with debug enabled.
	 */
	public static void showMsg(String message) {
		if (debugEnabled) {
			Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	public static void showMsg(Context ctx, String message) {
		if (debugEnabled) {
			Toast toast = Toast.makeText(ctx, message, Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
}
