/*
 * Runs UpdateUtils under Robolectric against a real HTTP server on localhost. The server answers
 * from the bodies map. The installed APK is a small zip that patches are diffed against.
 * UpdateService's real binder is wired in, so general updates merge on the service's thread. Tests
 * call init and checkUpdate, then poll with await while idling the main looper. They check stored
 * prefs, dialogs, started activities and services, and the "Repoter" log lines. Dialogs are found
 * through ShadowAlertDialog. Because each test's flow runs on other threads, every check that
 * waits on a download goes through await.
 */
package com.renvanex.libuniverse.appUpdate.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.renvanex.libuniverse.Config;
import com.renvanex.libuniverse.appUpdate.apkpath.ApkUtils;
import com.renvanex.libuniverse.appUpdate.service.ActionReceiverService;
import com.renvanex.libuniverse.appUpdate.service.UpdateService;
import com.sun.net.httpserver.HttpServer;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Plays the host (the installed APK, the service's bind) and the update server on localhost. */
@RunWith(RobolectricTestRunner.class)
public class UpdateUtilsTest {

	/**
	 * Port 1 on localhost refuses connections, so openPatchUrl fails over to the next URL or
	 * throws.
	 */
	private static final String DEAD_URL = "http://localhost:1/patch";
	/**
	 * Concurrent because the server thread reads it while the test thread writes.
	 */
	private final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();
	private final List<String> heard = new ArrayList<String>();
	/**
	 * Two different zips, each with one entry, so a diff between them is a real patch and the
	 * merged result can be compared byte for byte.
	 */
	private final byte[] oldApk = apk("version 1 of the app's code"), newApk = apk("version 2 of the app's code, longer");
	private Application app;
	private HttpServer server;
	private String url;
	private UpdateUtils updateUtils;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = bodies.get(exchange.getRequestURI().getPath());
			if(body == null){
				// Unknown paths answer 500 with no body.
				exchange.sendResponseHeaders(500, -1);
			}else if(body.length == 0){
				exchange.getResponseHeaders().add("X-Error-Code", "7");
				exchange.sendResponseHeaders(200, -1);
			}else{
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		url = "http://localhost:" + server.getAddress().getPort();

		app = RuntimeEnvironment.getApplication();
		// UpdateUtils is expected to key its stored check URL by this version name, as the first
		// test asserts.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
		File installed = new File(app.getCacheDir(), "base.apk");
		Files.write(installed.toPath(), oldApk);
		// downloadPatchApk reads this path as the installed APK, so patches must be diffed from
		// oldApk.
		app.getApplicationInfo().sourceDir = installed.getPath();
		// Makes binding to UpdateService deliver the real service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpdateService.class),
				Robolectric.setupService(UpdateService.class).onBind(null));
		updateUtils = new UpdateUtils(app, new UpdateListener() {

			@Override
			public void onPatchApkStatus(String version, int status) {
				heard.add(version + " status " + status);
			}

			@Override
			public void onButtonClick(int which) {
				heard.add("click " + which);
			}
		});
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static byte[] apk(String code) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(bytes);
			zip.putNextEntry(new ZipEntry("classes.dex"));
			zip.write(code.getBytes("UTF-8"));
			zip.close();
			return bytes.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Uses the same bsdiff library whose Patch.patch merges in ApkUtils.
	 */
	private static byte[] patch(byte[] from, byte[] to) throws Exception {
		ByteArrayOutputStream patch = new ByteArrayOutputStream();
		Diff.diff(from, to, patch);
		return patch.toByteArray();
	}

	private void check(int updateType, byte[] patch, String... patchUrls) throws Exception {
		bodies.put("/patch", patch);
		// For example, check(1, p, u) serves version 2.0, size newApk.length, update_type 1,
		// patch_url [u] and api_url [url/next].
		bodies.put("/check", ("{\"version\":\"2.0\",\"size\":" + newApk.length + ",\"update_type\":" + updateType
				+ ",\"patch_url\":[\"" + String.join("\",\"", patchUrls) + "\"],\"api_url\":[\"" + url + "/next\"]}").getBytes("UTF-8"));
		checkAt("/check");
	}

	private void initAt(String path) {
		// init reads its check URL from Config, so this line decides which server path is checked.
		Config.getInstance().setNewUpdateUrl(new ArrayList<String>(Arrays.asList(url + path)));
		updateUtils.init();
		// Runs whatever init posted to the main looper before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void checkAt(String path) {
		initAt(path);
		updateUtils.checkUpdate();
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls at most 200 times, 50 ms apart (about 10 s), idling the main looper each time so
		// that handler messages and posts are delivered.
		for(int i = 0; i < 200 && !done.getAsBoolean(); i++){
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private int patchStatus() {
		// -4 is the default, the same value the service returns when nothing is stored.
		return app.getSharedPreferences("HadPatchFile", 0).getInt("2.0", -4);
	}

	private AlertDialog awaitNewDialog(AlertDialog old) throws InterruptedException {
		// With old null, this waits for the first dialog shown; otherwise it waits for a different
		// one.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != old && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The install button: the listener hears 0, the installer gets the merged APK, the dialog opens again. */
	private void install(AlertDialog dialog, int button) throws Exception {
		// The merged file must equal newApk exactly before the install is tried.
		assertArrayEquals(newApk, Files.readAllBytes(new File(ApkUtils.getDownLoadApkPath(app)).toPath()));
		click(dialog, button);
		assertEquals("click 0", heard.get(heard.size() - 1));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals(ApkUtils.getDownLoadApkPath(app), intent.getData().getPath());
		awaitNewDialog(dialog);
	}

	private void awaitReport(String text) throws InterruptedException {
		// Matches the text of Repoter's log lines.
		await(() -> ShadowLog.getLogsForTag("Repoter").stream().anyMatch(log -> log.msg.contains(text)));
	}

	@Test
	public void initStartsAndBindsTheServicesAndOnDestroyUnbinds() {
		initAt("/check");
		assertEquals(url + "/check", app.getSharedPreferences("checkURLInfo", 0).getString("1.0", null));
		// Services must start in this order: ActionReceiverService first, then UpdateService with
		// the check URL as the "checkURL" extra.
		assertEquals(ActionReceiverService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Intent update = shadowOf(app).getNextStartedService();
		assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
		assertEquals(url + "/check", update.getStringExtra("checkURL"));
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

		updateUtils.onDestroy();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void generalUpdateDownloadsInTheServiceThenOffersTheInstall() throws Exception {
		// The dead URL comes first, so the merge succeeding shows that openPatchUrl failed over to
		// the live one.
		check(0, patch(oldApk, newApk), DEAD_URL, url + "/patch");
		await(() -> patchStatus() == 1);
		// The api_url from the check response is expected to become the next update URL.
		assertEquals(url + "/next", Config.getFinalUpdateUrl());
		assertEquals(0, app.getSharedPreferences("UpdateType", 0).getInt("2.0", -1));
		// A general update downloads without showing any dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		updateUtils.checkUpdate();
		AlertDialog dialog = awaitNewDialog(null);
		// In this dialog the positive button reports 1, meaning cancel.
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("2.0 status 1", "click 1"), heard);

		updateUtils.checkUpdate();
		// The next check shows the dialog again; in the general flow the negative button installs.
		install(awaitNewDialog(dialog), AlertDialog.BUTTON_NEGATIVE);
	}

	@Test
	public void patchForAnotherApkFailsTheMerge() throws Exception {
		// The patch was diffed from another base than oldApk, so the merge must end as -2 and
		// errorCode 5.
		check(0, patch(apk("another app's code altogether"), newApk), url + "/patch");
		await(() -> patchStatus() == -2);
		awaitReport("errorCode = 5");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void compulsoryUpdateAsksThenDownloadsAndInsistsOnTheInstall() throws Exception {
		byte[] patch = patch(oldApk, newApk);
		check(1, patch, url + "/patch");
		AlertDialog dialog = awaitNewDialog(null);
		// The dialog is expected to quote the patch's byte count, which the server sends as its
		// content length.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("约" + patch.length + "B"));

		// In the compulsory flow the positive button starts download(), and the dialog that
		// follows installs on positive as well.
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		dialog = awaitNewDialog(dialog);
		assertEquals(1, patchStatus());
		assertEquals(Arrays.asList("2.0 status 1"), heard);
		install(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void compulsoryUpdateWithoutAnsweringPatchUrlsIsReported() throws Exception {
		// With no patch URL answering, the size lookup reports errorCode 4 and no dialog ever
		// appears.
		check(1, patch(oldApk, newApk), DEAD_URL);
		awaitReport("errorCode = 4");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void failedChecksAreReported() throws Exception {
		// No body is registered for /missing, so the server answers 500.
		checkAt("/missing");
		awaitReport("response code = 500");

		bodies.put("/empty", new byte[0]);
		checkAt("/empty");
		awaitReport("X-Error-Code = 7");

		// The response lacks "size", which is expected to be reported as errorCode 2.
		bodies.put("/nosize", "{\"version\":\"2.0\",\"update_type\":0,\"patch_url\":[\"x\"]}".getBytes("UTF-8"));
		checkAt("/nosize");
		awaitReport("errorCode = 2");

		// initAt builds the check URL from this field, so the next check targets the refusing
		// port.
		url = "http://localhost:1";
		checkAt("/check");
		awaitReport("Connection refused");
	}
}
