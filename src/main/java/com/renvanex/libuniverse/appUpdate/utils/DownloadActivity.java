/*
 * Drives the compulsory download for a handler. The constructor opens the first answering patch
 * URL on a worker thread, keeps its content length and sends message 14, or reports errorCode 4
 * and sends nothing. download() runs downloadPatchApk on another worker thread. On success it
 * sends message 1 carrying the URLs and version. Any other status goes to the listener through the
 * handler.
 */
package com.renvanex.libuniverse.appUpdate.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.renvanex.libuniverse.appUpdate.apkpath.ApkUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * The download of a compulsory update: learns the patch's size and sends message 14 to the handler;
 * download() downloads and merges it, then sends message 1 back.
 */
public class DownloadActivity {

	private Context context = null;
	private ArrayList<String> downloadURL = null;
	private String version = null;
	private File dir = null;
	private Handler handler = null;
	private UpdateListener eventListener = null;
	private long mStartTime = 0, mApiTime = 0;
	/**
	 * Written by the constructor's thread; it stays 0 until message 14 has been sent.
	 */
	private int fileSize = 0;

	public DownloadActivity(Context context, ArrayList<String> downloadURL, String version, File dir,
			Handler handler, UpdateListener eventListener, long startTime, long apiTime){
		this.context = context;
		this.downloadURL = downloadURL;
		this.version = version;
		this.dir = dir;
		this.handler = handler;
		this.eventListener = eventListener;
		mStartTime = startTime;
		mApiTime = apiTime;
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					HttpURLConnection hc = ApkUtils.openPatchUrl(downloadURL);
					// getContentLength is -1 when the server sends no length.
					fileSize = hc.getContentLength();
					// Only the headers are needed here; the body is fetched again by download().
					hc.disconnect();
					// Sent only on success, so a failed size lookup leaves the handler with no
					// message.
					handler.sendEmptyMessage(14);
				} catch (IOException e) {
					e.printStackTrace();
					Repoter.getInstance().report(0, 4, e.getMessage(),
							System.currentTimeMillis() - mStartTime, mApiTime, 0);
				}
			}
		}).start();
	}

	public int getFileSize(){
		return fileSize;
	}

	public void download(){
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Blocks this worker thread for the whole download and merge.
				final int status = ApkUtils.downloadPatchApk(context, downloadURL, version, dir, mStartTime, mApiTime);
				if(status == 1){
					Message msg = new Message();
					msg.what = 1;
					msg.getData().putStringArrayList("downloadURL", downloadURL);
					msg.getData().putString("version", version);
					handler.sendMessage(msg);
				}else if(eventListener != null){
					// Posted so the listener runs on the handler's thread rather than this worker
					// thread.
					handler.post(new Runnable() {

						@Override
						public void run() {
							eventListener.onPatchApkStatus(version, status);
						}
					});
				}
			}
		}).start();
	}
}
