/*
 * Asks a server's checkUpdate endpoint for a newer version code and, when there is one, offers the
 * update in a non-cancellable dialog and downloads the package through DownloadManager. It is a
 * process-wide singleton built from the first Context passed to getInstance. That Context must be
 * an Activity, because showUpdateTip casts it to check focus and finishing state. checkForUpdate
 * fetches on a background thread and handles the JSON reply on the UI thread, and onDestroy clears
 * the singleton so the next getInstance binds a new Context.
 */
package com.quararia.extend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.quararia.act.MainActivity;
import com.quararia.shangwenzhuan.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查本地版本信息与服务器上最新的版本信息
 */
public class UpdateManager {
	private Context mContext;
	private AlertDialog.Builder dialogBuilder;
	/**
	 * Static, and set in the constructor from the installed package's versionCode; it stays 0 if
	 * the lookup fails.
	 */
	private static int verCode;
	private static UpdateManager updateManager;
	/**
	 * Stops a second dialog from opening while one is shown; either button clears it.
	 */
	private static boolean isShowing = false;
	
	private UpdateManager(Context context){
		mContext = context;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			verCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public static UpdateManager getInstance(Context context){
		// Later calls return the first instance and ignore their context argument.
		synchronized (UpdateManager.class) {
			if (updateManager == null) {
				updateManager = new UpdateManager(context);
			}
			return updateManager;
		}
	}
	
	/**
	 * 查询新版本
	 */
	public void checkForUpdate(){
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// A network or read failure leaves result null, and onPostExecute then skips it
				// silently.
				String url = mContext.getString(R.string.web_domain) + "/checkUpdate";
				String result = null;
				try {
					InputStream inputStream = new URL(url).openConnection().getInputStream();
			        byte[] buf = new byte[1024];
			        int count = 0;
			        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
	
			        while((count = inputStream.read(buf)) != -1) {
			            outStream.write(buf, 0, count);
			        }
			        inputStream.close();
			        result = new String(outStream.toByteArray(), "utf-8");
		        } catch (Exception e1) {
		        	e1.printStackTrace();
		        }
				return result;
			}
			
			@Override
			protected void onPostExecute(String result) {
				KLog.i("checkUpdate " + result);
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject json = new JSONObject(result);
						// The reply is used only when code is "0" and it has an integer
						// version_code; url and force_update_flag are optional.
						if (json.has("code") && json.getString("code").equals("0")) {
							if (json.has("version_code")) {
								int newVerCode = json.getInt("version_code");
								if(verCode < newVerCode){
									String downUrl = null;
									if(json.has("url")){
										downUrl = json.getString("url");
									}
									boolean forceUpdate = false;
									if(json.has("force_update_flag")){
										String forceFlag = json.getString("force_update_flag");
										if(!TextUtils.isEmpty(forceFlag)){
											// A missing, empty or "0" flag makes the update
											// optional; any other value forces it.
											if(forceFlag.equals("0")){
												forceUpdate = false;
											}else{
												forceUpdate = true;
											}
										}
									}
									// The dialog appears only for a non-empty https download URL;
									// otherwise nothing is shown.
									if (!TextUtils.isEmpty(downUrl) && downUrl.startsWith("https://")) {
										showUpdateTip(downUrl,forceUpdate);
									}
								}else {
									// MainActivity.isAppOnCreate is cleared when no newer version
									// exists, and also when the user postpones the update.
									MainActivity.isAppOnCreate = false;
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.execute();
	}
	
	private void showUpdateTip(final String updateUrl,boolean isForce){
		// The builder is created once and reused, so each call resets its message and buttons.
		if(dialogBuilder == null){
			dialogBuilder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_DARK);
			dialogBuilder.setIcon(R.drawable.small_icon);
			dialogBuilder.setTitle("软件版本有更新:");
			dialogBuilder.setCancelable(false);
		}
	
		if(!isForce){
			dialogBuilder.setMessage("升级到最新的版本？");
		}else{
			dialogBuilder.setMessage("需要升级到最新的版本才能正常使用！");
		}
		if(!isForce){
			dialogBuilder.setNegativeButton("下次更新", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					MainActivity.isAppOnCreate = false;
					isShowing = false;
				}
			});
		}else{
			// Clearing the negative button removes the postpone choice for a forced update.
			dialogBuilder.setNegativeButton(null, null);
		}
		dialogBuilder.setPositiveButton("立即升级", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				isShowing = false;
				download(updateUrl);
			}
		});
		KLog.i("++++++++++++++++" +((Activity) mContext).hasWindowFocus());
		KLog.i("++++++++++++++++" +(!((Activity) mContext).isFinishing()));
		// The dialog opens only while the activity is not finishing and has window focus;
		// otherwise this offer is dropped until the next check.
		if(!((Activity) mContext).isFinishing() && ((Activity) mContext).hasWindowFocus()){
			if(!isShowing){
				dialogBuilder.create().show();
				isShowing = true;
			}
		}
	}
	
	/**
	 * 下载更新包到下载目录
	 */
	public void download(String updateUrl) {
		String apkFileName = "swz_update.apk";
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
				.getAbsolutePath() + "/" + apkFileName);
		// Removes any earlier download with the same fixed name before the new one is queued.
		if(file.exists()){
			file.delete();
		}
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(updateUrl));
		request.setTitle(mContext.getString(R.string.app_name)+"更新包");
		request.setDescription(mContext.getString(R.string.app_name)+"新版更新安装包");
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkFileName);
		request.setVisibleInDownloadsUi(false);
		request.setMimeType("application/vnd.android.package-archive");
		DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
		// enqueue returns at once, and the download continues in the system download service with
		// a visible notification.
		downloadManager.enqueue(request);
		Toast.makeText(mContext, "后台下载中...", Toast.LENGTH_SHORT).show();
	}
	
	public void onDestroy(){
		// Only the static reference is cleared; verCode and isShowing keep their values.
		updateManager = null;
	}
}
