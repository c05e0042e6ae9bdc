/*
 * Posts login profile fields as a url-encoded form to a given URL on a new thread, then reports
 * the result through the abstract onSuccess and onError methods that a subclass supplies. A JSON
 * reply whose "code" is "0" passes its "data" string to onSuccess. A non-200 status, any other
 * code or any exception calls onError("error"). Both callbacks run on the worker thread, not on
 * the UI thread.
 */
package com.quararia.extend;

import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * 将授权登录的数据提交给服务器
 */
public abstract class SendLoginData {
	

	public  void sendWeixinAuthData(final String loginUrl, final Map<String,String> infoMap) {
		new Thread(new Runnable() {
			public void run() {
				// Looper.prepare gives this worker thread a message queue, so callbacks can create
				// Handlers or Toasts on it.
				Looper.prepare();
				try {
					URL url = new URL(loginUrl);

					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setConnectTimeout(5000);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Connection", "keep-alive");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

					conn.setDoOutput(true);
					conn.setDoInput(true);
					conn.connect();

					DataOutputStream outStream = new DataOutputStream(
							conn.getOutputStream());
					StringBuilder sb=new StringBuilder();
					sb.append("headimg=");
					sb.append(infoMap.get("headimg"));
					sb.append("&nickname=");
					// Only nickname is URL-encoded; the other values are appended as they are, and
					// a missing key appends the text "null". A missing nickname makes encode
					// throw, which ends in onError.
					sb.append(URLEncoder.encode(infoMap.get("nickname"), "utf-8"));
					sb.append("&openid=");
					sb.append(infoMap.get("openid"));
					sb.append("&unionid=");
					sb.append(infoMap.get("unionid"));
					sb.append("&userid=");
					sb.append(infoMap.get("userid"));

					outStream.writeBytes(sb.toString());
					outStream.flush();
					outStream.close();

					InputStream is = conn.getInputStream();
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						byte[] buffer = new byte[1024];
						int len = 0;
						while ((len = is.read(buffer)) != -1) {
							outputStream.write(buffer, 0, len);
						}

						String result = new String(outputStream.toByteArray(),
								"utf-8");

						Log.i("zhp", "result = " +result);
						JSONObject object = new JSONObject(result);

						// A reply without a "code" key calls neither callback.
						if (object.has("code")) {
							if (object.getString("code").equals("0")) {
								String ret_url = object.getString("data");
								SendLoginData.this.onSuccess(ret_url);
							}else{
								SendLoginData.this.onError("error");
							}
						}
					}else{
						SendLoginData.this.onError("error");
					}

					is.close();
					outputStream.close();
					conn.disconnect();

				} catch (Exception e) {
					e.printStackTrace();
					SendLoginData.this.onError("error");
				}
				// loop() does not return until the Looper is quit, so the thread stays alive after
				// the request has finished.
				Looper.loop();
			}
		}).start();
	}
	
	public abstract void onSuccess(String retUrl);
	public abstract void onError(String error);
}
