/*
 * Runs patch downloads for a bound client. The binder starts downloadPatchApk on a new thread with
 * the app's internal files dir, stops it by interrupting that thread, and reads statuses back from
 * any prefs file by name.
 */
package com.renvanex.libuniverse.appUpdate.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.renvanex.libuniverse.appUpdate.apkpath.ApkUtils;

import java.util.Arrays;

/**
 * Downloads and merges the patch of a general update in the background.
 */
public class UpdateService extends Service {

	/**
	 * Volatile because downloadFile and stopDownloadFile can run on different binder threads; only
	 * the latest thread is kept, so stop interrupts only that one.
	 */
	private volatile Thread downloadThread = null;

	private final UpdateServiceBinder.Stub binder = new UpdateServiceBinder.Stub() {

		@Override
		public int getServiceLocalData(String name, String key) {
			// -4 matches the status of an interrupted download, when nothing is stored.
			return getSharedPreferences(name, Context.MODE_PRIVATE).getInt(key, -4);
		}

		@Override
		public void downloadFile(final String[] urls, final String version) {
			final long startTime = System.currentTimeMillis();
			downloadThread = new Thread(new Runnable() {

				@Override
				public void run() {
					// Passes 0 as apiTime, so reports from the service carry no API time.
					ApkUtils.downloadPatchApk(UpdateService.this, Arrays.asList(urls), version, getFilesDir(), startTime, 0);
				}
			});
			downloadThread.start();
		}

		@Override
		public void stopDownloadFile() {
			if(downloadThread != null){
				downloadThread.interrupt();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
