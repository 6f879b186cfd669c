/*
 * Starts the app under Robolectric and prints what shows. main starts Portal, runs this class's
 * single test through JUnit, prints any failure traces, stops Portal and exits with 0 on success
 * or 1 otherwise. The test starts the app from SplashScreen through AppRun, then prints the
 * foreground activity, the web view's last address and which dialog is showing.
 */
package cn.obvanex.m.sinkiang;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app under Robolectric from SplashScreen, with stubs/ served, and prints what shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	public static void main(String[] args) throws Exception {
		// Set before the runner starts, since Robolectric reads it at startup.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Portal.start();
		Result result = JUnitCore.runClasses(StartApp.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		Portal.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Main main = AppRun.start().get();
		System.out.println("在前台的界面: " + main.getClass().getSimpleName());
		System.out.println("网页地址: " + shadowOf(Main.myWebView).getLastLoadedUrl());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// No dialog, or one already closed, prints 无; an AlertDialog prints its title.
		if (dialog == null || !dialog.isShowing()) {
			System.out.println("对话框: 无");
		} else if (dialog instanceof AlertDialog) {
			System.out.println("对话框: " + ((ShadowAlertDialog) shadowOf(dialog)).getTitle());
		} else {
			// Any other dialog is read as a layout with an exit_message image, and the drawable's
			// resource entry name is printed, such as update_content for the update prompt.
			ImageView message = (ImageView) dialog.findViewById(R.id.exit_message);
			int art = shadowOf(message.getDrawable()).getCreatedFromResId();
			System.out.println("对话框: " + dialog.getClass().getSimpleName() + " " + main.getResources().getResourceEntryName(art));
		}
	}
}
