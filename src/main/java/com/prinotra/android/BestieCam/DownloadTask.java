/*
 * Downloads one URL to a local file on a background thread while a ProgressDialog shows progress
 * in kilobytes. execute takes the URL as params[0] and the target path as params[1]. The AsyncTask
 * callbacks hand off to overridable helpers: downloadFile does the work, updateProgress handles
 * progress and finishDownload handles completion. The result string is null on success, or
 * otherwise an error text. An optional ProgressListener receives start and finish; without one, a
 * toast reports the outcome.
 */
package com.prinotra.android.BestieCam;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, String> {

	private Context context;
	private ProgressDialog progressDialog;
	private ProgressListener listener;
	/**
	 * Set inside the read loop when cancellation is seen.
	 */
	private boolean cancelled;
	/**
	 * Taken from Content-Length, which is -1 when the server does not send it.
	 */
	private int fileSize;
	
	public DownloadTask(Context context, ProgressDialog progressDialog) {
		this(context, progressDialog, null);
	}
	
	public DownloadTask(Context context, ProgressDialog progressDialog, ProgressListener listener) {
		this.context = context;
		this.progressDialog = progressDialog;
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (listener != null)
			listener.onStart();
		progressDialog.show();
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		updateProgress(progress);
	}
	
	@Override
	protected void onPostExecute(String filePath) {
		finishDownload(filePath);
	}
	
	@Override
	protected void onCancelled(String path) {
		notifyCancelled(path);
	}

	@Override
	protected String doInBackground(String... params) {
		return downloadFile(params);
	}
	
	/**
	 * The max is set only when the size is known. For example, a length of 2,097,152 bytes gives a
	 * max of 2048 KB, and progress values are in the same KB units.
	 */
	protected void updateProgress(Integer... progress) {
		super.onProgressUpdate(progress);
		if (fileSize > 0) {
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(fileSize / 1024);
			progressDialog.setProgressNumberFormat("%1dKB / %2dKB");	
		}
		progressDialog.setProgress(progress[0]);		
	}
	
	/**
	 * Runs in place of finishDownload when the task was cancelled, and always reports "User
	 * cancelled" to the listener.
	 */
	protected void notifyCancelled(String path) {
		progressDialog.dismiss();
		if (listener != null)
			listener.onFinish("User cancelled");
	}
	
	/**
	 * A null argument means success, so a non-null value is an error message. The listener
	 * receives that value as is.
	 */
	protected void finishDownload(String filePath) {
		progressDialog.dismiss();
		if (listener != null) {
			if (cancelled)
				listener.onFinish("User cancelled");
			else
				listener.onFinish(filePath);
		} else {
			if (filePath != null)
				Toast.makeText(context, "Download failed", Toast.LENGTH_LONG).show();
			else
				Toast.makeText(context, "File downloaded", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * A response code other than 200 returns "File not found!". Any exception returns its
	 * toString. Success falls through to the final return null.
	 */
	protected String downloadFile(String... params) {
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		HttpURLConnection connection = null;

		try {
			URL url = new URL(params[0]);
			connection = (HttpURLConnection) url.openConnection();
			connection.connect();
			
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				fileSize = connection.getContentLength();
				
				inputStream = connection.getInputStream();
				outputStream = new FileOutputStream(params[1]);
				byte[] buffer = new byte[4096];
				long total = 0;
				int result;
				while ((result = inputStream.read(buffer)) != -1) {
					// Cancellation is checked after each 4096-byte read, so bytes already written
					// stay in the file.
					if (isCancelled()) {
						cancelled = true;
						return "User cancelled";
					}
					total += result;
					// Publishes kilobytes so far, for example 10,240 bytes becomes 10.
					publishProgress((int)total / 1024);
					outputStream.write(buffer, 0, result);
				}
			} else {
				return "File not found!";
			}
		} catch (Exception e) {
			e.printStackTrace();
			return e.toString();
		} finally {
			// Closes whatever was opened even on early returns. Errors from closing are only
			// printed.
			try{
				if (connection != null)
					connection.disconnect();
				if (outputStream != null)
					outputStream.close();
				if (inputStream != null)
					inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;		
	}
	
	public interface ProgressListener {
		void onStart();
		void onFinish(String result);
	}	
}
