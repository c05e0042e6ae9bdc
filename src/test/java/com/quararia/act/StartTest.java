/*
 * Checks the app start. The manifest's application is SwApplication, and MainActivity loads the
 * WEB_DOMAIN meta-data address, extends the user agent and registers the HuoNiuApp bridge. Its
 * loading dialog closes once the page reports that it has finished.
 */
package com.quararia.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.quararia.shangwenzhuan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startLoadsThePortalWithTheBridgeUntilThePageFinishes() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(RuntimeEnvironment.getApplication() instanceof SwApplication);

		PackageManager pm = activity.getPackageManager();
		ApplicationInfo info = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
		PackageInfo pkg = pm.getPackageInfo(activity.getPackageName(), 0);
		WebView webView = activity.findViewById(R.id.webView);
		String domain = info.metaData.getString("WEB_DOMAIN");
		assertEquals(domain, shadowOf(webView).getLastLoadedUrl());
		// The agent ends with a space, HuoNiuApp/, the versionName, an underscore and the
		// versionCode; for example, name 1.0 and code 3 give HuoNiuApp/1.0_3.
		assertTrue(webView.getSettings().getUserAgentString()
				.endsWith(" HuoNiuApp/" + pkg.versionName + "_" + pkg.versionCode));
		assertNotNull(shadowOf(webView).getJavascriptInterface("HuoNiuApp"));

		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// Calling onPageFinished directly plays the end of the page load that dismisses the
		// loading dialog.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, domain);
		assertFalse(loading.isShowing());
	}
}
