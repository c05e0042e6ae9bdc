/*
 * Sets up process-wide state when the application starts: a static self-reference reached through
 * getInstance, a static SDK handle registered once, a default uncaught-exception handler, and one
 * background HandlerThread whose Handler serves runOnOtherThread. On an uncaught exception the
 * handler prints the trace, schedules MainActivity to launch about one second later through
 * AlarmManager, and then kills the current process, so the app starts again in a fresh process.
 */
package com.quararia.act;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 配置全局变量
 */
public class SwApplication extends Application {
	private static SwApplication mInstance = null;
	public static IWXAPI api;
	public static RunningCrashHandler crashExHandler;// 程序崩溃处理
	private Handler runHandler;
	private HandlerThread handlerThread;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until this assignment has run in onCreate.
		mInstance = this;
		crashExHandler = new RunningCrashHandler();
		Thread.setDefaultUncaughtExceptionHandler(crashExHandler); //设置全局的异常处理器
		
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
		api.registerApp("YOUR_WX_APP_ID");

		handlerThread = new HandlerThread("SwApplication");
		handlerThread.start();
		// A HandlerThread has its Looper only after start(), so the thread must be started before
		// this Handler is built; runOnOtherThread depends on runHandler being set here.
		runHandler = new Handler(handlerThread.getLooper());
	}

	/**
	 * 获取当前程序的实例
	 * 
	 * @return SwApplication
	 */
	public static SwApplication getInstance() {
		synchronized (SwApplication.class) {
			return mInstance;
		}
	}
	
	public void runOnOtherThread(Runnable r) {
		// Posted Runnables run one at a time, in posting order, on the single background thread.
		runHandler.post(r);
	}
	
	// 运行中捕获出错信息并重启
	class RunningCrashHandler implements Thread.UncaughtExceptionHandler {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			ex.printStackTrace();
			restartApp();
		}
	}

	private void restartApp() {
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		PendingIntent restartIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, intent,
				Intent.FLAG_ACTIVITY_NEW_TASK);
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The RTC alarm uses wall-clock time and fires about 1000 ms after the crash; it must be
		// set before killProcess, or no restart would be scheduled.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000,
				restartIntent); // 1秒钟后重启应用
		// 结束进程之前可以把你程序的注销或者退出代码放在这段代码之前
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		handlerThread.quit();
	}
}
