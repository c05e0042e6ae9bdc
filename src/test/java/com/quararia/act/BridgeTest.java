/*
 * Robolectric tests of the bridge object that MainActivity registers in its WebView for page
 * script. Each test builds a fresh activity in start and takes the bridge out of the WebView
 * through TestSupport.bridge. It then calls one bridge method as page script would and checks the
 * visible effect: clipboard, started intents, toasts, files on external storage, shared
 * preferences or the log. The picture tests fetch from a portal server started inside the test.
 * They wait on background work with waitFor, which also runs the main looper so that posted toasts
 * and dialog dismissals take effect.
 */
package com.quararia.act;

import static com.quararia.act.TestSupport.bridge;
import static com.quararia.act.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.quararia.shangwenzhuan.R;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
	private MainActivity activity;
	private MainActivity.JsObject bridge;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView webView = activity.findViewById(R.id.webView);
		bridge = bridge(webView);
	}

	@Test
	public void userIdIsTheMetaDataWithoutId() {
		assertEquals("100", bridge.swz_userid());
	}

	@Test
	public void fingerprintIsTheMd5OfTheDeviceAndIsKept() throws Exception {
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("860000000000001");
		// Rebuilds the fingerprint input in the order the bridge is expected to use: device id,
		// SIM serial, ANDROID_ID, Build.SERIAL and then the Wi-Fi MAC. A different order or source
		// would give a different hash.
		String id = "860000000000001" + tm.getSimSerialNumber()
				+ Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID)
				+ android.os.Build.SERIAL
				+ ((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
		byte[] md5 = MessageDigest.getInstance("MD5").digest(id.getBytes());
		// %032x pads the unsigned digest to 32 hex digits, so a digest with leading zero bytes
		// still yields 32 characters; with the a prefix the expected value is 33 characters.
		String expected = "a" + String.format("%032x", new BigInteger(1, md5));

		assertEquals(expected, bridge.getFingerprint());
		// Changing the device id after the first call must not change the answer, because the
		// first result is kept in device.xml under device_fingerprint and returned again.
		shadowOf(tm).setDeviceId("860000000000002");
		assertEquals(expected, bridge.getFingerprint());
		assertEquals(expected, activity.getSharedPreferences("device.xml", Context.MODE_PRIVATE)
				.getString("device_fingerprint", null));
	}

	@Test
	public void clipDataCopiesTheTrimmedText() {
		// The leading spaces and the trailing newline are stripped, so the clip holds only the
		// inner text, and a copy-success toast follows.
		bridge.clipData("  invite-code 42 \n");
		ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("invite-code 42", cm.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void joinQQGroupOpensQQ() {
		bridge.joinQQGroup("abc123");
		Intent started = shadowOf(activity).getNextStartedActivity();
		// The group key is appended to the qm.qq.com address, and that whole address is
		// URL-encoded into the url parameter of an mqqopensdkapi link.
		assertEquals("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr"
				+ "%3Ffrom%3Dapp%26p%3Dandroid%26k%3Dabc123", started.getDataString());
	}

	@Test
	public void joinQQGroupWithoutQQToasts() {
		// With checkActivities on, starting an intent that no activity resolves fails, which
		// simulates a device without QQ; the bridge answers with a toast instead of crashing.
		shadowOf(activity.getApplication()).checkActivities(true);
		bridge.joinQQGroup("abc123");
		assertEquals("未安装QQ或安装的版本不支持", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savePictureSavesItInPicturesAndScansIt() throws Exception {
		byte[] picture = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
		PortalServer.start().serve("/pic/cat.png", picture);
		// The query string on the address does not reach the saved file, whose name must match
		// export_ followed by digits and .png.
		bridge.savePicture("http://www.portal.example/pic/cat.png?width=200");
		Dialog progress = ShadowDialog.getLatestDialog();
		// A progress dialog shows while the fetch runs in the background, and it is closed on
		// success as well as on failure.
		assertTrue(progress.isShowing());
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("图片保存成功", ShadowToast.getTextOfLatestToast());
		assertFalse(progress.isShowing());
		File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				.listFiles((dir, name) -> name.matches("export_\\d+\\.png"));
		assertEquals(1, saved.length);
		assertArrayEquals(picture, Files.readAllBytes(saved[0].toPath()));
		// The saved path must also be handed to the media scanner so that the system indexes the
		// new picture.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getAbsolutePath()));
	}

	@Test
	public void savePictureThatCannotBeFetchedToastsTheFailure() throws Exception {
		PortalServer.start();
		// Nothing is served at this path, so the fetch fails, and the toast is the failure prefix
		// followed by the full address.
		bridge.savePicture("http://www.portal.example/pic/missing.png");
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("失败:http://www.portal.example/pic/missing.png", ShadowToast.getTextOfLatestToast());
		assertFalse(progress.isShowing());
	}

	@Test
	public void setPushServiceUniqueIdLogsIt() {
		bridge.setPushServiceUniqueId("push-7");
		// The check reads the KLog tag, where the id appears as setPushServiceUniqueId: followed
		// by the id.
		assertTrue(ShadowLog.getLogsForTag("KLog").stream().anyMatch(l -> l.msg.equals("setPushServiceUniqueId:push-7")));
	}
}
