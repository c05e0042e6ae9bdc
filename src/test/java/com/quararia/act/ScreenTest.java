/*
 * Robolectric tests of MainActivity's screen behaviour: the offline alert with its retry and quit
 * buttons, and links held back while offline. They also cover the back key, which pages get the
 * bridge, file picking for page uploads and the restart after a crash. network fakes the
 * connectivity state for both network types, and it must run before start when the activity is
 * meant to see it during setup. The tests drive the WebView's own client objects directly through
 * its shadow instead of loading real pages.
 */
package com.quararia.act;

import static com.quararia.act.TestSupport.bridge;
import static com.quararia.act.TestSupport.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.quararia.shangwenzhuan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Gives mobile and Wi-Fi the same connected or disconnected state, so whichever type the
	 * activity checks, both agree.
	 */
	private static void network(boolean connected) {
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			shadowOf(connectivity()).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
					connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
					connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		}
	}

	private static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static WebView webView(MainActivity activity) {
		return activity.findViewById(R.id.webView);
	}

	@Test
	public void noNetworkAlertRetriesUntilOnlineAndQuits() {
		network(false);
		MainActivity activity = start();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络连接失败！请检查网络连接", shadowOf(alert).getMessage().toString());

		click(alert, AlertDialog.BUTTON_NEGATIVE); // 重试, still offline
		// A retry while still offline must build a new alert instead of leaving the old one in
		// place.
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again != alert && again.isShowing());

		network(true);
		click(again, AlertDialog.BUTTON_NEGATIVE); // 重试, back online
		// Once the network is back, retry loads the portal root address.
		assertEquals("http://www.portal.example", shadowOf(webView(activity)).getLastLoadedUrl());

		network(false);
		MainActivity offline = start();
		// A fresh offline activity shows that the positive button quits by finishing the activity.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE); // 退出
		assertTrue(offline.isFinishing());
	}

	@Test
	public void offlineLinkIsHeldBack() {
		MainActivity activity = start();
		WebView webView = webView(activity);
		network(false);
		// Returning true keeps the WebView from loading the link, and a toast asks the user to
		// check the network.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://www.portal.example/article/1"));
		assertEquals("请检查网络连接", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backKeyTwiceLeavesAMainPageAndGoesBackElsewhere() {
		MainActivity activity = start();
		WebView webView = webView(activity);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

		// Keys other than back are not consumed.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// Two history entries let the WebView go back, and onPageStarted records the current
		// address that the back key decides on.
		shadowOf(webView).pushEntryToHistory("http://www.portal.example");
		shadowOf(webView).pushEntryToHistory("http://www.portal.example/article/1");
		shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://www.portal.example/article/1", null);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		// On an article page one back press calls goBack once and keeps the activity open.
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(activity.isFinishing());

		// A main page such as /user/home counts as one even with a query string, so the first
		// press only shows the press-again toast.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://www.portal.example/user/home?tab=1", null);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(activity.isFinishing());
		// The second press finishes the activity without another goBack, so the count is still
		// one.
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
	}

	@Test
	public void bridgeIsOnlyOnThePortalsOwnPages() {
		MainActivity activity = start();
		WebView webView = webView(activity);
		shadowOf(webView).pushEntryToHistory("http://www.portal.example/article/1");
		// A link to another host is not intercepted, so it loads inside the WebView.
		assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://news.example/story/1"));
		shadowOf(webView).pushEntryToHistory("http://news.example/story/1");
		// While the current entry is off the portal's host, no object is registered under
		// HuoNiuApp.
		assertNull(bridge(webView));

		// Going back to the portal page registers the bridge again.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertNotNull(bridge(webView));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void fileUploadHandsThePickedFileOrNullToThePage() {
		MainActivity activity = start();
		WebView webView = webView(activity);
		Object[] received = new Object[2];
		// The picker runs twice: first it returns a content Uri with RESULT_OK, then
		// RESULT_CANCELED with no data.
		for (int i = 0; i < 2; i++) {
			final int n = i;
			ValueCallback<Uri[]> callback = value -> received[n] = value;
			// Returning true keeps the callback; the chooser started here wraps a GET_CONTENT
			// intent for any MIME type.
			assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null));
			Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
			Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
			assertEquals("*/*", content.getType());
			Uri picked = Uri.parse("content://media/external/file/7");
			shadowOf(activity).receiveResult(chooser, n == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
					n == 0 ? new Intent().setData(picked) : null);
		}
		assertArrayEquals(new Uri[] { Uri.parse("content://media/external/file/7") }, (Uri[]) received[0]);
		// A cancelled pick still calls back, with null, which the WebView needs before it will
		// open another file chooser.
		assertNull(received[1]);
	}

	@Test
	public void crashRestartsMainActivityASecondLater() {
		start();
		long before = System.currentTimeMillis();
		// Calls the default handler directly, as a crashing thread would; the app installed this
		// handler when the activity started.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("boom"));

		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.type);
		// The RTC alarm fires about a second after the crash, between the time before the call
		// plus 1000 and the time after it plus 1000.
		assertTrue(alarm.triggerAtTime >= before + 1000 && alarm.triggerAtTime <= System.currentTimeMillis() + 1000);
		assertEquals(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class),
				shadowOf(alarm.operation).getSavedIntent().getComponent());
		// After the restart is scheduled, the app kills its own process.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
