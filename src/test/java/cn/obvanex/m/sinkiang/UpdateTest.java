/*
 * Robolectric tests of the update flow against Portal's ver.json and update.apk. Main's version
 * check shows a CustomDialog with the update_content image. Confirming starts SinkiangDownloader
 * with the apk address, and the downloader's alert decides whether the file is fetched into imusic
 * and handed to the installer. Other cases cover an address with no file name, no newer version,
 * an unreadable list, and cancel, no and connection errors ending quietly.
 */
package cn.obvanex.m.sinkiang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	@BeforeClass
	public static void portal() throws Exception {
		Portal.start();
	}

	/**
	 * Opens SinkiangDownloader for url and presses the given button on the alert it shows at
	 * start.
	 */
	private static SinkiangDownloader downloader(String url, int button) {
		SinkiangDownloader downloader = Robolectric.buildActivity(SinkiangDownloader.class,
				new Intent().putExtra("url", url)).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		return downloader;
	}

	@Test
	public void newerVersionIsDownloadedAndInstalled() throws Exception {
		// main() clears the version-checked flag, so this launch runs the check, which shows the
		// update prompt.
		Main main = AppRun.main().get();
		CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
		ImageView message = (ImageView) dialog.getChildView(R.id.exit_message);
		assertEquals(R.drawable.update_content, shadowOf(message.getDrawable()).getCreatedFromResId());
		dialog.getChildView(R.id.exit_sure).performClick();
		String url = shadowOf(main).getNextStartedActivity().getStringExtra("url");
		assertEquals(Portal.URL + "update.apk", url);

		final SinkiangDownloader downloader = downloader(url, DialogInterface.BUTTON_POSITIVE);
		// The download runs on a background thread, and the activity finishes after starting the
		// install intent.
		AppRun.await(downloader::isFinishing);
		File apk = new File(Environment.getExternalStorageDirectory(), "imusic/update.apk");
		assertEquals(new File("stubs/update.apk").length(), apk.length());
		// The saved file matches the served apk's size, and progress shows 100%.
		assertEquals("下载进度:100%", ((TextView) downloader.findViewById(R.id.title)).getText().toString());
		Intent install = shadowOf(downloader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent is VIEW with the package-archive type on a file URI of the saved apk.
		assertEquals(Uri.fromFile(apk), install.getData());
	}

	@Test
	public void urlWithoutAFileNameInstallsTheFileThatWasSaved() throws Exception {
		// The address ends in "/", so the test checks only that the file the install intent points
		// to exists.
		SinkiangDownloader downloader = Robolectric.buildActivity(SinkiangDownloader.class,
				new Intent().putExtra("url", Portal.URL).putExtra("mimeType", "text/html")).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		View ok = downloader.findViewById(R.id.ok);
		// The ok view becomes visible when the download is done; update then starts the install.
		AppRun.await(() -> ok.getVisibility() == View.VISIBLE);
		downloader.findViewById(R.id.update).performClick();
		assertTrue(new File(shadowOf(downloader).getNextStartedActivity().getData().getPath()).exists());
	}

	@Test
	public void noDialogWithoutANewerVersionOrAReadableList() throws Exception {
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("cn.obvanex.m.sinkiang");
		// With the installed version at 2, the same as the served one, no dialog appears. At 1
		// with the server stopped, the list cannot be read and again no dialog appears.
		info.versionCode = 2;
		AppRun.main();
		assertNull(ShadowDialog.getLatestDialog());
		info.versionCode = 1;
		Portal.stop();
		try {
			AppRun.main();
			assertNull(ShadowDialog.getLatestDialog());
		} finally {
			// Restarted in finally so later tests in the class still have a server.
			Portal.start();
		}
	}

	@Test
	public void cancelNoAndConnectionErrorEndQuietly() throws Exception {
		AppRun.main();
		CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
		// Cancel closes the update prompt.
		dialog.getChildView(R.id.exit_cancel).performClick();
		assertFalse(dialog.isShowing());

		// The negative button finishes the downloader without fetching anything.
		final SinkiangDownloader no = downloader(Portal.URL + "update.apk", DialogInterface.BUTTON_NEGATIVE);
		AppRun.await(no::isFinishing);

		// Port 1 refuses the connection, so the downloader shows the connection_err toast and
		// finishes.
		final SinkiangDownloader failed = downloader("http://127.0.0.1:1/update.apk", DialogInterface.BUTTON_POSITIVE);
		AppRun.await(() -> ShadowToast.showedToast(failed.getString(R.string.connection_err)));
		assertTrue(failed.isFinishing());
	}
}
