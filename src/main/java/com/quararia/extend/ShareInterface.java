/*
 * Shares a title, description, link and image from an activity through the bridge chosen in
 * setParams. With bridge "swz_plugin" it launches ShareActivity in the separate
 * com.quararia.shareplugin app. If that app is missing, or older than the version encoded in
 * pluginDlUrl, it sends the user to pluginDlUrl first. Any other bridge builds a shareBridge URL
 * on the WEB_DOMAIN metadata domain and opens it in an external browser app, offering an install
 * link when that app is missing. setParams must run before exeShareOperation, because a null
 * bridge makes it return at once.
 */
package com.quararia.extend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;

public class ShareInterface {
	private String title;
	private String describe;
	private String image;
	private String identity;
	private String link;
	private String message;
	private String bridge;
	private String pluginDlUrl;
	private OnPlatformListener platformListener;
	private Activity mActivity;

	public ShareInterface(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Query parameters are added only for the fields that setParams left non-null, and Uri.Builder
	 * encodes their values.
	 */
	private void showDialog(String platform) {
		try {
			ApplicationInfo info = mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
			// WEB_DOMAIN comes from the application's manifest metadata; if there is no metadata
			// bundle, the call throws and the catch below shows a failure toast.
			String web_domain = info.metaData.getString("WEB_DOMAIN");
			Uri.Builder build = Uri.parse(web_domain + "/shareBridge").buildUpon();
			build.appendQueryParameter("platform", platform);
			build.appendQueryParameter("bundle", mActivity.getPackageName());
			if (title != null) {
				build.appendQueryParameter("title", title);
			}
			if (describe != null) {
				build.appendQueryParameter("describe", describe);
			}
			if (identity != null) {
				build.appendQueryParameter("identity", identity);
			}
			if (link != null) {
				build.appendQueryParameter("link", link);
			}
			if (image != null) {
				build.appendQueryParameter("image", image);
			}
			String pluginFullUrl = build.build().toString();
			
			String installUrl = pluginFullUrl;
			String pkgName = null;
			String exeUrl = null;
			String tipMsg = null;
			if ("uc_web".equals(bridge)) {
				try {
					pkgName = "com.UCMobile";
					// This bridge needs the whole share URL percent-encoded inside its own scheme,
					// while the other bridge appends it unencoded.
					exeUrl = "ucweb://" + URLEncoder.encode(pluginFullUrl, "UTF-8");
					tipMsg = "UC浏览器";
					installUrl = "http://wap.uc.cn/packinfo/chinese_999/ucbrowser/pf/145?uc_param_str=vepffrbiupladsdnni&r=main&from=wap-atp-mobile&plang=";
				} catch (Exception e) {
					return;
				}
			}
			
			if ("qq_browser".equals(bridge)) {
				pkgName = "com.tencent.mtt";
				exeUrl = "mttbrowser://url=" + pluginFullUrl;
				tipMsg = "QQ浏览器";
				installUrl = "http://mdc.html5.qq.com/?channel_id=22579";
			}

			boolean isPluginExist = Utils.isPluginExist(mActivity, pkgName);
			if (isPluginExist) {
				Uri uri = Uri.parse(exeUrl);
				if (uri != null) {
					KLog.i("go url = " + exeUrl);
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					mActivity.startActivity(i);
				}
			} else {
				KLog.i("browser is not installed");
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle("分享失败");
				// tipMsg holds the browser name chosen above for the bridge.
				builder.setMessage("您没有" + tipMsg + ",无法分享!");
				builder.setPositiveButton("马上安装", new InstallListener(
						installUrl));
				builder.setNegativeButton("放弃分享", null);
				builder.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mActivity, "分享失败", Toast.LENGTH_SHORT).show();
		}
	}

	public void exeShareOperation(String platform) {
		KLog.i("exeShareOperation " + platform);
		// An empty platform or an unset bridge ends the call without any feedback.
		if (TextUtils.isEmpty(platform) || TextUtils.isEmpty(bridge))
			return;

		if (bridge.equals("swz_plugin")) {
			if (title != null && platform != null) {
				boolean isExist = Utils.isPluginExist(mActivity, "com.quararia.shareplugin");
				if (!isExist) {
					if (!TextUtils.isEmpty(pluginDlUrl)) {
						Toast.makeText(mActivity, "需要安装分享插件才能分享", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pluginDlUrl));
						mActivity.startActivity(intent);
					} else {
						Toast.makeText(mActivity, "插件下载地址不存在", Toast.LENGTH_SHORT).show();
					}
				} else {
					boolean needUpdate = false;
					if (!TextUtils.isEmpty(pluginDlUrl)) {
						// The version is the text between the last underscore and the last four
						// characters, so ".../plugin_12.apk" yields "12". Non-numeric text is
						// caught as a NumberFormatException, and the share then goes ahead without
						// the update check.
						String verCode = pluginDlUrl.substring(pluginDlUrl.lastIndexOf("_") + 1, pluginDlUrl.length() - 4);
						if (!TextUtils.isEmpty(verCode)) {
							try {
								needUpdate = Utils.isPluginUpdate(mActivity, "com.quararia.shareplugin", Integer.valueOf(verCode));
								if (needUpdate) {
									Toast.makeText(mActivity, "插件需要更新后才能分享", Toast.LENGTH_SHORT).show();
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pluginDlUrl));
									mActivity.startActivity(intent);
									return;
								}
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
					}
					
					// This explicit component names the plugin's package and the full class name
					// of its activity, which reads the extras by these keys.
					Intent intent = new Intent();
					intent.setClassName("com.quararia.shareplugin",
							"com.quararia.shareplugin.ShareActivity");
					intent.putExtra("title", title);
					intent.putExtra("describe", describe);
					intent.putExtra("image", image);
					intent.putExtra("link", link);
					intent.putExtra("platform", platform);
					mActivity.startActivity(intent);
					KLog.i("startActivity");
				}
			}
		} else {
			// setParams is the only place bridge is set, and it never leaves title null, so here
			// the share depends only on platform being non-empty.
			if (title != null && platform != null) {
				showDialog(platform);
			}
		}
	}

	public void setParams(String title, String describe, String link,
			String image, String identity, String bridge, String pluginDlUrl) {
		if (title != null && title.length() > 0) {
			// Title and description are cut to 140 characters; an empty title becomes a
			// placeholder and an empty description becomes null.
			this.title = title.length() > 140 ? title
					.substring(0, 140) : title;
		} else {
			this.title = "无标题";
		}

		if (describe != null && describe.length() > 0) {
			this.describe = describe.length() > 140 ? describe
					.substring(0, 140) : describe;
		} else {
			this.describe = null;
		}

		if (link != null
				&& (link.indexOf("http://") == 0 || link.indexOf("https://") == 0)) {
			this.link = link;
			int link_len = this.link.length();
			// message joins title and link with a space and trims the title so both fit in 140
			// characters: a 130-character link leaves 10 title characters. Math.max keeps the end
			// index from going negative when the link alone is longer than 140.
			if (this.title.length() > 140 - link_len) {
				this.message = this.title.substring(0, Math.max(0, 140
						- link_len))
						+ " " + this.link;
			} else {
				this.message = this.title + " " + this.link;
			}
		} else {
			this.link = null;
			this.message = this.title;
		}

		if (image != null
				&& (image.indexOf("http://") == 0 || image
						.indexOf("https://") == 0)) {
			this.image = image;
		} else {
			this.image = null;
		}

		// identity is kept only if it has a '#' after its first character; indexOf > 0 rejects a
		// leading '#'.
		if (identity != null && identity.indexOf('#') > 0) {
			this.identity = identity;
		} else {
			this.identity = null;
		}

		if (TextUtils.isEmpty(bridge)) {
			// An empty bridge falls back to "qq_browser", so exeShareOperation then takes the
			// showDialog path.
			this.bridge = "qq_browser";
		} else {
			this.bridge = bridge;
		}

		this.pluginDlUrl = pluginDlUrl;
	}

	public void setOnPlatformListener(OnPlatformListener listener) {
		platformListener = listener;
	}

	public OnPlatformListener getPlatformListener() {
		return platformListener;
	}

	// 安装下载后的apk文件
	private void installApk(String saveFileName) {
		// A file: URI is built from the path, and the package installer is chosen by the archive
		// MIME type.
		File apkfile = new File(saveFileName);
		if (!apkfile.exists()) {
			KLog.i("not exist");
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(
				Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		mActivity.startActivity(i);
	}
	
	/**
	 * Copies the bundled AppPlugin.apk asset into the public Downloads directory, replacing any
	 * file there, and then opens the installer on it; any failure is only printed.
	 */
	public void copyApkFromAssets(){
		String fileName = "AppPlugin.apk";
		File saveFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	    try {
	        InputStream is =  mActivity.getAssets().open(fileName);
	        File file = new File(saveFile, fileName);
	        file.createNewFile();
	        //将assets里的apk拷贝到下载目录
	        FileOutputStream fos = new FileOutputStream(file);
	        byte[] buffer=new byte[1024];
	        int count = 0;
	        // The copy stops when read returns 0 or -1.
	        while((count = is.read(buffer)) > 0){
	            fos.write(buffer, 0, count);
	        }
	        fos.close();
	        is.close();
	        
	        // Rebuilds the same path as the file written above.
	        String saveFileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
	        		+ "/AppPlugin.apk";
			installApk(saveFileName);
	    } catch (Exception e){
	        e.printStackTrace();
	    }
	}
	
	// 打开下载地址安装
	class InstallListener implements DialogInterface.OnClickListener {
		private String url = "";

		public InstallListener(String url) {
			this.url = url;
		}

		public void onClick(DialogInterface dialog, int which) {
			// Opens url in whatever app handles ACTION_VIEW, then closes the dialog.
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			dialog.dismiss();
		}
	}

	/**
	 * Callbacks for the share outcome of each platform; this class only stores the listener and
	 * returns it.
	 */
	public interface OnPlatformListener {
		public void onComplete(String platform);

		public void onCancel(String platform);

		public void onError(String platform, String error);
	}
}
