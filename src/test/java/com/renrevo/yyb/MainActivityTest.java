package com.renrevo.yyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static WebView webOf(Activity activity) {
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private MainActivity start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.renrevo.yyb");
		@SuppressWarnings("unchecked")
		Class<? extends Activity> started = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		return (MainActivity) Robolectric.buildActivity(started, launch).setup().get();
	}

	private MainActivity.JSInterface bridge(MainActivity activity) {
		return (MainActivity.JSInterface) shadowOf(webOf(activity)).getJavascriptInterface("android");
	}

	@Test
	public void launcherStartsThePageWithItsBridge() throws Exception {
		MainActivity activity = start();
		WebView web = webOf(activity);
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertEquals("file:///android_asset/yyb/yyb.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(bridge(activity) != null);
		try (InputStream page = activity.getAssets().open("yyb/yyb.html")) {
			assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("function ImageShow("));
		}
	}

	@Test
	public void pushRegistrationLogsSuccessUnderTheId() throws Exception {
		bridge(start()).somesetinfo("u42");
		shadowOf(Looper.getMainLooper()).idle();
		ShadowLog.LogItem item = ShadowLog.getLogsForTag("u42").get(0);
		assertEquals(Log.INFO, item.type);
		assertEquals("1", item.msg);
	}
}
