package cn.obvanex.m.sinkiang;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as its launcher does: SplashScreen, then the activity that it starts. */
public class AppRun {
	public static ActivityController<Main> start() throws Exception {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		Intent next = null;
		for (int i = 0; i < 50 && next == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(splash).getNextStartedActivity();
		}
		if (!splash.isFinishing()) {
			throw new IllegalStateException("the splash screen did not finish");
		}
		return Robolectric.buildActivity(Main.class, next).setup();
	}
}
