/*
 * Robolectric tests of the WeChat sign-in paths. The page's wechatBind or wechatLogin sends an
 * auth request and blocks its bridge thread, WXEntryActivity receives the answer, and the code is
 * exchanged with the OAuth server set up in start. call runs the page call on a thread named
 * JavaBridge and waits until that thread is parked and the request has been sent. answer then
 * starts WXEntryActivity with the error code, type and code extras. The tests check the returned
 * JSON, the toasts, the stored error flag and the address loaded after a login.
 */
package com.quararia.act;

import static com.quararia.act.TestSupport.bridge;
import static com.quararia.act.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.quararia.shangwenzhuan.R;
import com.quararia.shangwenzhuan.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;
import wechat.OAuthServer;

@RunWith(RobolectricTestRunner.class)
public class WechatTest {
	private ActivityController<MainActivity> controller;
	private WebView webView;
	private MainActivity.JsObject bridge;
	/**
	 * Holds the bridge thread's return value so that the test thread can read it.
	 */
	private final AtomicReference<String> returned = new AtomicReference<>();

	@Before
	public void start() throws Exception {
		PortalServer.start();
		// The first user has quotes in the nickname to test JSON escaping; the second user's code
		// yields no openid.
		OAuthServer.install().user("code-ok", "openid-7", "union-7", "小\"明\"", "http://wx.example/head/7.png");
		OAuthServer.install().user("code-no-openid", "", "", "nobody", "");
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		webView = controller.get().findViewById(R.id.webView);
		bridge = bridge(webView);
	}

	/** The page's call, on the bridge's own thread, until it waits for WeChat's answer. */
	private Thread call(Runnable pageCall) throws Exception {
		Thread thread = new Thread(pageCall, "JavaBridge");
		thread.start();
		// WAITING together with a sent request shows the call is blocked on the answer and has not
		// merely started.
		waitFor(() -> thread.getState() == Thread.State.WAITING && lastRequest() != null);
		SendAuth.Req req = (SendAuth.Req) lastRequest();
		// The request must ask for the user-info scope.
		assertEquals("snsapi_userinfo", req.scope);
		return thread;
	}

	private static Object lastRequest() {
		return ((WXAPIFactory.StandIn) SwApplication.api).lastReq;
	}

	/** WeChat answers by starting the app's WXEntryActivity. */
	private static void answer(int errCode, int type, String code) {
		Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra(WXAPIFactory.EXTRA_ERR_CODE, errCode)
				.putExtra(WXAPIFactory.EXTRA_TYPE, type).putExtra(WXAPIFactory.EXTRA_CODE, code)).setup();
	}

	@Test
	public void wechatBindReturnsTheUsersJson() throws Exception {
		// The bridge call returns the user as a JSON string once the code exchange finishes.
		Thread thread = call(() -> returned.set(bridge.wechatBind()));
		answer(0, SendAuth.TYPE, "code-ok");
		waitFor(() -> !thread.isAlive());

		JSONObject user = new JSONObject(returned.get());
		assertEquals("openid-7", user.getString("openid"));
		assertEquals("小\"明\"", user.getString("nickname"));
		assertEquals("微信授权完成", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelledSignInReturnsNothingOnceBackInTheApp() throws Exception {
		Thread thread = call(() -> returned.set(bridge.wechatBind()));
		answer(-2, SendAuth.TYPE, null);
		// A cancel with error code -2 does not release the call on its own; it returns an empty
		// string only after the activity pauses and resumes, as on coming back to the app.
		controller.pause().resume();
		waitFor(() -> !thread.isAlive());
		assertEquals("", returned.get());
	}

	@Test
	public void refusedCodeStoresError() throws Exception {
		// With no call waiting, an unknown code still stores error under wechat in swz0011.xml and
		// shows a failure toast.
		answer(0, SendAuth.TYPE, "code-unknown");
		waitFor(() -> "error".equals(RuntimeEnvironment.getApplication()
				.getSharedPreferences("swz0011.xml", Context.MODE_PRIVATE).getString("wechat", null)));
		waitFor(() -> "授权失败，请稍后重试！".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void successfulShareAnswerOnlyRestoresTheFlag() {
		// An answer whose type differs from SendAuth.TYPE, with error code 0, shows no toast and
		// only sets isCanNotify.
		answer(0, 2, null);
		assertNull(ShadowToast.getLatestToast());
		assertTrue(MainActivity.isCanNotify);
	}

	@Test
	public void wechatLoginLoadsTheAddressThePortalGivesTheUser() throws Exception {
		Thread thread = call(bridge::wechatLogin);
		answer(0, SendAuth.TYPE, "code-ok");
		// A successful login loads the portal's user home, with the openid as a query parameter.
		waitFor(() -> "http://www.portal.example/user/home?openid=openid-7".equals(shadowOf(webView).getLastLoadedUrl()));
		waitFor(() -> !thread.isAlive());
	}

	@Test
	public void wechatLoginThatThePortalRefusesToasts() throws Exception {
		call(bridge::wechatLogin);
		answer(0, SendAuth.TYPE, "code-no-openid");
		waitFor(() -> "微信登录失败，请稍后重试！".equals(ShadowToast.getTextOfLatestToast()));
		// When the portal refuses the login, the WebView stays on the portal root.
		assertEquals("http://www.portal.example", shadowOf(webView).getLastLoadedUrl());
	}
}
