/*
 * Receives WeChat SDK callbacks and, after a successful authorization, runs an OAuth login in two
 * background steps. onCreate and onNewIntent hand the intent to SwApplication.api, which
 * dispatches to onReq or onResp. onResp stores the authorization code, sets
 * MainActivity.isCanNotify and finishes the activity. WxLoginManager exchanges that code for
 * access_token and openid, then queues WxUserInfoManager, which fetches the user profile and
 * stores the raw JSON under key "wechat" in the private preferences file swz0011.xml. If its
 * request or parsing fails, either task stores "error" under the same key and shows a toast.
 */
package com.quararia.shangwenzhuan.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.quararia.act.MainActivity;
import com.quararia.act.SwApplication;
import com.quararia.extend.KLog;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	/**
	 * Both background tasks use this for runOnOtherThread and for the application context.
	 */
	private SwApplication swApplication = null;
	/**
	 * Written by onResp and read later by WxLoginManager on another thread.
	 */
	private String code;

	@Override
	public void onReq(BaseReq baseReq) {
		KLog.i("onReq " + baseReq.transaction + "---" + baseReq.getType());
	}

	/**
	 * 微信回调：errCode为0且不是分享回调(getType()==2)时，用返回的code换取access_token；
	 * 其他情况只恢复通知标记。
	 */
	@Override
	public void onResp(BaseResp baseResp) {
		KLog.i("onResp " + baseResp.transaction + "---" + baseResp.getType() + "+++" + baseResp.errCode
				+ "===" + baseResp.errStr);
		switch (baseResp.errCode) {
		case 0:
			// Any type other than 2 is cast to SendAuth.Resp to read the code. The notify flag is
			// cleared while login runs, and is set back to true for shares and failures.
			if (2 != baseResp.getType()) {
				MainActivity.isCanNotify = false;
				code = ((SendAuth.Resp) baseResp).code;
				swApplication.runOnOtherThread(new WxLoginManager());
			} else {
				MainActivity.isCanNotify = true;
			}
			break;
		default:
			// 授权被取消或失败
			MainActivity.isCanNotify = true;
			break;
		}
		// Runs in every branch. WxLoginManager is an inner class that holds this instance, so code
		// stays readable after finish.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before the intent is handed to the SDK, so the callbacks find it set.
		swApplication = SwApplication.getInstance();
		super.onCreate(savedInstanceState);
		handleIntent(getIntent());
		KLog.i("onCreate");
	}

	private void handleIntent(Intent intent) {
		SwApplication.api.handleIntent(intent, this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent keeps getIntent in step with the callback just delivered.
		setIntent(intent);
		handleIntent(intent);
		KLog.i("onNewIntent");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		KLog.i("onDestroy");
		super.onDestroy();
	}

	public class WxUserInfoManager implements Runnable {

		private String access_token;
		private String openId;

		WxUserInfoManager(String accessToken, String openid) {
			access_token = accessToken;
			openId = openid;
		}

		@Override
		public void run() {
			try {
				// The token and openid come from the response parsed by WxLoginManager.
				String urlstr = "https://api.weixin.qq.com/sns/userinfo?access_token=" + access_token
						+ "&openid=" + openId;
				URL url = new URL(urlstr);
				HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
				// 设置请求的方式
				conn.setRequestMethod("GET");
				// 设置请求的超时时间
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);

				InputStream inStream = conn.getInputStream();

				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len = -1;
				// The body is read in 1 KB chunks and decoded as UTF-8 only once it is complete,
				// so multibyte characters split across chunks still decode correctly.
				while ((len = inStream.read(buffer)) != -1) {
					outStream.write(buffer, 0, len);
				}
				String ret = new String(outStream.toByteArray(), "utf-8");

				// apply saves in the background. The key then holds either this raw profile JSON
				// or "error" from a failed step.
				swApplication
						.getApplicationContext()
						.getSharedPreferences("swz0011.xml", Context.MODE_PRIVATE)
						.edit()
						.putString("wechat", ret)
						.apply();
				KLog.i("http成功");
				KLog.i(ret);
				outStream.close();
				inStream.close();
				conn.disconnect();

			} catch (Exception e) {
				// Timeouts after 10 s, HTTP error statuses and I/O errors all land here.
				e.printStackTrace();
				KLog.i("Exception = " + e.toString());
				swApplication
						.getApplicationContext()
						.getSharedPreferences("swz0011.xml",
								Context.MODE_PRIVATE)
						.edit()
						.putString("wechat", "error")
						.apply();
				Toast.makeText(swApplication.getApplicationContext(), "授权失败，请稍后重试！",
						Toast.LENGTH_LONG).show();
			}

		}
	}

	public class WxLoginManager implements Runnable {
		@Override
		public void run() {
			try {
				String urlstr = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WECHAT_APP_ID"
						+ "&secret=YOUR_WECHAT_APP_SECRET" + "&code=" + code + "&grant_type=authorization_code";
				URL url = new URL(urlstr);
				HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
				// 设置请求的方式
				conn.setRequestMethod("GET");
				// 设置请求的超时时间
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);

				InputStream inStream = conn.getInputStream();

				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len = -1;
				while ((len = inStream.read(buffer)) != -1) {
					outStream.write(buffer, 0, len);
				}
				String ret = new String(outStream.toByteArray(), "utf-8");
				KLog.i("http成功");
				outStream.close();
				inStream.close();
				conn.disconnect();

				// getString throws when access_token or openid is absent, which sends control to
				// the catch branch and stores "error".
				JSONObject jsonObject = new JSONObject(ret);

				String access_token = jsonObject.getString("access_token");
				String openId = jsonObject.getString("openid");

				// The profile request is queued as a separate task instead of running on this
				// thread.
				swApplication.runOnOtherThread(new WxUserInfoManager(access_token, openId));
			} catch (Exception e) {
				e.printStackTrace();
				KLog.i("Exception = " + e.toString());
				swApplication
						.getApplicationContext()
						.getSharedPreferences("swz0011.xml",
								Context.MODE_PRIVATE)
						.edit()
						.putString("wechat", "error")
						.apply();
				Toast.makeText(swApplication.getApplicationContext(), "授权失败，请稍后重试！",
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
