/*
 * Has no binding (onBind returns null); starting it runs only the Service defaults.
 */
package com.renvanex.libuniverse.appUpdate.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by UpdateUtils.init() beside UpdateService; nothing in the library asks more of it.
 */
public class ActionReceiverService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
