/*
 * Robolectric tests of song downloads against files served by Portal. A link opens DownloadDialog,
 * and OK starts a download whose notification, posted under the task index, ends as "name:下载完成" or
 * "name:下载失败". The file lands under imusic on external storage. The download helper idles the main
 * looper until the notification no longer shows progress. The last test feeds
 * HttpUtils.getFileName fake header sets to pin the order in which it picks a name.
 */
package cn.obvanex.m.sinkiang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	@BeforeClass
	public static void portal() throws Exception {
		Portal.start();
	}

	private static NotificationManager notices() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static String notice(int index) {
		// getNotification gives null until a notice with that id is posted, so this throws
		// NullPointerException then.
		return String.valueOf(shadowOf(shadowOf(notices()).getNotification(index)).getContentText());
	}

	/** Opens DownloadDialog for url as a link does, saves under saveName and waits for the end. */
	private static String download(Intent link, String saveName, int index) throws Exception {
		DownloadDialog dialog = Robolectric.buildActivity(DownloadDialog.class, link).setup().get();
		((EditText) dialog.findViewById(R.id.savename)).setText(saveName);
		// Clears any earlier notice with this id so the wait sees only this download's.
		notices().cancel(index);
		dialog.findViewById(R.id.ok).performClick();
		// OK closes the dialog at once, and the download carries on without it.
		assertTrue(dialog.isFinishing());
		AppRun.await(() -> {
			try {
				// Done once the text stops showing progress; a notice not yet posted counts as not
				// done.
				return !notice(index).contains("下载进度");
			} catch (NullPointerException notYetPosted) {
				return false;
			}
		});
		return notice(index);
	}

	private static Intent link(String url) {
		return new Intent().putExtra("url", url);
	}

	private static File saved(String name) {
		return new File(Environment.getExternalStorageDirectory(), "imusic/" + name);
	}

	@Test
	public void mp3LinkIsSavedUnderTheGivenNameAndThePageIsTold() throws Exception {
		Main main = AppRun.main().get();
		// Given a song address, the web view client starts DownloadDialog instead of loading the
		// page, and that intent is reused as the link below.
		shadowOf(Main.myWebView).getWebViewClient().shouldOverrideUrlLoading(Main.myWebView, Portal.URL + "song.mp3");
		Intent link = shadowOf(main).getNextStartedActivity();
		DownloadDialog dialog = Robolectric.buildActivity(DownloadDialog.class, link).setup().get();
		assertEquals("song.mp3", ((TextView) dialog.findViewById(R.id.filename)).getText().toString());
		// Cancel closes the dialog without starting a task.
		dialog.findViewById(R.id.cancel).performClick();
		assertTrue(dialog.isFinishing());

		assertEquals("mine.mp3:下载完成", download(link, "mine.mp3", 0));
		// The size matches the served file, so the whole body was written.
		assertEquals(new File("stubs/song.mp3").length(), saved("mine.mp3").length());
		// The page is told through javascript: when a download completes.
		assertEquals("javascript:window.onDownloadCompleted()", shadowOf(Main.myWebView).getLastLoadedUrl());

		// Resets numbering so the next task reuses notification id 0.
		DownloadDialog.initTask();
		// A second download of the same link ends named song.mp3, not the requested "my song.mp3".
		assertEquals("song.mp3:下载完成", download(link, "my song.mp3", 0));
		assertTrue(saved("song.mp3").exists());
	}

	@Test
	public void nameLeavingImusicOrNoConnectionFails() throws Exception {
		DownloadDialog.initTask();
		// A save name of ".." fails under id 0. A refused connection on port 1 fails under id 1,
		// and no song.mp3 is saved.
		assertEquals("..:下载失败", download(link(Portal.URL + "song.mp3"), "..", 0));
		assertEquals("song.mp3:下载失败", download(link("http://127.0.0.1:1/song.mp3"), "song.mp3", 1));
		assertFalse(saved("song.mp3").exists());
	}

	private static HttpURLConnection headers(final String... keyValues) {
		// Fake connection in which header i is the pair at 2i and 2i+1 of keyValues; past the end
		// both key and value are null.
		return new HttpURLConnection(null) {
			public String getHeaderFieldKey(int i) {
				return 2 * i < keyValues.length ? keyValues[2 * i] : null;
			}

			public String getHeaderField(int i) {
				return 2 * i < keyValues.length ? keyValues[2 * i + 1] : null;
			}

			public void disconnect() {
			}

			public boolean usingProxy() {
				return false;
			}

			public void connect() {
			}
		};
	}

	@Test
	public void fileNameComesFromTheUrlThenTheHeaderThenIsMadeUp() {
		HttpURLConnection named = headers("Content-Type", "audio/mpeg", "Content-Disposition", "attachment; filename=tune.mp3");
		// A name in the URL path wins over Content-Disposition. A path ending in "/" falls back to
		// the header, and with neither a 36-character hex-and-dash name ending in .tmp is made up.
		assertEquals("song.mp3", HttpUtils.getFileName(named, "http://host/a/song.mp3"));
		assertEquals("tune.mp3", HttpUtils.getFileName(named, "http://host/get/"));
		String madeUp = HttpUtils.getFileName(headers("Content-Type", "audio/mpeg"), "http://host/get/");
		assertTrue(madeUp.matches("[0-9a-f-]{36}\\.tmp"));
	}
}
