/*
 * Main screen hosting the app's WebView. On create it may request a launcher shortcut, checks the
 * network and records the APN type that Downloader uses to choose a proxy, and once per process
 * compares the server's version code with the installed one, offering an update that hands the apk
 * URL to SinkiangDownloader. It then loads the start page and forwards music-service broadcasts to
 * JavaScript callbacks in the page. The static WebView also lets onDownloadCompleted call into the
 * page from other code. The back key walks page history until the home URL, then exits.
 */
package cn.obvanex.m.sinkiang;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.obvanex.m.sinkiang.util.Config;

import org.json.JSONArray;
import org.json.JSONObject;

public class Main extends ComWebActivity{
	private static final String ACTION_ADD_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
	private static final String EXTRA_SHORTCUT_DUPLICATE = "duplicate";

    private static final String TAG = "Main";
    
    // 代理地址   
 	public static final String PROXY_HOST_ELSE = "10.0.0.172";  // wap
 	public static final String PROXY_HOST = "10.0.0.200";  // ctwap
 	public static final int PROXY_HOST_PORT = 80;
    
    /**
     * Filled by getServerVerCode; set to -1 after a malformed version entry.
     */
    private int newVerCode = 0;
	private String newVerName = "";
	static Activity context;
    public static WebView myWebView;
    /**
     * While empty, the update download URL is built from the update server address plus apkName.
     */
    private String apkUrl = "";
	private String apkName;  //下载的apk文件名称
    /**
     * Static so the version check runs once per process even when Main is recreated; onDestroy
     * clears it.
     */
    private static boolean hasVersionChecked = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        context=Main.this;
        
        myWebView = (WebView) findViewById(R.id.web_view);
        myWebView.setBackgroundColor(Color.TRANSPARENT);
        
        DownloadDialog.initTask();
        createShortCut();
        
    	// CheckNetwork returns at once even when it shows its dialog, so APN is refreshed only
    	// while a connection exists.
    	if(CheckNetwork()){
    		APN=ApnUtil.getApnType(context);
    	}
        
        if(!hasVersionChecked) {
        	hasVersionChecked = true;
	    	// The version fetch runs synchronously here; any failure returns false and skips the
	    	// prompt. E.g. server code 12 against installed 11 shows the update dialog.
	    	if (getServerVerCode()) {  //catch Exception
				int vercode=Config.getVerCode(Main.this);
				if (newVerCode > vercode) {
					doNewVersionUpdate();
				}
			}
        }
        
        // Must be set before loadUrl; onKeyDown later compares the current page with it to choose
        // between going back and exiting.
        HOME_URL = getResources().getString(R.string.startup_url);
        Log.i("TAG", HOME_URL);
        
        configWebview(myWebView,HOME_URL);
	 	loadUrl();
	 	// Registered here and unregistered in onDestroy, so music broadcasts reach the page only
	 	// while Main exists.
	 	receiver = new MusicStateReceiver();
	 	IntentFilter filter = new IntentFilter(MusicService.ACTION_MUSIC_STATE_CHANGED);
	 	registerReceiver(receiver, filter);
	 	
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	unregisterReceiver(receiver);
    	// Stops the music service by its action, restricted to this package.
    	Intent intent = new Intent("cn.obvanex.m.sinkiang.MUSIC_SERVICE");
    	intent.setPackage(getPackageName());
    	stopService(intent);
    	hasVersionChecked = false;
    }
    
    
    private void doNewVersionUpdate() {
	    // Reuses the exit dialog layout, swapping in update images for the message and both
	    // buttons.
	    final CustomDialog UpdateDialog = new CustomDialog(this, R.layout.exit_dialog);
		ImageView UpdateMegView = (ImageView) UpdateDialog.getChildView(R.id.exit_message);
		TextView UpdateView = (TextView) UpdateDialog.getChildView(R.id.exit_sure);

		TextView CancelView = (TextView) UpdateDialog.getChildView(R.id.exit_cancel);

		UpdateMegView.setImageDrawable(getResources().getDrawable(R.drawable.update_content));
		
		UpdateView.setBackgroundResource(R.drawable.update_now);
		CancelView.setBackgroundResource(R.drawable.update_cancel);
		
		UpdateView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent downIntent=new Intent(context,SinkiangDownloader.class);
				if(!"".equals(apkUrl)){
					downIntent.putExtra("url", apkUrl);
				}else{
					 downIntent.putExtra("url",Config.getUpdate_server(context)+apkName);
				}
				// 设置文件类型   
				String type = "application/vnd.android.package-archive";   
				downIntent.putExtra("mimeType", type);
				 try {
				       startActivity(downIntent);
				       // Main finishes only if the downloader starts; if it can't be found, the
				       // failure is logged and the dialog still closes.
				       finish();
				      } catch (ActivityNotFoundException e) {
				       Log.w("Main", "Couldn't find activity to view mimetype: ");
				      } 
				
				UpdateDialog.dismiss();
			}
		});
		CancelView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				UpdateDialog.dismiss();
			}
		});

		// The dialog width is 6/7 of the screen, e.g. 1080 px gives 925 after integer division.
		UpdateDialog.setSize(this.getWindow().getWindowManager().getDefaultDisplay().getWidth() * 6 / 7, ViewGroup.LayoutParams.WRAP_CONTENT);
		UpdateDialog.show();
	}
    
    // 判断是否创建桌面快捷方式   
    private boolean isInstallShortcut() {
		boolean isInstallShortcut = false;
		System.out.println(getSystemVersion());
		// Only below Froyo (API 8) is the launcher's favorites table queried by app title; on
		// newer systems the shortcut counts as present, so createShortCut never broadcasts there.
		if (getSystemVersion() < Build.VERSION_CODES.FROYO) {
			final String AUTHORITY = "com.android.launcher.settings";
			final String URI_FAVORITES = "content://" + AUTHORITY + "/"
					+ "favorites?notify=true";
			final String SELECTION = "title=?";
			final ContentResolver resolver = context
					.getContentResolver();
			String qName = context.getString(R.string.app_name);
			final Cursor c = resolver.query(
					Uri.parse(URI_FAVORITES), null, SELECTION,
					new String[] { qName }, null);
			// Any row with this title counts as installed; the cursor is closed in either case.
			if (c != null && c.moveToFirst()) {
				isInstallShortcut = true;
			}
			if (c != null) {
				c.close();
			}
		} else {
			isInstallShortcut = true;
		}

		return isInstallShortcut;
	}

    private int getSystemVersion() { 
    	return Build.VERSION.SDK_INT; 
    	} 
    
    public void createShortCut() {
		String qName = getString(R.string.app_name);
		SharedPreferences settings =getSharedPreferences(qName, Context.MODE_PRIVATE); 
		Boolean exitsShortcut=isInstallShortcut();  // 判断是否存在桌面快捷方式
		
		if(!exitsShortcut){
			Intent thisIntent = new Intent(Intent.ACTION_MAIN);
			// 起动第一个Activity   
			thisIntent.setClass(this, SplashScreen.class);
	
			Intent shortcut = new Intent(ACTION_ADD_SHORTCUT);
			// 不允许重复创建   
			shortcut.putExtra(EXTRA_SHORTCUT_DUPLICATE, false);
			Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
	
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
	
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, qName);
	
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, thisIntent);
	
			sendBroadcast(shortcut);
	
			// Records that the shortcut was requested, in preferences named after the app and
			// under the app name as key.
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(qName, true);
			editor.commit();
		}
	}
    
    /**
     * When offline, shows a dialog and returns false without waiting; either button then finishes
     * Main, and OK first opens the wireless settings screen.
     */
    public boolean CheckNetwork() { 
    	boolean flag=ApnUtil.isConnect(context);
    	if(!flag){
    		AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle("没有可用的网络").setMessage("请开启CDMA或者WIFI网络连接,然后重启应用。");
			b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent mIntent = new Intent("/"); 
					ComponentName comp = new ComponentName("com.android.settings"
							,"com.android.settings.WirelessSettings");
					mIntent.setComponent(comp);
					mIntent.setAction(Intent.ACTION_VIEW);
					Main.context.startActivity(mIntent);
					Main.this.finish();
				}
			}).setNeutralButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
					Main.this.finish();
				}
			}).create();
			
			b.show();
    	}

    	return flag;  	
    }
      
    

	 //从服务器获取json解析并获取版本号
	private boolean getServerVerCode() {
		try {	
			
			boolean newVer=false;
			// Expects a JSON array whose first object has verCode as a digit string, verName and
			// apkname; e.g. [{"verCode":"12","verName":"1.2","apkname":"x.apk"}] sets newVerCode
			// to 12 and returns true.
			String verjson = HttpUtils.httpGetRequest(context, Config.getUpdate_server(context)+ Config.getUpdate_verjson(context));
			JSONArray array = new JSONArray(verjson);
			// An empty array leaves the fields unchanged and returns false.
			if (array.length() > 0) {
				JSONObject obj = array.getJSONObject(0);
				try {
					newVerCode = Integer.parseInt(obj.getString("verCode"));				
					newVerName = obj.getString("verName");
					apkName=obj.getString("apkname");
					newVer=true;
				} catch (Exception e) {
					newVerCode = -1;
					newVerName = "";
					return newVer;
				}
			}
			return newVer;
			
		} catch (Exception e) {
			return false;
		}		
	}
	
	// 如果按了返回键，则返回前一页
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.i("TAG","网页的url："+myWebView.getUrl());
			// Goes back in page history unless the home page is showing, where back exits instead;
			// the key is consumed in both cases.
			if (canGoBack()&&!HOME_URL.equals(myWebView.getUrl())) {
				gotoBack();
			} else {
				gotoExit();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}
	
	/**  
    * 获取imsi码  
    * @param context  
    * @return  
    */  
   public static String getIMSICode(Context context){   
       // Reads the subscriber ID through the telephony service obtained from the given Context.
       TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE );   
       String imsi = tm.getSubscriberId();
       return imsi;   
   }
   
   /**
    * 下载成功后回调js
    */
   public static void onDownloadCompleted(){
	   // Static so other code can notify the page; does nothing until Main has set the WebView.
	   if(myWebView!=null){
		   myWebView.loadUrl("javascript:window.onDownloadCompleted()");
		   Log.i("TAG","调用js:"+myWebView.getUrl());
	   }
   }
   
   MusicStateReceiver receiver;
	class MusicStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Each known flag calls one JavaScript function in the page; only the start flag also
			// shows a toast, and unknown flags do nothing.
			if (action.equals(MusicService.ACTION_MUSIC_STATE_CHANGED)) {
				String actionFlag = intent.getExtras().getString(MusicService.ACTION_FLAG);
				if(actionFlag.equals("2")) { //stop
					myWebView.loadUrl("javascript:window.onStop()");
				} else if(actionFlag.equals("1")) {  //complete
					myWebView.loadUrl("javascript:window.onBufferCompleted()");
				} else if(actionFlag.equals("0")){  //start
					myWebView.loadUrl("javascript:window.onBufferStart()");
					Toast.makeText(context, "正在缓冲", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
