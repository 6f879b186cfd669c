/*
 * Checks that a launch through SplashScreen reaches Main with its web view on the startup_url
 * resource; Portal is started first so the start-up requests have a server.
 */
package cn.obvanex.m.sinkiang;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@BeforeClass
	public static void portal() throws Exception {
		Portal.start();
	}

	@Test
	public void splashLeadsToMainOnTheStartPage() throws Exception {
		Main main = AppRun.start().get();
		assertEquals(main.getString(R.string.startup_url), shadowOf(Main.myWebView).getLastLoadedUrl());
	}
}
