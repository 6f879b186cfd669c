/*
 * Base for screens built around a WebView. A subclass passes its WebView and start address to
 * configWebview, which must run before loadUrl, the back actions or the menu, since they all use
 * the stored view. Pages call the inner JsInterface as window.android to start, pause and step
 * through music held by MusicService, and to open SMS sharing. The static APN and HOME_URL are
 * shared by every instance, and the menu's home item loads HOME_URL.
 */
package cn.obvanex.m.sinkiang;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

/**
 * 带网页的界面的基类：配置WebView、页面的js接口、返回与退出、底部菜单
 */
public class ComWebActivity extends Activity {
	public static String APN;
	public static String HOME_URL;
	public MusicServiceCtrl musicServiceCtrl = new MusicServiceCtrl();
	private WebView webView;
	private String url;

	public void configWebview(WebView webView, String url) {
		this.webView = webView;
		this.url = url;
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new MyWebViewClient());
		webView.addJavascriptInterface(new JsInterface(), "android");
	}

	public void loadUrl() {
		webView.loadUrl(url);
	}

	public boolean canGoBack() {
		return webView.canGoBack();
	}

	public void gotoBack() {
		webView.goBack();
	}

	public void gotoExit() {
		// The dialog's layout must contain exit_sure and exit_cancel. Confirming closes the dialog
		// before this activity finishes.
		final CustomDialog exitDialog = new CustomDialog(this, R.layout.exit_dialog);
		exitDialog.getChildView(R.id.exit_sure).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				exitDialog.dismiss();
				finish();
			}
		});
		exitDialog.getChildView(R.id.exit_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				exitDialog.dismiss();
			}
		});
		exitDialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.btm_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.home:
			webView.loadUrl(HOME_URL);
			break;
		case R.id.back:
			gotoBack();
			break;
		case R.id.forward:
			webView.goForward();
			break;
		case R.id.refresh:
			webView.reload();
			break;
		case R.id.stop:
			webView.stopLoading();
			break;
		case R.id.exit:
			gotoExit();
			break;
		}
		// Every item, known or not, is reported as handled.
		return true;
	}

	/**
	 * 页面通过 window.android 调用的接口：在线音乐播放与短信分享
	 */
	class JsInterface {
		public void playMusic(String musicUrl) {
			// Carries the song address as the "musicUrl" extra; playList sends the same service
			// intent without it.
			startService(new Intent(ComWebActivity.this, MusicService.class).putExtra("musicUrl", musicUrl));
		}

		public void playList() {
			startService(new Intent(ComWebActivity.this, MusicService.class));
		}

		public void pauseMusic() {
			// JavaScript interface methods run on a WebView background thread, so player control
			// is posted to the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					musicServiceCtrl.pauseMusic();
				}
			});
		}

		public void nextMusic() {
			runOnUiThread(new Runnable() {
				public void run() {
					// Stepping is skipped while the shared list is empty.
					if (MusicService.musicList.size() > 0) {
						MusicService.getServiceInstance().nextMusic();
					}
				}
			});
		}

		public void prevMusic() {
			runOnUiThread(new Runnable() {
				public void run() {
					if (MusicService.musicList.size() > 0) {
						MusicService.getServiceInstance().prevMusic();
					}
				}
			});
		}

		/**
		 * Answers synchronously on the calling thread, reading straight from the running service
		 * instance.
		 */
		public int getTimeRemaining() {
			return MusicService.getServiceInstance().getTimeRemaining();
		}

		public void share() {
			// The share screen opens only while GlobalConst.shareCanClick is set; ShareTest shows
			// the flag set again once a page finishes loading.
			if (GlobalConst.shareCanClick) {
				startActivity(new Intent(ComWebActivity.this, ShareBySMS.class));
			}
		}
	}
}
