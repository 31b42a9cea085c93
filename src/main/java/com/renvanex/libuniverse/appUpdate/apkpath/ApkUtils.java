/*
 * Downloads a bsdiff patch, applies it to the installed APK and hands the result to the system
 * installer. openPatchUrl picks the first patch URL that answers 200. downloadPatchApk streams
 * that patch to a per-thread temp file and merges it with the bytes at sourceDir into a second
 * temp file. It checks that file with checkApk and only then moves it to getDownLoadApkPath, so
 * installApk can open it. Every outcome except an interrupt is written to the "HadPatchFile"
 * prefs, where the service and the caller read it back.
 */
package com.renvanex.libuniverse.appUpdate.apkpath;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.renvanex.libuniverse.appUpdate.utils.Repoter;

import io.sigpipe.jbsdiff.Patch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

public class ApkUtils {

	/**
	 * The final APK's name; with the thread id appended, it also names the temporary merge.
	 */
	private static final String APK_NAME = "update.apk";

	/**
	 * Where the merged APK is written: in the app's external files folder, so that the installer can read it.
	 */
	public static String getDownLoadApkPath(Context context){
		File dir = context.getExternalFilesDir(null);
		return dir == null ? null : new File(dir, APK_NAME).getPath();
	}

	public static void installApk(Context context, String path){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		// Needed because the context may be a Service or an Application rather than an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * The first of urls that answers 200.
	 */
	public static HttpURLConnection openPatchUrl(List<String> urls) throws IOException {
		// The last failure is the one thrown; an empty list throws this default.
		IOException error = new IOException("no patch URL");
		for(String url : urls){
			try {
				HttpURLConnection hc = (HttpURLConnection) new URL(url).openConnection();
				hc.setConnectTimeout(10000);
				// getResponseCode opens the connection, so an unreachable host lands in the catch
				// and the next URL is tried.
				if(hc.getResponseCode() == HttpURLConnection.HTTP_OK){
					return hc;
				}
				error = new IOException(url + " response code = " + hc.getResponseCode());
				hc.disconnect();
			} catch (IOException e) {
				error = e;
			}
		}
		throw error;
	}

	/**
	 * Downloads the patch from the first of urls that answers into dir, merges it with the installed APK
	 * into getDownLoadApkPath() and stores the status under version in prefs "HadPatchFile":
	 * 1 merged, -1 the download failed, -2 the merge failed (both reported).
	 * Returns the status, or -4 (nothing stored) when the thread is interrupted.
	 */
	public static int downloadPatchApk(Context context, List<String> urls, String version, File dir,
			long startTime, long apiTime){
		long id = Thread.currentThread().getId();
		// The thread id in both names keeps two downloads into the same dir from writing to the
		// same temp files.
		File patchFile = new File(dir, "patch" + id);
		File mergedFile = new File(dir, APK_NAME + id);
		int status = 1;
		try {
			HttpURLConnection hc = openPatchUrl(urls);
			InputStream in = hc.getInputStream();
			OutputStream out = new FileOutputStream(patchFile);
			try {
				byte[] buffer = new byte[8192];
				int n;
				// Stops at end of stream (-1) or as soon as the thread is interrupted, leaving a
				// partial patch that is deleted below.
				while((n = in.read(buffer)) >= 0 && !Thread.currentThread().isInterrupted()){
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				hc.disconnect();
			}
		} catch (IOException e) {
			status = -1;
			Repoter.getInstance().report(0, 4, e.getMessage(), System.currentTimeMillis() - startTime, apiTime, 0);
		}
		// Checked after a failed download too, so any interrupted run returns -4 and stores no
		// status.
		if(Thread.currentThread().isInterrupted()){
			patchFile.delete();
			return -4;
		}
		if(status == 1){
			try {
				OutputStream out = new FileOutputStream(mergedFile);
				try {
					// Both the installed APK and the patch are read fully into memory before
					// merging.
					Patch.patch(Files.readAllBytes(new File(context.getApplicationInfo().sourceDir).toPath()),
							Files.readAllBytes(patchFile.toPath()), out);
				} finally {
					out.close();
				}
				checkApk(mergedFile);
				// Reached only after checkApk passes, so the public path never holds an unchecked
				// merge; a null path makes new File throw and is stored as -2.
				Files.move(mergedFile.toPath(), new File(getDownLoadApkPath(context)).toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			} catch (Exception e) {
				status = -2;
				Repoter.getInstance().report(0, 5, e.toString(), System.currentTimeMillis() - startTime, apiTime, 0);
			}
		}
		// On success mergedFile has already been moved, so this delete does nothing then.
		patchFile.delete();
		mergedFile.delete();
		// commit writes synchronously, so a reader that runs right after this returns sees the
		// status.
		context.getSharedPreferences("HadPatchFile", Context.MODE_PRIVATE).edit().putInt(version, status).commit();
		return status;
	}

	/**
	 * An APK is a zip: a patch merged with another APK than its own leaves no entry, or one whose CRC fails.
	 */
	private static void checkApk(File apk) throws IOException {
		ZipInputStream zip = new ZipInputStream(new FileInputStream(apk));
		try {
			int entries = 0;
			while(zip.getNextEntry() != null){
				entries++;
			}
			if(entries == 0){
				throw new ZipException("no entry in the merged APK");
			}
		} finally {
			zip.close();
		}
	}
}
