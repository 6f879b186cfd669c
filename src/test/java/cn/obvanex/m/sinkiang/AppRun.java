package cn.obvanex.m.sinkiang;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as its launcher does: SplashScreen, then the activity that it starts. */
public class AppRun {
	public static ActivityController<Main> start() throws Exception {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		await(splash::isFinishing);
		return Robolectric.buildActivity(Main.class, shadowOf(splash).getNextStartedActivity()).setup();
	}

	/** Main as SplashScreen starts it, with the version check not yet done in this run. */
	public static ActivityController<Main> main() {
		ReflectionHelpers.setStaticField(Main.class, "hasVersionChecked", false);
		return Robolectric.buildActivity(Main.class).setup();
	}

	/** Runs the main looper until done holds: for the work of background threads. */
	public static void await(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
