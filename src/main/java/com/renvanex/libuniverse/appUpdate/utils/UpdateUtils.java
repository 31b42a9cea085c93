/*
 * Checks a remote endpoint for an app update and drives download or install of the new package.
 * init records the check URL, then starts and binds the update services; checkUpdate fetches JSON
 * on a worker thread, and parseResult turns it into a message for a main-looper Handler. The
 * handler reads the stored patch status for the version and either shows an install dialog or
 * starts a download, through the bound service for type 0 or a DownloadActivity for type 1. Call
 * init before checkUpdate and before onDestroy.
 */
package com.renvanex.libuniverse.appUpdate.utils;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.renvanex.libuniverse.Config;
import com.renvanex.libuniverse.appUpdate.apkpath.ApkUtils;
import com.renvanex.libuniverse.appUpdate.service.ActionReceiverService;
import com.renvanex.libuniverse.appUpdate.service.UpdateService;
import com.renvanex.libuniverse.appUpdate.service.UpdateServiceBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UpdateUtils {

	private static final String TAG = "UpdateUtils";
	/**
	 * Used for preferences, services and dialogs, so it must be able to host an AlertDialog when
	 * install or update prompts are shown.
	 */
	private Context context = null;
	/**
	 * Only created in the type 1 branch of the handler; showUpdateAlertDialog reads it without a
	 * null check, so it relies on that branch having run first.
	 */
	private DownloadActivity downloadActivity = null;
	/**
	 * Stays null until onServiceConnected runs asynchronously after binding, and is reset on
	 * disconnect; every use is guarded, so service steps are skipped while unbound.
	 */
	private UpdateServiceBinder updateServiceBinder = null;

	private String checkURL = "";
	private UpdateListener eventListener = null;
	/**
	 * Written by the checkUpdate worker thread and later read on the main thread when a
	 * DownloadActivity is built, so they carry timing of the last check only.
	 */
	private long mStartTime = 0, mApiTime = 0;

	public UpdateUtils(Context c, UpdateListener eventListener){
		context = c;
		this.eventListener = eventListener;
	}

	/**
	 * If the package lookup fails, the exception is only printed and the URL is stored under
	 * versionName's initial value.
	 */
	public void init(){
		String versionName = "";
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		checkURL = Config.getFinalUpdateUrl();

		SharedPreferences urlInfoPreferences = context.getSharedPreferences("checkURLInfo", Context.MODE_PRIVATE);
		Editor editor = urlInfoPreferences.edit();
		// Keyed by the running app's versionName, so each installed version keeps its own record
		// of the URL it checked against.
		editor.putString(versionName, checkURL);
		editor.commit();

		// Binding here is what later lets stopService unbind; calling onDestroy without init would
		// unbind a connection that was never bound.
		startService(checkURL);
	}

	public void onDestroy(){
		stopService();
	}

	/**
	 * Bound to the main looper so that messages posted from the checkUpdate worker thread run
	 * where dialogs can be shown.
	 */
	private Handler updateUtilsHandler = new Handler(Looper.getMainLooper()){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Log.i(TAG, "handleMessage what = UpdateConstants.WHAT_GENERAL_RENEWAL");
				ArrayList<String> downloadURL1 = msg.getData().getStringArrayList("downloadURL");
				String version1 = msg.getData().getString("version");

				SharedPreferences hadPatchSharedPreferences1 = context.getSharedPreferences("HadPatchFile", Context.MODE_PRIVATE);
				// -4 is the default when no status is stored for this version; the listener is
				// told the status only when some source supplied a value.
				int patchStatus1 = hadPatchSharedPreferences1.getInt(version1, -4);

				// The service's copy is consulted only when the local one is not 1, and its answer
				// replaces the local value even if it too is absent.
				if(patchStatus1 != 1 && updateServiceBinder != null){
					try {
						patchStatus1 = updateServiceBinder.getServiceLocalData("HadPatchFile" , version1);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

				if(eventListener != null && patchStatus1 != -4){
					eventListener.onPatchApkStatus(version1, patchStatus1);
				}

				if(patchStatus1 == 1){
					String apkPath = ApkUtils.getDownLoadApkPath(context);
					if(apkPath != null && apkPath.length() > 0){
						showInstallAlertDialog(apkPath, 0);
					}
				}else{
					// Type 0 hands the URLs to the bound service; if the service is not yet
					// connected the download is skipped silently.
					if(updateServiceBinder != null){
						try {
							updateServiceBinder.downloadFile(downloadURL1.toArray(new String[0]), version1);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			case 1:
				Log.i(TAG, "handleMessage what = UpdateConstants.WHAT_COMPULSORY_RENEWAL");
				ArrayList<String> downloadURL2 = msg.getData().getStringArrayList("downloadURL");
				String version2 = msg.getData().getString("version");

				SharedPreferences hadPatchSharedPreferences2 = context.getSharedPreferences("HadPatchFile", Context.MODE_PRIVATE);
				int patchStatus2 = hadPatchSharedPreferences2.getInt(version2, -4);

				if(patchStatus2 != 1 && updateServiceBinder != null){
					try {
						patchStatus2 = updateServiceBinder.getServiceLocalData("HadPatchFile" , version2);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

				if(eventListener != null && patchStatus2 != -4){
					eventListener.onPatchApkStatus(version2, patchStatus2);
				}

				if(patchStatus2 == 1){
					String apkPath = ApkUtils.getDownLoadApkPath(context);
					if(apkPath != null && apkPath.length() > 0){
						showInstallAlertDialog(apkPath, 1);
					}
				}else{
					// Type 1 builds a DownloadActivity that keeps this handler plus the check
					// timings, which is the only place downloadActivity gets set.
					downloadActivity = new DownloadActivity(context, downloadURL2, version2, context.getFilesDir(), 
							updateUtilsHandler, eventListener, mStartTime, mApiTime);
				}
				break; 
			// No code in this class posts what 14; the handler's other holder is the
			// DownloadActivity it was passed to.
			case 14:
				showUpdateAlertDialog(1);
				break;
			default:
				break;
			}
		}
	};

	private ServiceConnection updateServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the binder makes every later service call fall through its null guard.
			Log.i(TAG, "服务终止："+name.getClassName());
			updateServiceBinder = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(TAG, "服务连接成功："+name.getClassName());
			updateServiceBinder = UpdateServiceBinder.Stub.asInterface(service);
		}
	};

	/**
	 * Uses checkURL, which only init sets, so init must run first; the network work is on a new
	 * thread so the caller is never blocked.
	 */
	public void checkUpdate(){
		new Thread(new Runnable() {

			@Override
			public void run() {
				HttpURLConnection hc = null;
				BufferedReader reader = null;
				mStartTime = System.currentTimeMillis();
				try {
					URL url = new URL(checkURL);
					if(url.getProtocol().toLowerCase().equals("https")){
						hc = (HttpsURLConnection) url.openConnection();
					}else{
						hc = (HttpURLConnection) url.openConnection();
					}
					hc.setConnectTimeout(10000);
					hc.setRequestMethod("GET");
					hc.setRequestProperty("Accept",
							"image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
					hc.setRequestProperty(
							"User-Agent",
							"Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
					hc.connect();
					int responseCode = hc.getResponseCode();
					
					// Measures only the time until the response code arrived, as distinct from the
					// total time passed to each report.
					mApiTime = System.currentTimeMillis() - mStartTime;
					
					if (responseCode == HttpURLConnection.HTTP_OK) {
						reader = new BufferedReader(new InputStreamReader(hc.getInputStream()));
						String line = null;
						String result = "";
						// Lines are joined with no separator, which is harmless for a single JSON
						// document.
						while ((line = reader.readLine()) != null) {
							result += line;
						}
						if (result.length() > 0) {
							parseResult(result);
						} else {
							// An empty 200 body is reported only if the server sent a nonzero
							// X-Error-Code header; a missing header defaults to 0 and nothing is
							// reported.
							int serverErrorCode = hc.getHeaderFieldInt(
									"X-Error-Code", 0);
							if (serverErrorCode != 0) {
								Repoter.getInstance().report(
										0,
										4,
										"X-Error-Code = " + serverErrorCode,
										System.currentTimeMillis()- mStartTime, mApiTime, 0);
							}
						}
					} else {
						Repoter.getInstance().report(
								0,
								4,
								"response code = " + responseCode,
								System.currentTimeMillis() - mStartTime, mApiTime, 0);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Repoter.getInstance().report(0,
							4, e.getMessage(),
							System.currentTimeMillis() - mStartTime,mApiTime,  0);
				}finally{
					if(reader != null){
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if(hc != null){
						hc.disconnect();
					}
				}
			}
		}).start();

	}

	private void startService(String checkURL) {
		Intent receiverServiceIntent = new Intent(context, ActionReceiverService.class);
		context.startService(receiverServiceIntent);
		Intent updateServiceIntent = new Intent(context, UpdateService.class);
		updateServiceIntent.putExtra("checkURL", checkURL);
		context.startService(updateServiceIntent);
		context.bindService(updateServiceIntent, updateServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private void stopService() {
		if(updateServiceConnection != null){
			context.unbindService(updateServiceConnection);
		}
	}

	private void parseResult(String result) {
		Log.i(TAG, "result = " + result);
		if (result != null && result.length() > 0) {
			JSONTokener jsonTokener = new JSONTokener(result);
			JSONObject jsonResult = null;
			try {
				jsonResult = (JSONObject) jsonTokener.nextValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A body that is not a JSON object makes the cast fail, leaving jsonResult null, so it
			// takes this report-and-return path.
			if(jsonResult == null){
				Repoter.getInstance()
				.report(
						0,
						3,
						"ERROR_ON_PARSE_JSON_ERROR", System.currentTimeMillis()
						- mStartTime, mApiTime, 0);
				return;
			}

			try {
				// An optional api_url array is collected and passed to Config; a bad element
				// aborts the whole parse before patch handling.
				JSONArray jsonArray = jsonResult.optJSONArray("api_url");
				if (jsonArray != null && jsonArray.length() > 0) {
					ArrayList<String> apiArrayList = new ArrayList<String>();
					for (int i = 0; i < jsonArray.length(); i++) {
						apiArrayList.add(jsonArray.getString(i));
					}
					Config.getInstance().setNewUpdateUrl(apiArrayList);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			try {
				JSONArray patchUrlArray = jsonResult.optJSONArray("patch_url");
				// A missing or empty patch_url ends parsing silently, meaning no update is
				// offered.
				if(patchUrlArray == null || patchUrlArray.length() == 0){
					return;
				}
				int patchUrlLength = patchUrlArray.length();
				if(patchUrlLength == 0){
					Repoter.getInstance()
					.report(
							0,
							1,
							"ERROR_NOT_FIND_PATCH_URL", System.currentTimeMillis()
							- mStartTime, mApiTime, 0);
					return;
				}
				ArrayList<String> patchURL = new ArrayList<String>();
				for (int i = 0; i < patchUrlLength; i++) {
					patchURL.add(patchUrlArray.getString(i));
				}
				// version, size and update_type are required; if any is missing or mistyped, a
				// JSONException jumps to the report below, even though size's value is not kept.
				String patchVersion = jsonResult.getString("version");
				jsonResult.getInt("size"); 
				int patchUpdateType = jsonResult.getInt("update_type");

				// Example: version "2" with update_type 1 stores UpdateType["2"] = 1 and posts
				// what 1; update_type values other than 0 or 1 are stored but post nothing.
				SharedPreferences updateTypeShared = context.getSharedPreferences("UpdateType", Context.MODE_PRIVATE);
				Editor updateTypeEditor = updateTypeShared.edit();
				updateTypeEditor.putInt(patchVersion, patchUpdateType);
				updateTypeEditor.commit();

				if(patchUpdateType == 1){
					/**
					 * 强制更新
					 */
					if(updateUtilsHandler != null){
						Message msg = new Message();
						msg.what = 1;
						msg.getData().putStringArrayList("downloadURL", patchURL);
						msg.getData().putString("version", patchVersion);
						updateUtilsHandler.sendMessage(msg);
					}
				}else if(patchUpdateType == 0){
					/**
					 * 一般更新
					 */
					if(updateUtilsHandler != null){
						Message msg = new Message();
						msg.what = 0;
						msg.getData().putStringArrayList("downloadURL", patchURL);
						msg.getData().putString("version", patchVersion);
						updateUtilsHandler.sendMessage(msg);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Repoter.getInstance().report(
						0,
						2, e.getMessage(),
						System.currentTimeMillis() - mStartTime, mApiTime, 0);
			}
		}
	}

	/**
	 * Picks a unit by size: 1572864 bytes gives about 1.50M, 2048 gives 2.00K and 500 gives 500B;
	 * only type 1 shows a dialog.
	 */
	private void showUpdateAlertDialog(int patchUpdateType){
		int fileSize = downloadActivity.getFileSize();
		String tipMessage = "";
		if(fileSize >= 1024 * 1024){
			tipMessage = String.format("您的版本过低,需要进行资源更新,约%.2fM,即刻体验全新版本!", fileSize*1.0/(1024*1024));
		}else if(fileSize >= 1024){
			tipMessage = String.format("您的版本过低,需要进行资源更新,约%.2fK,即刻体验全新版本!", fileSize*1.0/(1024));
		}else{
			tipMessage = String.format("您的版本过低,需要进行资源更新,约%dB,即刻体验全新版本!", fileSize);
		}
		if(patchUpdateType == 1){
			// Not cancelable, so the user can leave only through the button, which stops any
			// service download before starting DownloadActivity's own download.
			new AlertDialog.Builder(context).setMessage(tipMessage).setCancelable(false).setPositiveButton("省流量更新",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(updateServiceBinder != null){
								try {
									updateServiceBinder.stopDownloadFile();
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
							if(downloadActivity != null){
								downloadActivity.download();
							}
						}
					}).show();
		}
	}

	/**
	 * Both variants are non-cancelable; pressing install notifies the listener with 0, launches
	 * installation, then reopens the same dialog so it stays up.
	 */
	private void showInstallAlertDialog(final String path, final int patchUpdateType){
		if(patchUpdateType == 1){
			new AlertDialog.Builder(context).setMessage("您的游戏版本过低！我们已经为您准备好了安装包，全新功能等你体验！").setCancelable(false).setPositiveButton("安装",
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(eventListener != null){
						eventListener.onButtonClick(0);
					}
					ApkUtils.installApk(context, path);
					showInstallAlertDialog(path, patchUpdateType);
				}
			}).show();
		}else if(patchUpdateType == 0){
			// In the type 0 dialog the positive button is the cancel choice and reports 1, while
			// the negative button installs.
			new AlertDialog.Builder(context).setMessage("您的游戏版本过低！我们已经为您准备好了安装包，全新功能等你体验！").setCancelable(false).setPositiveButton("取消",
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(eventListener != null){
						eventListener.onButtonClick(1);
					}
				}
			}).setNegativeButton("安装", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(eventListener != null){
						eventListener.onButtonClick(0);
					}
					ApkUtils.installApk(context, path);
					showInstallAlertDialog(path, patchUpdateType);
				}
			}).show();
		}
	}

}
