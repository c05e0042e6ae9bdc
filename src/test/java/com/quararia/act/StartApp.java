package com.quararia.act;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.quararia.shangwenzhuan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the host's part. Robolectric creates SwApplication from the manifest and launches
 * MainActivity; this prints what the screen holds. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		// setup() runs create, start and resume, so the portal has already been asked to load.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView webView = activity.findViewById(R.id.webView);
		System.out.println("loaded URL: " + shadowOf(webView).getLastLoadedUrl());
		System.out.println("user agent: " + webView.getSettings().getUserAgentString());
		// False means pages would get no bridge object.
		System.out.println("bridge HuoNiuApp registered: " + (shadowOf(webView).getJavascriptInterface("HuoNiuApp") != null));
	}
}
