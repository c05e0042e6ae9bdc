/*
 * Robolectric tests of the share flow that the page drives through the bridge. configShareParams
 * stores a JSON set of share fields, and openSharePlatform then picks a route from the stored
 * bridge field. The swz_plugin route starts the plugin's ShareActivity, or opens the plugin
 * download address when the plugin is missing or outdated. The uc_web route hands a shareBridge
 * page to an installed browser, and an empty route shows a failure dialog that offers a browser
 * install page. The last test sends the return address back to the activity and checks the
 * JavaScript callback it loads.
 */
package com.quararia.act;

import static com.quararia.act.TestSupport.click;
import static com.quararia.act.TestSupport.bridge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.quararia.shangwenzhuan.R;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	private static final String PLUGIN = "com.quararia.shareplugin";
	private static final String PLUGIN_URL = "http://www.portal.example/plugin/share_12.apk";
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private WebView webView;
	private MainActivity.JsObject bridge;
	private String link = "https://www.portal.example/a/1";

	@Before
	public void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		webView = activity.findViewById(R.id.webView);
		bridge = bridge(webView);
	}

	/**
	 * Builds the JSON the page would send; onSuccess, onFail and onCancel name page functions that
	 * the return path calls.
	 */
	private void config(String title, String image, String bridgeName, String pluginUrl) throws Exception {
		bridge.configShareParams(new JSONObject().put("title", title).put("desc", "desc").put("link", link)
				.put("image", image).put("identity", "u#1").put("bridge", bridgeName).put("pluginDownUrl", pluginUrl)
				.put("onSuccess", "shareOk").put("onFail", "shareFail").put("onCancel", "shareCancel").toString());
	}

	/**
	 * Registers a package with the given version code so that the activity's package lookups find
	 * it.
	 */
	private void install(String packageName, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	private Intent nextStarted() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void missingPluginOpensItsDownloadUrlOrToastsWithoutOne() throws Exception {
		config("t", "", "swz_plugin", PLUGIN_URL);
		bridge.openSharePlatform("wechat");
		// With the plugin missing and a download address set, that address becomes the data of the
		// started intent.
		assertEquals(PLUGIN_URL, nextStarted().getDataString());

		config("t", "", "swz_plugin", "");
		bridge.openSharePlatform("wechat");
		// Without a download address nothing starts, and a toast says the address does not exist.
		assertNull(nextStarted());
		assertEquals("插件下载地址不存在", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void outdatedPluginAsksForTheUpdate() throws Exception {
		// Version 11 counts as outdated: a toast asks for an update and the download address
		// opens, while the next test shows that 12 is accepted.
		install(PLUGIN, 11);
		config("t", "", "swz_plugin", PLUGIN_URL);
		bridge.openSharePlatform("wechat");
		assertEquals("插件需要更新后才能分享", ShadowToast.getTextOfLatestToast());
		assertEquals(PLUGIN_URL, nextStarted().getDataString());
	}

	@Test
	public void installedPluginSharesTheParams() throws Exception {
		install(PLUGIN, 12);
		// 150 copies of one character, so the test can check that the title is cut to its first
		// 140 characters.
		String longTitle = new String(new char[150]).replace('\0', '字');
		link = "https://www.portal.example/a/" + longTitle.replace('字', 'x');
		config(longTitle, "ftp://www.portal.example/a.png", "swz_plugin", PLUGIN_URL);
		// This partial call does not replace the earlier full set, because the extras below still
		// carry the first call's values.
		bridge.configShareParams("{\"title\":\"without the other fields\"}");
		bridge.openSharePlatform("qzone");

		Intent share = nextStarted();
		assertEquals(PLUGIN + ".ShareActivity", share.getComponent().getClassName());
		assertEquals(longTitle.substring(0, 140), share.getStringExtra("title"));
		assertEquals("desc", share.getStringExtra("describe"));
		// An image address with an ftp scheme is left out instead of being passed on.
		assertNull(share.getStringExtra("image"));
		assertEquals(link, share.getStringExtra("link"));
		assertEquals("qzone", share.getStringExtra("platform"));
	}

	@Test
	public void installedBrowserOpensTheBridgePage() throws Exception {
		install("com.UCMobile", 1);
		config("t", "", "uc_web", "");
		bridge.openSharePlatform("wechat");
		// The shareBridge page gets the platform, the app's package as bundle, and the URL-encoded
		// title, describe, identity and link; for example u#1 becomes u%231. The whole page
		// address is then encoded again after the ucweb scheme.
		String page = "http://www.portal.example/shareBridge?platform=wechat&bundle=com.quararia.shangwenzhuan"
				+ "&title=t&describe=desc&identity=u%231&link=https%3A%2F%2Fwww.portal.example%2Fa%2F1";
		assertEquals("ucweb://" + URLEncoder.encode(page, "UTF-8"), nextStarted().getDataString());
	}

	@Test
	public void missingBrowserOffersItsInstallPage() throws Exception {
		// With an empty bridge field, a failure dialog appears, and its positive button opens the
		// browser install page.
		config("", "", "", "");
		bridge.openSharePlatform("wechat");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("分享失败", shadowOf(dialog).getTitle().toString());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("http://mdc.html5.qq.com/?channel_id=22579", nextStarted().getDataString());
	}

	@Test
	public void theWayBackRunsThePagesCallback() throws Exception {
		config("t", "", "qq_browser", "");
		// Each pair is a state and the call the page gets: success passes null second, cancel
		// passes only the platform, and fail passes the message with its quotes escaped.
		String[][] answers = { { "success", "shareOk(\"wechat\", null)" }, { "cancel", "shareCancel(\"wechat\")" },
				{ "fail", "shareFail(\"wechat\", \"no \\\"net\\\"\")" } };
		for (String[] answer : answers) {
			Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("com.quararia.shangwenzhuan://share_bridge_return"
					+ "?target=wechat&state=" + answer[0] + "&message=" + Uri.encode("no \"net\"")));
			// Checks that the manifest routes the return address to MainActivity before it is
			// delivered through onNewIntent.
			assertEquals(MainActivity.class.getName(), activity.getPackageManager()
					.resolveActivity(back, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
			controller.newIntent(back);
			// The callback load is posted to the main thread, so the looper must run before the
			// last URL is read.
			shadowOf(Looper.getMainLooper()).idle();
			String loaded = shadowOf(webView).getLastLoadedUrl();
			assertTrue(loaded, loaded.startsWith("javascript:") && loaded.endsWith(answer[1]));
		}

		// a javascript: address is URL-decoded before it runs, so a percent-encoded quote stays text
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.quararia.shangwenzhuan://share_bridge_return"
				+ "?target=wechat&state=fail&message=" + Uri.encode("code %22E1%22"))));
		shadowOf(Looper.getMainLooper()).idle();
		// The loaded address keeps its percent signs encoded, so a single decode gives back %22
		// and not a quote.
		String loaded = Uri.decode(shadowOf(webView).getLastLoadedUrl());
		assertTrue(loaded, loaded.endsWith("shareFail(\"wechat\", \"code %22E1%22\")"));
	}
}
