/*
 * Routes WebView navigation and handles page errors. Links with rtsp, tel or sms schemes go to an
 * external app through ACTION_VIEW, links ending in ".mp3" open DownloadDialog with the URL, and
 * all other links load in the same view. GlobalConst.shareCanClick is false while a page loads and
 * true once it finishes. On a load error, an ErrHelper carrying the error details is exposed to
 * JavaScript as "errHelper" and the bundled error page is shown. That interface is removed after
 * the error page finishes loading.
 */
package cn.obvanex.m.sinkiang;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MyWebViewClient extends WebViewClient {
	private static final String TAG = "MyWebViewClient";
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if(url.startsWith("rtsp://")||url.startsWith("tel:")||url.startsWith("sms:"))
		{
			Intent vIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			view.getContext().startActivity(vIntent);
		}else if(url.endsWith(".mp3")){
			Intent intent = new Intent();
			intent.setClass(view.getContext(),DownloadDialog.class);
			intent.putExtra("url", url);
			view.getContext().startActivity(intent);
		}else{
			view.loadUrl(url);
		}
		// Returning true tells the WebView that every URL has been handled here, including the
		// ones loaded again with loadUrl.
		return true;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		GlobalConst.shareCanClick = true;
		super.onPageFinished(view, url);
		// 出错页已读过errHelper，之后载入的网页不再能调用它
		if (url.equals("file:///android_asset/err.html") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			view.removeJavascriptInterface("errHelper");
		}
		// Leaving a page whose URL lacks "music_list" pauses any music that is playing.
		if(!url.contains("music_list")){
			ComWebActivity webActivity = new ComWebActivity();
			if(webActivity.musicServiceCtrl.isPlaying(view.getContext())){
				webActivity.musicServiceCtrl.pauseMusic();
			}
		}
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		GlobalConst.shareCanClick = false;
		Log.i(TAG, "url:"+url);
		String url_SingleMusic = "http://wap.118100.cn/i/e/";
		String aiTianYi = "http://wapdm.189.cn";
		
		// Gives pages from these two sites a white background before they render.
		if(url.indexOf(url_SingleMusic)>-1 || url.indexOf(aiTianYi)>-1){
			view.setBackgroundColor(Color.WHITE);
		}
		super.onPageStarted(view, url, favicon);

	}
	
	/**
	 * Holds the error code, description and failing URL that the error page reads through the
	 * JavaScript interface.
	 */
	final class ErrHelper
	{
		private int errCode;
		private String desc;
		private String fUrl;
		public int getErrCode() {
			return errCode;
		}
		public void setErrCode(int errCode) {
			this.errCode = errCode;
		}
		public String getDesc() {
			return desc;
		}
		public void setDesc(String desc) {
			this.desc = desc;
		}
		public String getfUrl(){
			return fUrl;
		}
		public void setfUrl(String url){
			fUrl = url;
		}
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {
		ErrHelper helper = new ErrHelper();
		helper.setErrCode(errorCode);
		helper.setDesc(description);
		helper.setfUrl(failingUrl);
		// The interface must be registered before the error page loads, so the page can call it.
		view.addJavascriptInterface(helper, "errHelper");
		view.loadUrl("file:///android_asset/err.html");
	}
}
