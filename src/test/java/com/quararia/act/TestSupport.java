package com.quararia.act;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

final class TestSupport {
	/** Waits for the app's background work, running what it posts to the main thread meanwhile. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// The wait gives up after 200 rounds of 25 ms, about 5 seconds.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			// Work posted to the paused main looper runs only when it is idled.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The condition is checked once more, so the last round's idle still counts.
		assertTrue("timed out", done.getAsBoolean());
	}

	/** A tap on a dialog's button; the dialog hands it on through the main looper. */
	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The object that MainActivity registered in its WebView as the page's HuoNiuApp. */
	static MainActivity.JsObject bridge(WebView webView) {
		// Returns null when no HuoNiuApp object is registered, as on foreign pages.
		return (MainActivity.JsObject) shadowOf(webView).getJavascriptInterface("HuoNiuApp");
	}
}
