/*
 * Keeps one shared list of update URLs: setNewUpdateUrl replaces it with a copy, and
 * getFinalUpdateUrl reads its first entry through the lazily built instance.
 */
package com.renvanex.libuniverse;

import java.util.ArrayList;

public class Config {

	private static Config instance = null;
	private ArrayList<String> updateUrls = new ArrayList<String>();

	/**
	 * Synchronized, so that concurrent first calls still build only one instance.
	 */
	public static synchronized Config getInstance(){
		if(instance == null){
			instance = new Config();
		}
		return instance;
	}

	/**
	 * The first of the newest update URLs set, "" while none is.
	 */
	public static String getFinalUpdateUrl(){
		ArrayList<String> urls = getInstance().updateUrls;
		return urls.isEmpty() ? "" : urls.get(0);
	}

	public void setNewUpdateUrl(ArrayList<String> urls){
		// Copies the list, so later changes to the caller's list leave the stored one unchanged.
		updateUrls = new ArrayList<String>(urls);
	}
}
