/*
 * Checks three helpers against the host and Portal. Main.getIMSICode returns the subscriber id
 * once READ_PHONE_STATE is granted, HttpUtils.httpGetRequest returns the served ver.json body as
 * text, and HttpUtils.getHttpHeaders returns the served song's content type.
 */
package cn.obvanex.m.sinkiang;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
	@BeforeClass
	public static void portal() throws Exception {
		Portal.start();
	}

	@Test
	public void imsiVersionListAndContentTypeReachTheCaller() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460030912121001");
		assertEquals("460030912121001", Main.getIMSICode(app));

		assertEquals("[{\"verCode\":\"2\",\"verName\":\"1.1\",\"apkname\":\"update.apk\"}]",
				HttpUtils.httpGetRequest(app, Portal.URL + "ver.json"));
		// Opened by the test and closed by it after the header check.
		HttpURLConnection song = (HttpURLConnection) new URL(Portal.URL + "song.mp3").openConnection();
		assertEquals("audio/mpeg", HttpUtils.getHttpHeaders(song, Portal.URL + "song.mp3"));
		song.disconnect();
	}
}
