package com.renvanex.libuniverse.appUpdate.service;

interface UpdateServiceBinder {
	int getServiceLocalData(String name, String key);
	void downloadFile(in String[] urls, String version);
	void stopDownloadFile();
}
