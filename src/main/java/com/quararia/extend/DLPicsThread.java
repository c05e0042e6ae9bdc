/*
 * Downloads one image URL into the shared Pictures directory off the UI thread, then asks the
 * media scanner to index the new file. The file is named "export_", then the current time in
 * milliseconds, then the extension of the URL path. Whether the download succeeds or throws, a
 * ToastRunnable posted to the activity's UI thread reports the outcome and dismisses the given
 * progress dialog. The caller therefore shows the dialog and runs this Runnable on a worker
 * thread.
 */
package com.quararia.extend;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class DLPicsThread implements Runnable {
	final String url;
	final Activity mActivity;
	final ProgressDialog progressDialog;

	public DLPicsThread(Activity activity, String url,
			ProgressDialog progressDialog) {
		super();
		this.mActivity = activity;
		this.url = url;
		this.progressDialog = progressDialog;
	}

	class ToastRunnable implements Runnable {
		final String message;

		ToastRunnable(String str) {
			message = str;
		}
		public void run() {
			// "OK" is the success marker; any other text is shown as the reason for the failure.
			if (message.equals("OK")) {
				Toast.makeText(mActivity, "图片保存成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mActivity, "失败:" + message, Toast.LENGTH_SHORT)
						.show();
			}
			progressDialog.dismiss();
		}
	}

	@Override
	public void run() {
		try {
			String suffix = "";
			String path = new URL(url).getPath();
			int dotPos = path.lastIndexOf('.');
			// The dot must come after the last slash, so a dot in a directory name is not taken
			// for an extension: "/a.b/img.png" gives ".png" and "/a.b/img" gives "".
			if (dotPos > path.lastIndexOf('/')) {
				suffix = path.substring(dotPos);
			}
			String down_path = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES).getAbsolutePath();
			String outName = "export_" + System.currentTimeMillis() + suffix;
			File sd_path = new File(down_path);
			if (!sd_path.exists()) {
				// mkdir creates only the last directory level, so this throws if a parent
				// directory is missing.
				if (!sd_path.mkdir()) {
					throw new Exception("创建保存" + down_path + "目录失败");
				}
			}

			InputStream inputStream = new URL(url).openConnection()
					.getInputStream();
			byte[] buffer = new byte[1024];
			int size = 0;
			OutputStream outputStream = new FileOutputStream(down_path + "/"
					+ outName);
			// read returns -1 at the end of the stream, and each write copies only the size bytes
			// actually read.
			while ((size = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, size);
			}
			outputStream.close();
			inputStream.close();
			// 刷新相册
			MediaScannerConnection.scanFile(mActivity,
					new String[] { down_path + "/" + outName }, null, null);
			mActivity.runOnUiThread(new ToastRunnable("OK"));
		} catch (Exception e1) {
			// String.valueOf turns a null exception message into the text "null", so the toast
			// never receives a null string.
			mActivity.runOnUiThread(new ToastRunnable(String.valueOf(e1.getMessage())));
		}
	}
}
