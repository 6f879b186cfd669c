/*
 * Shows a confirm dialog, then downloads one URL on a background thread into the imusic folder on
 * external storage, with a progress bar and a percent label. The worker thread reaches the UI only
 * through sendMsg, which posts integer codes to the handler: 0 sets the bar's maximum, 1 updates
 * progress, 2 marks completion, -1 a timeout and -2 any other I/O error. After completion an .apk
 * URL goes straight to the installer through updateApp, and any other file shows the Ok button.
 * The url and mimeType come from intent extras.
 */
package cn.obvanex.m.sinkiang;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;

public class Downloader extends Activity {
	private static final String TAG = "Downloader";
	
	private ProgressBar myProgressBar;
	private TextView title;  //显示进度
	private TextView description;  //显示文件名
	
	private String url;
	private String fileName;
	private String mimeType;
	
	 private Button btnUpdate,btnBack;
	 private Button btnOk;
	final Activity context=this;
	
	/**
	 * Static, so it outlives this activity and holds the connection of the latest download;
	 * onCreate reads it before this instance has started any download.
	 */
	private static HttpURLConnection urlConnection;//下载连接   
	
	/**
	 * Both sizes are written by the download thread and read by the handler on the UI thread;
	 * fileSize is -1 when the server sends no length.
	 */
	int fileSize;//--文件总大小 
	int downLoadFileSize;//--已经下载文件大小 
	/**
	 * Created in a field initializer, so it binds to the thread that builds the activity, the UI
	 * thread, which is what lets the worker update views through it.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				
			switch (msg.what) {
			// No break: case 0 falls through so the first message also applies the current
			// progress and percent.
			case 0: // 开始下载
				myProgressBar.setMax(fileSize);				
			case 1: // 下载中
				myProgressBar.setProgress(downLoadFileSize);
				// The 100L keeps the product in long so files above about 21 MB don't overflow
				// int; e.g. 512000 of 2048000 bytes gives 25. A missing length of -1 shows 0%.
				int percent=fileSize>0 ? (int)(downLoadFileSize*100L/fileSize) : 0;
				title.setText("下载进度:"+percent+"%");  
				break;
			case 2:
				Toast.makeText(Downloader.this, "文件下载完成!", Toast.LENGTH_LONG).show();
				// Decided by the URL ending, not the MIME type; updateApp relies on fileName,
				// which download has set by this point.
				if(url.endsWith(".apk")){ // 如果是下载apk则自动升级版本
					updateApp();	
					finish();
				}else if(mimeType.indexOf("audio")>-1){
					btnOk.setVisibility(View.VISIBLE);
				}else{
					btnOk.setVisibility(View.VISIBLE);
				}
				break;		
			case -1: // 请求超时
				String timeout=getResources().getString(R.string.timeout);
				Toast.makeText(Downloader.this, timeout,	Toast.LENGTH_LONG).show();				
				break;
			case -2: // 连接出错
				String err=getResources().getString(R.string.connection_err);
				Toast.makeText(Downloader.this, err, Toast.LENGTH_LONG).show();
				break;
			}
			
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Called from the download thread; the message is handled on the handler's thread, not on the
	 * caller's.
	 */
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}
	
	
 	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downlowd_bar);
        
        // Both extras are read once here; url must be present for download and for the apk check.
        url=getIntent().getStringExtra("url");
        mimeType=getIntent().getStringExtra("mimeType");
         myProgressBar=(ProgressBar)findViewById(R.id.progress_bar);  
         title= (TextView)findViewById(R.id.title);  
         btnUpdate=(Button) findViewById(R.id.update);
          btnUpdate.setOnClickListener(new View.OnClickListener(){
  			@Override
  			public void onClick(View v) {
  				updateApp();
  				finish();
  			}
  		  });
          btnBack=(Button) findViewById(R.id.cancel);
          btnBack.setOnClickListener(new View.OnClickListener(){
  			@Override
  			public void onClick(View v) {
  				finish();
  			}
  		  });
          
          btnOk=(Button) findViewById(R.id.ok);
          btnOk.setOnClickListener(new View.OnClickListener(){
  			@Override
  			public void onClick(View v) {
  				finish();
  			}
  		  });
         
         
         // The dialog doesn't block: onCreate goes on to show the file name while the user
         // decides, and only YES starts the download thread.
         new AlertDialog.Builder(this).setTitle("文件下载").setMessage(getResources().getString(R.string.dl_msg))
        		 .setNegativeButton("NO", new DialogInterface.OnClickListener() {
					   @Override
					   public void onClick(DialogInterface dialog, int which) {
						   finish();
					   }
					  }).setPositiveButton("YES", new DialogInterface.OnClickListener() {
						   @Override
						   public void onClick(DialogInterface dialog, int which) {
							   new Thread(){
									@Override
									public void run() {
										download(url);
									}
								}.start();
						   }
						  }).show();
         
         description= (TextView)findViewById(R.id.description); 
         // If urlConnection is still null, the header scan is skipped and the shown name comes
         // from the URL tail or a random .tmp name; download recomputes it from its live
         // connection.
         fileName=HttpUtils.getFileName(urlConnection, url);
          description.setText(fileName); 
         
          
        
    }

 	/**
 	 * 1.获得地址， 2 获得文件名，计算出长度
 	 * @param url
 	 */
 	public void download(String url){	
 		try {
 			//打开资源 注意：这里判断APM网络，设置代理
 			URL urlObj=new URL(url);
 			// The APN value set by Main picks the proxy: ctwap and wap use different proxy hosts
 			// on the same port, and any other value connects directly.
 			if (ComWebActivity.APN != null && ComWebActivity.APN.equals("ctwap")) {
 				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(Main.PROXY_HOST, Main.PROXY_HOST_PORT));
 				urlConnection = (HttpURLConnection)urlObj.openConnection(proxy);
 			} else if (ComWebActivity.APN != null && ComWebActivity.APN.equals("wap")) {
 				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(Main.PROXY_HOST_ELSE, Main.PROXY_HOST_PORT));
 				urlConnection = (HttpURLConnection)urlObj.openConnection(proxy);
 			} else {
 				urlConnection = (HttpURLConnection)urlObj.openConnection();
 			}			

			urlConnection.setConnectTimeout(30*1000);// 连接超时30s
			urlConnection.setReadTimeout(30*1000);// 读取超时30s
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.setUseCaches(false);
		    urlConnection.setRequestProperty("Accept-Language", "zh-CN");
		    urlConnection.setRequestProperty("Charset", "UTF-8");
		    urlConnection.setRequestProperty("Connection", "Keep-Alive");
			// Connecting before the name is resolved lets getFileName read the response headers,
			// including Content-Disposition.
			urlConnection.connect();// 连接
			File SDCardRoot=Environment.getExternalStorageDirectory();  
			File storeDir = new File(SDCardRoot.getPath()+"/imusic");//文件夹
			// If the folder still can't be created, the FileOutputStream below throws and the
			// catch reports -2.
			if(!storeDir.exists()){
				//判断目标目录是否存在，不存在就创建
				storeDir.mkdirs();
			}
			fileName = HttpUtils.getFileName(urlConnection, url);
			File file = new File(storeDir,fileName);//存放文件
			Log.i(TAG, "file:"+file.getPath());
			//文件写入  
			FileOutputStream outStream = new FileOutputStream(file.getPath());
			InputStream inStream = urlConnection.getInputStream();   
			fileSize = urlConnection.getContentLength();             
			downLoadFileSize = 0;                                    
			int contentLength = 0;      
			byte[] buffer = new byte[1024];                  
			// 开始下载  
			sendMsg(0); 
			// read returns -1 at end of stream, which ends the loop; each chunk of up to 1024
			// bytes posts one progress message.
			while ((contentLength = inStream.read(buffer)) > 0) { 
				outStream.write(buffer, 0, contentLength);  
				downLoadFileSize += contentLength;         
				sendMsg(1);                                  
			}  
			sendMsg(2);  

			outStream.close();
			urlConnection.disconnect();
		} catch (SocketTimeoutException e) {
			sendMsg(-1);    // 网络连接超时
			// finish runs right after posting, so the error toast appears as the activity closes.
			finish();
		} catch (IOException e) {
			sendMsg(-2);    // 网络连接异常
			e.printStackTrace();
			finish();
		}
	}
 	
 	/**
 	 * Opens the installer through ACTION_VIEW with the package MIME type; the path must match the
 	 * imusic folder that download writes to, and fileName must already hold the saved name.
 	 */
 	public void updateApp() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/imusic/", fileName)),  "application/vnd.android.package-archive");
		startActivity(intent);
	}
 
}
