/*
 * Singleton that turns each error report into one Log.e line under the tag "Repoter", with no
 * other sink.
 */
package com.renvanex.libuniverse.appUpdate.utils;

import android.util.Log;

public class Repoter {

	private static final String TAG = "Repoter";
	private static Repoter instance = null;

	public static synchronized Repoter getInstance(){
		if(instance == null){
			instance = new Repoter();
		}
		return instance;
	}

	/**
	 * errorCode: 1 no patch URL, 2 JSON field missing, 3 JSON unreadable, 4 network, 5 patch merge failed.
	 */
	public void report(int type, int errorCode, String message, long totalTime, long apiTime, int extra){
		// Fields always appear in this order as "name = value", so a reader can match a substring
		// such as "errorCode = 5".
		Log.e(TAG, "type = " + type + ", errorCode = " + errorCode + ", message = " + message
				+ ", totalTime = " + totalTime + ", apiTime = " + apiTime + ", extra = " + extra);
	}
}
