/*
 * Robolectric tests that start the Main activity through AppRun.main() with a faked
 * ConnectivityManager and then drive its shadowed WebView, dialogs and menu. The network helpers
 * have to run before the activity starts, because the no-network dialog and the APN are checked
 * right after startup. Each test reads the view through the static Main.myWebView and reads
 * dialogs as the latest one shown. The tests cover startup without a network, APN naming, link
 * routing and the error page, the back key, the exit dialog and the options menu.
 */
package cn.obvanex.m.sinkiang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {
	/**
	 * A shared back-key press, passed to onKeyDown together with KEYCODE_BACK.
	 */
	private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	/**
	 * Replaces the active network on the shadowed ConnectivityManager, so a null argument
	 * simulates having no connection at all.
	 */
	private static void network(NetworkInfo info) {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	/**
	 * A connected mobile network whose extra info carries the APN name that the code under test
	 * reads, for example "cmwap" or "cmnet".
	 */
	private static NetworkInfo mobile(String apn) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(info).setExtraInfo(apn);
		return info;
	}

	/**
	 * Idling the main looper lets work posted by the click, such as starting an activity or
	 * finishing, run before the assertions.
	 */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void noNetworkDialogOpensTheSettingsOrCloses() {
		network(null);
		Main main = AppRun.main().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("没有可用的网络", ((ShadowAlertDialog) shadowOf(dialog)).getTitle());
		// The positive button should open the wireless settings screen and finish the activity.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("com.android.settings.WirelessSettings",
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());

		// A second start with no network still shows the dialog, and its neutral button only
		// finishes the activity.
		main = AppRun.main().get();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(main.isFinishing());
	}

	@Test
	public void apnTypeNamesTheProxy() {
		network(mobile("ctwap"));
		AppRun.main();
		// The APN seen at startup is stored in a static field.
		assertEquals("ctwap", ComWebActivity.APN);
		// Later network changes are read straight through ApnUtil without a restart: "cmwap" maps
		// to "wap" and "cmnet" maps to "net".
		network(mobile("cmwap"));
		assertEquals("wap", ApnUtil.getApnType(RuntimeEnvironment.getApplication()));
		network(mobile("cmnet"));
		assertEquals("net", ApnUtil.getApnType(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void linksAreRoutedByKindAndErrorsShowTheErrorPage() {
		Main main = AppRun.main().get();
		WebView web = Main.myWebView;
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A tel: link is handed to the system as an ACTION_VIEW intent instead of being loaded in
		// the WebView.
		client.shouldOverrideUrlLoading(web, "tel:10000");
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("tel:10000", view.getDataString());

		// An mp3 link opens DownloadDialog, which gets the link in its "url" extra.
		client.shouldOverrideUrlLoading(web, Portal.URL + "song.mp3");
		Intent download = shadowOf(main).getNextStartedActivity();
		assertEquals(DownloadDialog.class.getName(), download.getComponent().getClassName());
		assertEquals(Portal.URL + "song.mp3", download.getStringExtra("url"));

		client.shouldOverrideUrlLoading(web, Portal.URL + "music_list.html");
		assertEquals(Portal.URL + "music_list.html", shadowOf(web).getLastLoadedUrl());

		// An error loads the local err.html page and registers an errHelper object that holds the
		// code, the description and the failing URL; finishing that page removes the object again.
		client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", Portal.URL + "gone.html");
		assertEquals("file:///android_asset/err.html", shadowOf(web).getLastLoadedUrl());
		MyWebViewClient.ErrHelper helper = (MyWebViewClient.ErrHelper) shadowOf(web).getJavascriptInterface("errHelper");
		assertEquals(-2, helper.getErrCode());
		assertEquals("net::ERR_NAME_NOT_RESOLVED", helper.getDesc());
		assertEquals(Portal.URL + "gone.html", helper.getfUrl());
		client.onPageFinished(web, "file:///android_asset/err.html");
		assertNull(shadowOf(web).getJavascriptInterface("errHelper"));
	}

	@Test
	public void backGoesThroughTheHistoryThenAsksToExit() {
		Main main = AppRun.main().get();
		// With empty history the back key opens the exit dialog, and cancelling it dismisses the
		// dialog without finishing the activity.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		CustomDialog exit = (CustomDialog) ShadowDialog.getLatestDialog();
		exit.getChildView(R.id.exit_cancel).performClick();
		assertFalse(exit.isShowing());
		assertFalse(main.isFinishing());

		// Two history entries let the WebView go back, so the back key calls goBack once instead
		// of showing the dialog.
		shadowOf(Main.myWebView).pushEntryToHistory(main.getString(R.string.startup_url));
		shadowOf(Main.myWebView).pushEntryToHistory(Portal.URL + "music_list.html");
		main.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertEquals(1, shadowOf(Main.myWebView).getGoBackInvocations());

		// gotoExit shows the same dialog, and confirming it finishes the activity.
		main.gotoExit();
		((CustomDialog) ShadowDialog.getLatestDialog()).getChildView(R.id.exit_sure).performClick();
		assertTrue(main.isFinishing());
	}

	@Test
	public void menuDrivesTheWebView() {
		Main main = AppRun.main().get();
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertEquals(6, menu.size());
		shadowOf(Main.myWebView).pushEntryToHistory(main.getString(R.string.startup_url));
		shadowOf(Main.myWebView).pushEntryToHistory(Portal.URL + "music_list.html");
		// Loading another page first makes sure the home item visibly resets the last loaded URL
		// to the startup URL.
		Main.myWebView.loadUrl(Portal.URL + "music_list.html");
		shadowOf(main).clickMenuItem(R.id.home);
		assertEquals(main.getString(R.string.startup_url), shadowOf(Main.myWebView).getLastLoadedUrl());
		shadowOf(main).clickMenuItem(R.id.back);
		shadowOf(main).clickMenuItem(R.id.forward);
		shadowOf(main).clickMenuItem(R.id.refresh);
		// The back, forward and refresh items each reach the WebView exactly once.
		assertEquals(1, shadowOf(Main.myWebView).getGoBackInvocations());
		assertEquals(1, shadowOf(Main.myWebView).getGoForwardInvocations());
		assertEquals(1, shadowOf(Main.myWebView).getReloadInvocations());
		shadowOf(main).clickMenuItem(R.id.exit);
		assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialog);
	}
}
