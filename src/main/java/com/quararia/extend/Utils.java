/*
 * Helpers that check whether a package is installed or older than a required version code, hash
 * data into lowercase hex digests, and test network connectivity with one short retry. The string
 * overload of getDigest converts text to bytes and passes them to the byte-array overload, which
 * picks a MessageDigest algorithm from the Secret value and hex-encodes the hash through encode.
 * isNetServiceAvailable calls the private connectivity scan, waits 100 ms if nothing is connected,
 * then scans once more.
 */
package com.quararia.extend;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.security.MessageDigest;

public class Utils {

	/**
	 * 检测应用是否已安装
	 * @param packagename 应用包名
	 * @return true:已安装
	 */
	static boolean isPluginExist(Context context, String packagename){
		// Stays false unless getPackageInfo returns without throwing NameNotFoundException.
		boolean result = false;
		PackageManager packageManager = null;
		
		//检查包名是否可以获取到信息，获取不到时抛出异常
		try {
			packageManager = context.getPackageManager();
			packageManager.getPackageInfo(packagename, 0);
			result = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return result;
	}
	
	/**
	 * 判断应用是否需要更新
	 * @param context 
	 * @param packagename 应用包名
	 * @return true:需要更新
	 */
	static boolean isPluginUpdate(Context context, String packagename,int targetVercode){
		PackageManager packageManager = null;
		//检查包名是否可以获取到信息，获取不到时抛出异常
		try {
			packageManager = context.getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(packagename, 0);
			Log.i("zhp", "versionCode "+ packInfo.versionCode);
			// For example, an installed versionCode of 5 with targetVercode 6 gives true, while 6
			// or higher gives false.
			return (packInfo.versionCode < targetVercode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Reached only when the package is not found, so a missing package also counts as needing
		// an update.
		return true;
	}
	
	
	static String getDigest(byte[] data, Secret secret) {
		// If secret matches none of the five constants, no algorithm name is set, getInstance
		// fails, and the catch returns an empty result.
		String algorithm = "";
		if (secret == Secret.MD5) {
			algorithm = "MD5";
		} else if (secret == Secret.SHA1) {
			algorithm = "SHA-1";
		} else if (secret == Secret.SHA256) {
			algorithm = "SHA-256";
		} else if (secret == Secret.SHA384) {
			algorithm = "SHA-384";
		} else if (secret == Secret.SHA512) {
			algorithm = "SHA-512";
		} 
		
		// Any failure is swallowed and yields an empty string rather than an exception.
		String result = "";
		try {
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			digest.update(data);
			byte[] key = digest.digest();
			result = encode(key);
		} catch (Exception e) {
		}

		return result;
	}

	static String encode(byte[] bytes) {
		char[] hexChar = new char[] { '0', '1', '2', '3', '4', '5', '6', '7',
				'8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		// Each byte becomes two characters; for 0xAF, (0xAF & 0xF0) >>> 4 is 10, giving 'a', and
		// 0xAF & 0x0F is 15, giving 'f'. Masking after int promotion keeps both indexes in 0..15,
		// even for negative bytes.
		StringBuilder hex = new StringBuilder(2 * bytes.length);
		for (byte b : bytes) {
			hex.append(hexChar[(b & 0xF0) >>> 4]);
			hex.append(hexChar[(b & 0x0F)]);
		}
		return hex.toString();
	}
	
	/**
	 * 计算字符串摘要
	 * @param str 待计算字符串
	 * @param secret 摘要算法
	 * @return 十六进制摘要串
	 */
	public static String getDigest(String str, Secret secret) {
		// getBytes uses the platform default charset, so the digest of non-ASCII text depends on
		// it.
		byte[] buffer = str.getBytes();
		return getDigest(buffer, secret);
	}
	
	private static boolean isNetWorkAvailable(Context context) {

		boolean bStatus = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] networkInfos = cm.getAllNetworkInfo();

		// No network entries at all means no connection.
		if (null == networkInfos || networkInfos.length == 0) {
			return bStatus;
		}

		for (int i = 0; i < networkInfos.length; i++) {
			// One connected network of any type is enough.
			if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
				return true;
			}
		}

		return bStatus;
	}

	public static boolean isNetServiceAvailable(Context context) {
		// Stays true if the first check passes; otherwise becomes the result of the second check.
		boolean bRet = true;

		if (!isNetWorkAvailable(context)) {
			// 稍等片刻后再检测一次
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}

			bRet = isNetWorkAvailable(context);
		}

		return bRet;
	}
}
