/*
 * Robolectric tests of online music driven by the page. Each case opens Main on music_list.html,
 * takes the "android" interface that ComWebActivity registered, calls it as a page would, then
 * runs MusicService with the intent that call started. They cover buffering and the notification,
 * pausing when another page loads, moving through the list on next, previous, completion and
 * error, and pausing for phone calls. DevicePlayer is installed for every test.
 */
package cn.obvanex.m.sinkiang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import java.time.Duration;
import java.util.EnumSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MusicTest.DevicePlayer.class)
public class MusicTest {
	/** The host's player, whose stop() throws outside the states that can stop, as a device's does. */
	@Implements(MediaPlayer.class)
	public static class DevicePlayer extends ShadowMediaPlayer {
		@Implementation
		protected void _stop() {
			// The allowed states are prepared, started, paused, stopped and playback completed.
			// Any other state, such as idle or error, throws before the shadow's own stop runs.
			if (!EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.STOPPED, State.PLAYBACK_COMPLETED).contains(getState())) {
				throw new IllegalStateException("stop() in " + getState());
			}
			super._stop();
		}
	}

	private static final String SONG = Portal.URL + "song.mp3";
	private ServiceController<MusicService> service;
	private ActivityController<Main> mainController;
	private Main main;
	private ComWebActivity.JsInterface page;

	@Before
	public void onTheMusicPage() {
		// the host's media player learns each song's length here: one minute, ready at once
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		mainController = AppRun.main();
		main = mainController.get();
		Main.myWebView.loadUrl(Portal.URL + "music_list.html");
		// The cast works because the object registered as "android" is the inner JsInterface.
		page = (ComWebActivity.JsInterface) shadowOf(Main.myWebView).getJavascriptInterface("android");
	}

	@After
	public void stopService() {
		// Destroyed only when a test started it; a test that destroys it itself sets the field to
		// null.
		if (service != null) {
			service.destroy();
		}
	}

	/** Runs the service with the intent that the page's last call started. */
	private void startedByThePage() {
		Intent intent = shadowOf(main).getNextStartedService();
		// The first call creates the service. Later calls reuse it with the new intent, so each
		// startCommand reaches the same instance and its list grows.
		service = service == null ? Robolectric.buildService(MusicService.class, intent).create() : service.withIntent(intent);
		service.startCommand(0, 1);
		// Idling the looper lets posted work, such as preparing and toasts, finish before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static DataSource playing() {
		return shadowOf(MusicService.getMediaPlayerInstance()).getDataSource();
	}

	private static String pageCall() {
		return shadowOf(Main.myWebView).getLastLoadedUrl();
	}

	@Test
	public void pagePlaysASongAndLeavingPausesIt() {
		page.playMusic(SONG);
		startedByThePage();
		// The song is appended to the static list and played, and the page is told that buffering
		// ended.
		assertEquals(SONG, MusicService.musicList.get(0));
		assertTrue(main.musicServiceCtrl.isPlaying(main));
		assertTrue(ShadowToast.showedToast("正在缓冲"));
		assertEquals("javascript:window.onBufferCompleted()", pageCall());
		NotificationManager notices = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// The playing notice is posted with id -1.
		assertEquals("正在播放音乐", shadowOf(shadowOf(notices).getNotification(-1)).getContentText());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// With a one-minute song and ten seconds played, 60000 - 10000 = 50000 ms remain.
		assertEquals(50000, page.getTimeRemaining());

		WebView web = Main.myWebView;
		// Another page finishing its load pauses the music and calls window.onStop on the page.
		shadowOf(web).getWebViewClient().onPageFinished(web, Portal.URL + "index.html");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.musicServiceCtrl.isPlaying(main));
		assertEquals("javascript:window.onStop()", pageCall());

		mainController.destroy();
		// Destroying Main stops the service by its MUSIC_SERVICE action.
		Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals("cn.obvanex.m.sinkiang.MUSIC_SERVICE", stop.getAction());
	}

	@Test
	public void emptyListNextAndPreviousWrapAndEndedOrFailedSongsMoveOn() {
		String other = Portal.URL + "other.mp3";
		page.playList();
		startedByThePage();
		// playList with an empty list only shows a toast.
		assertTrue(ShadowToast.showedToast("您的播放列表为空,请先添加歌曲"));
		page.playMusic(SONG);
		startedByThePage();
		page.playMusic(other);
		startedByThePage();
		// The list is [SONG, other] with other playing. Next wraps to SONG, and previous wraps
		// back to other.
		page.nextMusic();
		assertEquals(DataSource.toDataSource(SONG), playing());
		page.prevMusic();
		assertEquals(DataSource.toDataSource(other), playing());

		// Completion moves on and wraps to SONG; an error shows a toast and moves on to other.
		shadowOf(MusicService.getMediaPlayerInstance()).invokeCompletionListener();
		assertEquals(DataSource.toDataSource(SONG), playing());
		shadowOf(MusicService.getMediaPlayerInstance()).invokeErrorListener(1, 0);
		assertTrue(ShadowToast.showedToast("播放出现错误"));
		assertEquals(DataSource.toDataSource(other), playing());
		shadowOf(MusicService.getMediaPlayerInstance()).invokeErrorListener(1, 0);
		// After the service is destroyed, the static list is empty.
		service.destroy();
		service = null;
		assertTrue(MusicService.musicList.isEmpty());
	}

	@Test
	public void callPausesAndItsEndResumesUnlessPausedByHand() {
		page.playMusic(SONG);
		startedByThePage();
		TelephonyManager phone = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call pauses playback, and the return to idle resumes it.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(main.musicServiceCtrl.isPlaying(main));
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(main.musicServiceCtrl.isPlaying(main));

		// A pause from the page is remembered, so an off-hook call followed by idle leaves the
		// music paused.
		page.pauseMusic();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(main.musicServiceCtrl.isPlaying(main));
	}
}
