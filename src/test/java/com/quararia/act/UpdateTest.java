/*
 * Robolectric tests of the update check, which runs after a followed portal link and a page that
 * finishes loading with the sign-in cookie set. The activity then asks the portal's /checkUpdate,
 * logs the reply under KLog and may show an update dialog. checkAfterSignIn publishes a release on
 * the local portal, drives that sequence, and returns the new alert, or null when the latest
 * dialog is still the loading one. The tests check the dialog's texts and buttons, the
 * DownloadManager request that an upgrade queues, and the page's direct downloadUpdate call.
 */
package com.quararia.act;

import static com.quararia.act.TestSupport.click;
import static com.quararia.act.TestSupport.bridge;
import static com.quararia.act.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.quararia.shangwenzhuan.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private static final String APK = "https://www.portal.example/download/app_2.apk";
	private PortalServer portal;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private WebView webView;

	@Before
	public void start() throws Exception {
		portal = PortalServer.start();
		controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
		activity = controller.get();
		webView = activity.findViewById(R.id.webView);
	}

	@After
	public void finish() {
		// Takes the activity through pause, stop and destroy after each test.
		controller.pause().stop().destroy();
	}

	/** A followed link, then the page done with the sign-in cookie: the app asks /checkUpdate. */
	private AlertDialog checkAfterSignIn(int versionCode, String url, boolean force) throws Exception {
		portal.release(versionCode, url, force);
		String link = "http://www.portal.example/user/home";
		// The portal link is not intercepted, so the WebView loads it itself.
		assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
		CookieManager.getInstance().setCookie(link, "USER_REMEMBER_ME=yes");
		Dialog loading = ShadowAlertDialog.getLatestDialog();
		// Progress 100 marks the page as done and starts the check, so the cookie is set before
		// this call.
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
		// Waits until the reply has been logged as checkUpdate followed by its JSON.
		waitFor(() -> ShadowLog.getLogsForTag("KLog").stream().anyMatch(l -> l.msg.startsWith("checkUpdate {")));
		// If no new dialog replaced the loading one, nothing was offered, and null is returned.
		return ShadowAlertDialog.getLatestDialog() == loading ? null : ShadowAlertDialog.getLatestAlertDialog();
	}

	private ShadowDownloadManager downloads() {
		return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
	}

	@Test
	public void newerReleaseShowsTheDialogAndUpgradeDownloadsIt() throws Exception {
		AlertDialog dialog = checkAfterSignIn(2, APK, false);
		assertEquals("软件版本有更新:", shadowOf(dialog).getTitle().toString());
		assertEquals("升级到最新的版本？", shadowOf(dialog).getMessage().toString());
		assertEquals("下次更新", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		assertEquals(1, downloads().getRequestCount());
		DownloadManager.Request request = downloads().getRequest(0);
		assertEquals(APK, shadowOf(request).getUri().toString());
		// The APK is queued to the Download folder as swz_update.apk, and a toast says it is
		// downloading in the background.
		assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/swz_update.apk"));
		assertEquals("后台下载中...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void forcedReleaseHasNoLater() throws Exception {
		AlertDialog dialog = checkAfterSignIn(2, APK, true);
		assertEquals("需要升级到最新的版本才能正常使用！", shadowOf(dialog).getMessage().toString());
		// A forced release hides the later button, so only the upgrade button remains.
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void laterClosesTheDialogAndStopsAsking() throws Exception {
		AlertDialog dialog = checkAfterSignIn(2, APK, false);
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		// Choosing later clears the static isAppOnCreate flag, which stops further asking, and
		// nothing is queued.
		assertFalse(MainActivity.isAppOnCreate);
		assertEquals(0, downloads().getRequestCount());
	}

	@Test
	public void releaseThatIsNotNewerShowsNothing() throws Exception {
		// A release with code 1 is not treated as newer, so only the loading dialog remains.
		assertSame(null, checkAfterSignIn(1, APK, false));
		assertFalse(MainActivity.isAppOnCreate);
	}

	@Test
	public void releaseOverCleartextShowsNothing() throws Exception {
		// The same release offered over plain http brings up no dialog.
		assertSame(null, checkAfterSignIn(2, "http://www.portal.example/download/app_2.apk", false));
	}

	@Test
	public void pagesDownloadUpdateEnqueuesItsUrl() {
		// The page can queue a download directly; the version is passed as a string.
		bridge(webView).downloadUpdate(APK, "2");
		assertEquals(APK, shadowOf(downloads().getRequest(0)).getUri().toString());
	}
}
