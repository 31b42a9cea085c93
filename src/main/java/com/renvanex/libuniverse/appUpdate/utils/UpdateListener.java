/*
 * Callbacks of the update flow: the merge status for a version, and which dialog button was
 * pressed.
 */
package com.renvanex.libuniverse.appUpdate.utils;

public interface UpdateListener {

	/**
	 * status: 1 the new APK is merged and ready to install, negative when its download or merge failed.
	 */
	void onPatchApkStatus(String version, int status);

	/**
	 * which: 0 install, 1 cancel.
	 */
	void onButtonClick(int which);
}
