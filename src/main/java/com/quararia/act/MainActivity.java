/*
 * Hosts the portal site in a single WebView and gives its pages a JavaScript bridge, JsObject, for
 * WeChat login, sharing, saving pictures, the clipboard, a device fingerprint and update
 * downloads. onCreate checks the network and then calls initWebChrome, which sets up the WebView,
 * its chrome and page clients, and the bridge. The page client calls bindJsObject on each
 * navigation, which attaches the bridge when the target host matches web_domain and removes it
 * otherwise. A login call blocks its bridge thread on the shared OBJECT monitor until the
 * preference listener or onResume wakes it, and the result comes back through the result field.
 * Share outcomes arrive in onNewIntent and become JavaScript calls that JsObject's handler runs on
 * the main thread.
 */
package com.quararia.act;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.quararia.extend.DLPicsThread;
import com.quararia.extend.KLog;
import com.quararia.extend.Secret;
import com.quararia.extend.SendLoginData;
import com.quararia.extend.ShareInterface;
import com.quararia.extend.ToastUtil;
import com.quararia.extend.UpdateManager;
import com.quararia.extend.Utils;
import com.quararia.shangwenzhuan.R;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	/**
	 * Set in onCreate to the current activity; dialogs, toasts, UpdateManager and the preference
	 * listener all read it.
	 */
	private static Context mContext;
	/**
	 * initWebChrome sets this to true, and onProgressChanged checks it before running the update
	 * check.
	 */
	public static boolean isAppOnCreate = true;
	/**
	 * onResume wakes a waiting login only while this is true; wechatBind sets it back to true
	 * after each wait.
	 */
	public static boolean isCanNotify = true;
	/**
	 * Monitor shared between wechatBind, which waits on it, and the preference listener and
	 * onResume, which notify it.
	 */
	private static final Object OBJECT = new Object();

	private WebView webView; // 内置浏览器
	private ShareInterface shareInterface;
	private JsObject jsObject;

	/**
	 * Only one of these two callbacks is set per chooser request; onActivityResult answers it and
	 * then clears both.
	 */
	private ValueCallback lowFileChooseCall;
	private ValueCallback higherFileChooseCall;
	private int REQUEST_CODE = 2333;

	/**
	 * 1000 * 60 * 10 = 600000 ms, ten minutes.
	 */
	private long updatePeriod = 1000 * 60 * 10;

	/**
	 * Last URL seen by shouldOverrideUrlLoading. It stays empty until the first in-page
	 * navigation, and the retry button and the cookie check both depend on that.
	 */
	private String curLoadUrl = "";

	private String pageStartUrl = "";
	/**
	 * A back press on any page whose start URL contains one of these asks for a double press to
	 * exit instead of going back in history.
	 */
	private String[] pageUrls = new String[] { "http://www.portal.example/article/list",
			"http://www.portal.example/user/invite",
			"http://www.portal.example/user/assist/message",
			"http://www.portal.example/user/home",
			"http://www.portal.example/user/login" };

	/**
	 * Guards against a second login wait while one is pending; onResume resets it.
	 */
	private boolean weixinLogining = false;
	/**
	 * JSON from the WeChat result; wechatBind clears it before each request and returns it after
	 * the wait.
	 */
	private String result = "";
	/**
	 * Starts at 0, so the first back press on a main page always shows the toast.
	 */
	private long preBackTime = 0;

	/**
	 * Called when the activity is first created.
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mContext = this;
		// Logs the SWZ_USERID metadata with every "id" removed, the same value swz_userid returns.
		KLog.i("id="
				+ MainActivity.getChannelFromMetaData(getApplicationContext())
						.replace("id", ""));

		// Offline, the WebView is not set up at all and webView stays null until the retry button
		// reaches initWebChrome.
		if (!Utils.isNetServiceAvailable(getApplicationContext())) {
			createNoNetAlert();
			return;
		}

		initWebChrome();
	}

	/**
	 * The dialog offers exit or retry. Retry reopens this same dialog for as long as the network
	 * stays down.
	 */
	private void createNoNetAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext,
				AlertDialog.THEME_HOLO_DARK);
		builder.setIcon(R.drawable.small_icon);
		builder.setTitle("提示：");
		builder.setMessage("网络连接失败！请检查网络连接");
		builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});

		builder.setNegativeButton("重试", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (!Utils.isNetServiceAvailable(getApplicationContext())) {
					createNoNetAlert();
				} else {
					// A non-empty curLoadUrl means the WebView was already built, so it only
					// reloads; otherwise setup never ran and is done now.
					if (!TextUtils.isEmpty(curLoadUrl)) {
						webView.loadUrl(curLoadUrl);
					} else {
						initWebChrome();
					}
				}
			}
		});
		// Not cancelable, so the user has to pick exit or retry.
		builder.setCancelable(false);
		// Skips showing the dialog once the activity is finishing.
		if (!isFinishing()) {
			builder.show();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebChrome() {
		isAppOnCreate = true;

		try {
			// The listener is kept in a field because SharedPreferences does not hold a strong
			// reference to registered listeners.
			mContext.getSharedPreferences("swz0011.xml", Context.MODE_PRIVATE)
				.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
			ApplicationInfo info = getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			// The WEB_DOMAIN metadata value is the first page loaded.
			String initUrl = info.metaData.getString("WEB_DOMAIN");
			String versionName = packageInfo.versionName;
			String versionCode = packageInfo.versionCode + "";

			webView = findViewById(R.id.webView);
			webView.loadUrl(initUrl);
			webView.requestFocus();

			shareInterface = new ShareInterface(MainActivity.this);

			jsObject = new JsObject();
			// The bridge starts attached for the first page; later navigations go through
			// bindJsObject.
			webView.addJavascriptInterface(jsObject, "HuoNiuApp");

			WebSettings webSettings = webView.getSettings();
			webSettings.setAllowFileAccess(true); // 设置否可以访问文件
			webSettings.setAppCacheEnabled(true);
			webSettings.setSupportMultipleWindows(false);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setDatabaseEnabled(true);
			webSettings.setDomStorageEnabled(true);
			webSettings.setGeolocationEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setSaveFormData(false);
			webSettings.setJavaScriptEnabled(true); // 设置JS处理
			// Appends the app version to the default agent, e.g. versionName 1.2 and versionCode
			// 12 give "... HuoNiuApp/1.2_12".
			webSettings.setUserAgentString(String.format("%s HuoNiuApp/%s_%s", webSettings.getUserAgentString(), versionName, versionCode));
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

			// 同步cookie
			CookieSyncManager.createInstance(getApplicationContext());
			// Cookies must be accepted and synced so the login cookie checked in onProgressChanged
			// can be read back.
			CookieManager.getInstance().setAcceptCookie(true);
			CookieSyncManager.getInstance().sync();

			// Dismissed in onPageFinished; cancelling it with back stops the page load.
			final Dialog loadingDialog = ProgressDialog.show(this, null, "正在加载页面...");
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.setCancelable(true);
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					webView.stopLoading();
				}
			});
			
			webView.setWebChromeClient(new WebChromeClient(){

				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					// When a page reaches 100% and its cookie holds USER_REMEMBER_ME (logged in),
					// the update check runs, but only while isAppOnCreate is true.
					if (newProgress == 100) {
						if(!TextUtils.isEmpty(curLoadUrl)){
							CookieManager manager = CookieManager.getInstance();
							String cookie = manager.getCookie(curLoadUrl);
							if(!TextUtils.isEmpty(cookie) && !cookie.equals("null")
									&& cookie.contains("USER_REMEMBER_ME") && isAppOnCreate){
								UpdateManager.getInstance(MainActivity.mContext).checkForUpdate();
							}
						}
					}
				}

				/**
				 * 提示框
				 */
				@Override
				public boolean onJsAlert(WebView view, String url,
										 String message, JsResult result) {
					KLog.i("onJsAlert message:" + message);
					// Returning false lets the WebView show its default alert.
					return false;
				}
				
				@Override
				public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
					KLog.i("onConsoleMessage :" + consoleMessage.message() + " -- From line "
								+ consoleMessage.lineNumber() + " of " + consoleMessage.sourceId() );
					// Returning true marks the message handled after it is logged.
					return true;
				}
				
				// Stores the caller's callback so onActivityResult can answer it, then opens a
				// system picker for any openable file type.
				private void showFileChooser(ValueCallback uploadFile, ValueCallback uploadFiles){
					lowFileChooseCall = uploadFile;
					higherFileChooseCall = uploadFiles;
					Intent i = new Intent(Intent.ACTION_GET_CONTENT);
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.setType("*/*");
					startActivityForResult(Intent.createChooser(i, "选择上传的文件"),
						REQUEST_CODE);
				}

				// file upload callback (Android 5.0 (API level 21) --
				// current) (public method)
				@Override
				public boolean onShowFileChooser(WebView webView,
						ValueCallback filePathCallback,
						FileChooserParams fileChooserParams) {
					KLog.i("file upload callback (Android 5.0 (API level 21) -- current)");
					// Newer WebViews pass a callback that expects Uri[], so it goes in the higher
					// slot with the lower slot null.
					showFileChooser(null, filePathCallback);
					return true;
				}

				// file upload callback (Android 2.2 (API level 8) -- Android
				// 2.3 (API level 10)) (hidden method)
				@SuppressWarnings("unused")
				public void openFileChooser(ValueCallback uploadMsg) {
					KLog.i("file upload callback (Android 2.2 (API level 8) -- Android 2.3 (API level 10))");
					showFileChooser(uploadMsg, null);
				}

				// file upload callback (Android 3.0 (API level 11) -- Android
				// 4.0 (API level 15)) (hidden method)
				@SuppressWarnings("unused")
				public void openFileChooser(ValueCallback uploadMsg,
						String acceptType) {
					KLog.i("file upload callback (Android 3.0 (API level 11) -- Android 4.0 (API level 15))");
					showFileChooser(uploadMsg, null);
				}

				// file upload callback (Android 4.1 (API level 16) -- Android
				// 4.4 (API level 19)) (hidden method)
				@SuppressWarnings("unused")
				public void openFileChooser(ValueCallback uploadMsg,
						String acceptType, String capture) {
					KLog.i("file upload callback (Android 4.1 (API level 16) -- Android 4.4 (API level 19))");
					showFileChooser(uploadMsg, null);
				}
			});

			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					KLog.i("onPageStarted = " + url);
					// The back key compares this against pageUrls.
					pageStartUrl = url;
					super.onPageStarted(view, url, favicon);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					// Runs on every page finish; after the first one the dialog is already gone.
					loadingDialog.dismiss();
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					KLog.i("article url = " + url);
					// The URL is recorded and the bridge rebound before the network check, so both
					// happen even when the load is blocked.
					curLoadUrl = url;
					bindJsObject(url);
					boolean ret = false;
					if (!Utils.isNetServiceAvailable(getApplicationContext())) {
						ToastUtil.showToast(mContext, "请检查网络连接");
						// Returning true cancels the navigation while offline.
						ret = true;
					} else {
						// The default result lets the WebView load the URL itself.
						ret = super.shouldOverrideUrlLoading(view, url);
					}
					return ret;
				}
			});
		} catch (PackageManager.NameNotFoundException e) {
			// Only the package lookups throw this; setup stops there with a toast.
			e.printStackTrace();
			Toast.makeText(this, "读取设置项出错!", Toast.LENGTH_LONG).show();
			return;
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == REQUEST_CODE) {
			// A successful pick goes to whichever callback was stored: a single Uri for the lower
			// one and an array for the higher one.
			if (resultCode == Activity.RESULT_OK && intent != null) {
				if (lowFileChooseCall != null) { // Android 4.4 below
					lowFileChooseCall.onReceiveValue(intent.getData());
				} else if (higherFileChooseCall != null) { // Android 5.0 +
															// over-riding
															// onShowFileChooser()
					Uri[] uris = null;
					try {
						// If parsing throws, uris stays null and the page gets no file.
						uris = new Uri[] { Uri.parse(intent.getDataString()) };
					} catch (Exception e) {
					}
					
					higherFileChooseCall.onReceiveValue(uris);
				}
			} else {
				// A cancelled pick still answers with null, because the WebView waits for every
				// chooser callback to be answered.
				if (lowFileChooseCall != null) { // Android 4.4 below
					lowFileChooseCall.onReceiveValue(null);
				} else if (higherFileChooseCall != null) { // Android 5.0 +
															// over-riding
															// onShowFileChooser()
					higherFileChooseCall.onReceiveValue(null);
				}
			}

			// Both are cleared so a later result cannot reach a callback that was already
			// answered.
			lowFileChooseCall = null;
			higherFileChooseCall = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Uri uri = intent.getData();
		KLog.i("receive intent:" + intent.getDataString());
		// Only URIs with host share_bridge_return are handled. For example
		// ...?target=x&state=cancel calls onCancel("x"); any other state is ignored.
		if (uri != null && "share_bridge_return".equals(uri.getHost())) {
			ShareInterface.OnPlatformListener lis = shareInterface.getPlatformListener();
			if (lis != null) {
				String target = uri.getQueryParameter("target");
				String state = uri.getQueryParameter("state");
				String message = uri.getQueryParameter("message");

				if ("success".equals(state)) {
					lis.onComplete(target);
				} else if ("cancel".equals(state)) {
					lis.onCancel(target);
				} else if ("fail".equals(state)) {
					lis.onError(target, message);
				}
			}
		}
	}

	/**
	 * 按返回键：在主要页面上连续按两次退出程序，否则返回webView历史浏览记录上一页。
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 在首页点返回退出程序
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// On a main page, a second press within 1000 ms exits. Presses at 5000 and 5600 ms
			// exit (a 600 ms gap); 5000 and 6200 ms show the toast again (a 1200 ms gap).
			for(String url : pageUrls){
				if(pageStartUrl.contains(url)){
					long curBackTime = System.currentTimeMillis();
					if(curBackTime - preBackTime > 1000){
						Toast.makeText(mContext, "再按一次退出", Toast.LENGTH_SHORT).show();
						preBackTime = System.currentTimeMillis();
						return true;
					}
					finish();
					return true;
				}
			}
			
			// Rebinds the bridge for the previous history entry at currentIndex - 1 before going
			// back, because the back navigation does not pass through shouldOverrideUrlLoading.
			if (webView.canGoBack()) {
				WebBackForwardList history = webView.copyBackForwardList();
				bindJsObject(history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl());
				webView.goBack();
				return true;
			}

			// With no history left, the default back handling applies.
			return super.onKeyDown(keyCode, event);
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * HuoNiuApp只留给门户自己的页面：打开其他网站的页面前移除，回到门户时再加上。
	 */
	private void bindJsObject(String url) {
		// A URL with no host, such as about:blank, gives null, which never equals the domain host,
		// so the bridge is removed.
		if (Uri.parse(getString(R.string.web_domain)).getHost().equals(Uri.parse(url).getHost())) {
			webView.addJavascriptInterface(jsObject, "HuoNiuApp");
		} else {
			webView.removeJavascriptInterface("HuoNiuApp");
		}
	}

	/**
	 * Returns the SWZ_USERID metadata string; if the lookup throws, it logs and returns an empty
	 * string.
	 */
	public static String getChannelFromMetaData(Context context) {
		String ret = "";
		try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);

			ret = ai.metaData.getString("SWZ_USERID");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	@Override
	protected void onResume() {
		// Coming back to the activity, for example from WeChat, ends the pending login: the flag
		// is reset and a waiting wechatBind is woken even when no result was stored.
		weixinLogining = false;
		synchronized (OBJECT) {
			if (isCanNotify) {
				KLog.i("onResume");
				OBJECT.notify();
			}
		}
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		UpdateManager.getInstance(mContext).onDestroy();
	}
	
	/**
	 * 删除方法 这里只会删除缓存文件
	 */
	private void deleteCacheDir() {
		File dir = getCacheDir();
		if ( dir.exists() && dir.isDirectory()) {
			File[] children = dir.listFiles();
			for (File delChild : children) {
				delete(delChild);
			}
		}
	}

	private void delete(File subFile) {
		if (subFile.exists() && subFile.isFile()) {
			subFile.delete();
			KLog.i("file delete");
		} else if (subFile.exists() && subFile.isDirectory()) {
			KLog.i("file directory delete");
			File[] files = subFile.listFiles();
			for(File subFiles : files){
				delete(subFiles);
			}
		}
	}
	
	/**
	 * Reacts only to the "wechat" key. A non-empty value that parses as JSON becomes result, and
	 * the waiter is notified in every case so wechatBind returns. The empty value that wechatBind
	 * writes also lands here, and a notify with no waiter has no effect.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener(){

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
			if(key.equals("wechat")) {
				String value = mContext.getSharedPreferences("swz0011.xml", Context.MODE_PRIVATE).getString("wechat", null);
				if(!TextUtils.isEmpty(value)){
					try {
						new JSONObject(value);
						result = value;
						Toast.makeText(mContext,"微信授权完成", Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				synchronized (OBJECT) {
					OBJECT.notify();
				}
			}
		}
	};
	
	/**
	 * Bridge methods run on a WebView background thread, so anything that touches the UI goes
	 * through runOnUiThread or the handler.
	 */
	class JsObject {
		/**
		 * Built in initWebChrome on the main thread, so the handler delivers its messages on the
		 * main looper, where loadUrl is allowed.
		 */
		public Handler handler = new Handler(new HandlerCallBack());

		class HandlerCallBack implements Handler.Callback {
			@Override
			public boolean handleMessage(Message msg) {
				// The message's rawCode script is run in the page with a "javascript:" prefix.
				webView.loadUrl("javascript:" + msg.getData().getString("rawCode"));
				return true;
			}
		} 
		
		@JavascriptInterface
		public String swz_userid() {
			
			// Removes every "id" substring, e.g. "id123" becomes "123".
			return MainActivity.getChannelFromMetaData(
					MainActivity.this.getApplicationContext())
					.replace("id", "");
		}

		@JavascriptInterface
		public void wechatLogin(){
			// Blocks until the login wait ends; an empty result means no usable login and nothing
			// is sent.
			String wechat = wechatBind();
			if (TextUtils.isEmpty(wechat)) {
				return;
			}
			try {
				JSONObject user = new JSONObject(wechat);
				Map<String, String> infoMap = new HashMap<String, String>();
				// optString gives "" for any missing field, so the posted map always has all five
				// keys.
				infoMap.put("headimg", user.optString("headimgurl"));
				infoMap.put("nickname", user.optString("nickname"));
				infoMap.put("openid", user.optString("openid"));
				infoMap.put("unionid", user.optString("unionid"));
				infoMap.put("userid", swz_userid());
				new SendLoginData() {
					@Override
					public void onSuccess(final String retUrl) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// The server's reply URL is loaded on the main thread, as WebView
								// requires.
								webView.loadUrl(retUrl);
							}
						});
					}

					@Override
					public void onError(String error) {
						ToastUtil.showToast(mContext, "微信登录失败，请稍后重试！");
					}
				}.sendWeixinAuthData(getString(R.string.web_domain) + "/user/login/wechat_app", infoMap);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		@JavascriptInterface
		public String wechatBind() {
			// While a login is pending, a repeat call skips the request and the wait and returns
			// the current result at once.
			if (!weixinLogining) {
				weixinLogining = true;
				result = "";
				// The auth request must be sent from the UI thread; the calling bridge thread goes
				// on to wait.
				MainActivity.this.runOnUiThread(new Runnable() {
	
					@Override
					public void run() {
						KLog.i("调微信...");
						SendAuth.Req req = new SendAuth.Req();
						req.scope = "snsapi_userinfo";
						req.state = "carjob_wx_login";
						Toast.makeText(MainActivity.this, "微信启动中...",
								Toast.LENGTH_LONG).show();
						SwApplication.api.sendReq(req);
					}
				});
	
				synchronized (OBJECT) {
					try {
						// Waits until the preference listener or onResume calls notify on OBJECT.
						OBJECT.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
	
				// Resets the stored value so the next login result is written over an empty entry.
				mContext.getSharedPreferences("swz0011.xml",
							Context.MODE_PRIVATE).edit()
							.putString("wechat", "")
							.apply();

				isCanNotify = true;
			}

			return result;
		}

		@JavascriptInterface
		public void joinQQGroup(String key) {
			KLog.i("调QQ...");
			Intent intent = new Intent();
			// The key is added to the end of a URL that is already encoded; without an app to
			// handle the intent, startActivity throws and a toast is shown.
			intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
			try {
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(MainActivity.this, "未安装QQ或安装的版本不支持", Toast.LENGTH_SHORT).show();
			}
		}

		@JavascriptInterface
		public void configShareParams(String jsonString) {
			KLog.i("config share params:" + jsonString);

			try {
				JSONObject json = new JSONObject(jsonString);
				// All ten keys are required. If any one is missing, getString throws, the whole
				// setup is skipped and the error is logged.
				String title = json.getString("title");
				String desc = json.getString("desc");
				String link = json.getString("link");
				String image = json.getString("image");
				String identity = json.getString("identity");
				String bridge = json.getString("bridge");
				String onSuccess = json.getString("onSuccess");
				String onCancel = json.getString("onCancel");
				String onFail = json.getString("onFail");
				String pluginDownUrl = json.getString("pluginDownUrl");

				shareInterface.setParams(title, desc, link, image, identity,
						bridge, pluginDownUrl);
				// onSuccess, onFail and onCancel are page function names, passed in the order the
				// constructor expects (success, failed, cancel).
				shareInterface.setOnPlatformListener(new MyPlatformAction(
						this, onSuccess, onFail, onCancel));
			} catch (Exception e) {
				e.printStackTrace();
				KLog.i("config share params error:" + e.getMessage());
			}
		}

		@JavascriptInterface
		public void openSharePlatform(String platform) {
			KLog.i("open share platform:" + platform);
			shareInterface.exeShareOperation(platform);
		}

		@JavascriptInterface
		public void savePicture(String fileUrl) {
			// Not cancelable, and this method does not dismiss it; the dialog goes to DLPicsThread
			// with the URL, and that thread runs separately.
			ProgressDialog dialog = new ProgressDialog(MainActivity.this);
			dialog.setMessage("正在保存图片");
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.show();

			DLPicsThread pics = new DLPicsThread(MainActivity.this, fileUrl,
					dialog);
			new Thread(pics).start();
		}

		// 获取设备指纹
		@JavascriptInterface
		public String getFingerprint() {
			SharedPreferences sp = getSharedPreferences("device.xml",
					MODE_PRIVATE);
			String fingerPrint = sp.getString("device_fingerprint", null);
			// A cached value is used only when it has 33 characters: the "a" prefix plus a
			// 32-character digest.
			if (fingerPrint != null && fingerPrint.length() == 33) {
				KLog.i("return preferences fingerprint:" + fingerPrint);
				return fingerPrint;
			}

			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();

			KLog.i(String.format(
					"device:%s, sim:%s, android:%s, serial:%s, wifi:%s",
					tm.getDeviceId(), tm.getSimSerialNumber(),
					Settings.Secure.getString(getContentResolver(),
							Settings.Secure.ANDROID_ID), Build.SERIAL,
					info.getMacAddress()));

			// String concatenation turns any null part into the four characters "null", so a
			// missing SIM serial still gives a stable id.
			String id = tm.getDeviceId() + tm.getSimSerialNumber()
					+ Settings.Secure.getString(getContentResolver(),
							Settings.Secure.ANDROID_ID)
					+ Build.SERIAL
					+ info.getMacAddress();

			// The joined id is digested with Utils.getDigest and Secret.MD5, lowercased, given an
			// "a" prefix and cached for later calls.
			fingerPrint = "a"
					+ Utils.getDigest(id, Secret.MD5).toLowerCase();

			sp.edit().putString("device_fingerprint", fingerPrint).apply();

			KLog.i("return fingerprint:" + fingerPrint);
			return fingerPrint;
		}

		@JavascriptInterface
		public void clipData(String clipStr) {
			KLog.i("clipData");
			ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
			// The text is trimmed before copying, and the clip has no label.
			cmb.setPrimaryClip(ClipData.newPlainText(null, clipStr.trim()));
			ToastUtil.showToast(MainActivity.this.getApplicationContext(), "复制成功");
		}

		@JavascriptInterface
		public void setPushServiceUniqueId(String uniqueId){
			KLog.i("setPushServiceUniqueId:" + uniqueId);
		}

		@JavascriptInterface
		public void downloadUpdate(String downloadUrl, String version){
			KLog.i("downloadUpdate");
			// Only the URL is passed to UpdateManager.
			UpdateManager.getInstance(mContext).download(downloadUrl);
		}
	}

	/**
	 * Holds the page's callback function names and turns each share outcome into a script that
	 * jo.handler runs on the main thread.
	 */
	class MyPlatformAction implements ShareInterface.OnPlatformListener {
		final JsObject jo;
		final String success;
		final String failed;
		final String cancel;

		MyPlatformAction(JsObject jo, String success, String failed, String cancel) {
			this.jo = jo;
			this.success = success;
			this.failed = failed;
			this.cancel = cancel;
		}

		// 转义百分号、反斜杠和双引号，以便安全地放入JS字符串（javascript:地址会先被URL解码）
		private String escapeJs(String value) {
			if (value == null) {
				return null;
			}
			// Percent signs are replaced first so the added %25 is not touched again, and
			// backslashes before quotes so the added escapes are not doubled. Input 5% "x" becomes
			// 5%25 \"x\".
			return value.replace("%", "%25").replace("\\", "\\\\").replace("\"", "\\\"");
		}

		@Override
		public void onError(String platformName, String e) {
			KLog.i("fail share:" + platformName + "," + e);
			Message msg = new Message();
			Bundle bundle = new Bundle();

			String target = escapeJs(platformName);
			String msgContent = escapeJs(e);
			// With failed = shareFail, platform wx and message "no app", the script is
			// javascript:shareFail("wx", "no app").
			bundle.putString(
					"rawCode",
					String.format("javascript:%s(\"%s\", \"%s\")", failed,
							target, msgContent));
			msg.setData(bundle);

			KLog.i("success fail:"
					+ String.format("javascript:%s(\"%s\", \"%s\")", failed,
							target, msgContent));

			jo.handler.sendMessage(msg);
		}

		@Override
		public void onComplete(String platformName) {
			KLog.i("success share:" + platformName);
			Message msg = new Message();
			Bundle bundle = new Bundle();

			String target = escapeJs(platformName);
			bundle.putString("rawCode", String.format(
					"javascript:%s(\"%s\", null)", success, target));
			msg.setData(bundle);

			KLog.i("success rawCode:"
					+ String.format("javascript:%s(\"%s\", null)", success,
							target));

			jo.handler.sendMessage(msg);
		}

		@Override
		public void onCancel(String platformName) {
			KLog.i("cancel share:" + platformName);
			Message msg = new Message();
			Bundle bundle = new Bundle();

			String target = escapeJs(platformName);
			bundle.putString("rawCode",
					String.format("javascript:%s(\"%s\")", cancel, target));
			msg.setData(bundle);

			KLog.i("success cancel:"
					+ String.format("javascript:%s(\"%s\")", cancel,
							target));

			jo.handler.sendMessage(msg);
		}
	}
}
