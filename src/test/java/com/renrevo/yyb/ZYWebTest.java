/*
 * Robolectric tests start ZYWeb by explicit component after checking that the manifest exports it,
 * then call its "android" bridge directly. They cover the page and bridge it shows at start, its
 * key-value store and the image switch.
 */
package com.renrevo.yyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZYWebTest {

	private ZYWeb start() throws Exception {
		ComponentName component = new ComponentName("com.renrevo.yyb", "com.renrevo.yyb.ZYWeb");
		// An activity that is not exported cannot be started from outside the package.
		assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(component, 0).exported);
		return Robolectric.buildActivity(ZYWeb.class, new Intent().setComponent(component)).setup().get();
	}

	private static ZYWeb.JSInterface bridge(ZYWeb activity) {
		return (ZYWeb.JSInterface) shadowOf(MainActivityTest.webOf(activity)).getJavascriptInterface("android");
	}

	@Test
	public void startShowsThePageWithItsBridge() throws Exception {
		MainActivityTest.assertShowsPage(start(), ZYWeb.JSInterface.class);
	}

	@Test
	public void pageStorageKeepsTheLastValueOfEachKey() throws Exception {
		ZYWeb.JSInterface bridge = bridge(start());
		// A key never set reads as null.
		assertEquals(null, bridge.getData("a"));
		bridge.setData("a", "1");
		bridge.setData("b", "2");
		assertEquals("1", bridge.getData("a"));
		// Setting a key again replaces its value and leaves other keys alone.
		bridge.setData("a", "3");
		assertEquals("3", bridge.getData("a"));
		assertEquals("2", bridge.getData("b"));
		assertEquals(null, bridge.getData("c"));
	}

	@Test
	public void imageSwitchRunsChangeImage() throws Exception {
		ZYWeb activity = start();
		bridge(activity).androidjs();
		// The load runs only after the looper has run what androidjs posted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:changeImage()", shadowOf(MainActivityTest.webOf(activity)).getLastLoadedUrl());
	}
}
