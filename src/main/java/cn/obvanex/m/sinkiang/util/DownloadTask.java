/*
 * Downloads one URL in the background into an imusic folder on external storage and reports
 * progress, timeout, failure or completion in a status-bar notification keyed by the task's index.
 * doInBackground opens the connection, through an HTTP proxy when ComWebActivity.APN asks for one,
 * picks the file name, then copies the stream in 1024-byte chunks while updating downloadSize and
 * downloadStatus. updateNotification reads those same fields to build its text and calls
 * Main.onDownloadCompleted once the status is FINISHIED. The NotificationManager is static, so
 * every instance shares it; each constructor reassigns it and cancelAllNotification sets it to
 * null.
 */
package cn.obvanex.m.sinkiang.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;

import cn.obvanex.m.sinkiang.ComWebActivity;
import cn.obvanex.m.sinkiang.HttpUtils;
import cn.obvanex.m.sinkiang.Main;
import cn.obvanex.m.sinkiang.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;

public class DownloadTask extends AsyncTask<Integer, Void, Void>
{

	private int fileSize = 0;
	private int downloadSize = 0;
	
	private String fileName;
	private String url;
	private int index;

	/**
	 * Status codes held in downloadStatus; updateNotification picks its message text by comparing
	 * against them.
	 */
	public static int NOTSTARTED = 0;
	public static int DOWNLOADING = 1;
	public static int FINISHIED = 2;
	public static int TIME_OUT = 3;
	public static int FAILED = 4;
	private int downloadStatus = NOTSTARTED;
	
	private Activity context;
	private Notification notification;
	/**
	 * Shared by every task, so the value comes from whichever constructor ran last.
	 */
	static NotificationManager notificationManager;
	
	public DownloadTask(Activity context,String url, String fileName, int index)
	{
		this.index = index;
		this.context = context;
		this.url = url;
		this.fileName = fileName;

		notificationManager = (NotificationManager)context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getUrl() {
		return url;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}
	public int getFileSize() {
		return fileSize;
	}
	public void setDownloadSize(int downloadSize) {
		this.downloadSize = downloadSize;
	}
	public int getDownloadSize() {
		return downloadSize;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public int getIndex() {
		return index;
	}
	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}
	public int getDownloadStatus() {
		return downloadStatus;
	}
	
	/**
	 * The Integer params are never read; url, fileName and index come from the constructor or the
	 * setters.
	 */
	@Override
	protected Void doInBackground(Integer... params)
	{
		try
		{
			URL urlObj = new URL(url);		
		
			HttpURLConnection urlConnection = null;
		 
		    // The APN value "ctwap" routes through PROXY_HOST and "wap" through PROXY_HOST_ELSE,
		    // both on PROXY_HOST_PORT; null or any other value connects directly.
		    if (ComWebActivity.APN!=null&&ComWebActivity.APN.equals("ctwap")){
			    Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(Main.PROXY_HOST, Main.PROXY_HOST_PORT));
			    urlConnection = (HttpURLConnection) urlObj.openConnection(proxy);
		    }else if(ComWebActivity.APN!=null&&ComWebActivity.APN.equals("wap")){
			    Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(Main.PROXY_HOST_ELSE, Main.PROXY_HOST_PORT));
			    urlConnection = (HttpURLConnection) urlObj.openConnection(proxy);
		    }else{
			    urlConnection = (HttpURLConnection) urlObj.openConnection();			
		    }		
			urlConnection.setConnectTimeout(30000);
			urlConnection.setReadTimeout(30000);//加入超时处理 
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.setUseCaches(false);  
			urlConnection.setRequestProperty("Accept-Language", "zh-CN");
			
			urlConnection.setRequestProperty("Charset", "UTF-8");
			urlConnection.setRequestProperty("Connection", "Keep-Alive"); 		
			urlConnection.connect();   

			File SDCardRoot = Environment.getExternalStorageDirectory();
			File waveDir = new File(SDCardRoot.getPath() + "/imusic");
			if(!waveDir.exists())
				waveDir.mkdirs();
				
			// A null or empty name, or one containing a space, slash, backslash, angle bracket,
			// asterisk or question mark, is replaced by the name HttpUtils.getFileName derives
			// from this connection and url.
			if (!checkFilenameOk())
				fileName = HttpUtils.getFileName(urlConnection, url);
			File file = new File(waveDir, fileName);
			// A name such as "../x" resolves outside waveDir, so it raises an IOException and the
			// task ends as FAILED.
			if (!isInsideDir(waveDir, file))
				throw new IOException("Invalid file name: " + fileName);

			FileOutputStream fileOutput = new FileOutputStream(file.getPath());
			InputStream inputStream = urlConnection.getInputStream();
			fileSize = urlConnection.getContentLength();
			int temp = 0;
			int buffSize = 1024;
			byte buff[] = new byte[buffSize];
			// The status is still NOTSTARTED here unless a setter changed it, so the first
			// notification shows 0%.
			updateNotification();
			// bytes received since the last notification update
			int addUpSize = 0;
			while ((temp = inputStream.read(buff)) > 0)
			{				
				// Cancellation is checked after each read; the notification is removed but the
				// partly written file stays on disk.
				if(isCancelled())
				{					
					cancelNotification();
					fileOutput.close();		
					urlConnection.disconnect();
					return null;
				}
				downloadStatus = DOWNLOADING;				
				fileOutput.write(buff, 0, temp);				
				addUpSize += temp;
				downloadSize += temp;
				// For a 100000-byte file, 6144 accumulated bytes give 614400 / 100000 = 6, which
				// is over 5, so the notification refreshes; 5120 bytes give exactly 5 and wait for
				// the next chunk.
				if(addUpSize * 100 / fileSize > 5)
				{
					updateNotification();
					addUpSize = 0;
				}
			}
			// FINISHIED is set before the last update so that it shows completion and triggers
			// Main.onDownloadCompleted.
			downloadStatus = FINISHIED;	
			updateNotification();
			fileOutput.close();
			urlConnection.disconnect();
		}catch(SocketTimeoutException   e)
		{
			// This catch sits before the IOException one because SocketTimeoutException is its
			// subclass; a 30-second read stall lands here.
			downloadStatus = TIME_OUT;
			updateNotification();
		}
		catch (IOException e)
		{
			downloadStatus = FAILED;
			updateNotification();
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds a fresh Notification on every call and posts it under index, replacing the previous
	 * one for this task; from doInBackground this runs on the worker thread.
	 */
	public void updateNotification()
	{
		int icon = R.drawable.download_icon;
		CharSequence tickerText = "";
		notification = new Notification(icon, tickerText, 0L);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		CharSequence contentTitle = context.getApplicationContext().getResources().getString(R.string.app_name);
		CharSequence contentText = "";
		// The progress percentage multiplies by 100L so it is computed in long: 30000 of 120000
		// bytes gives 3000000 / 120000 = 25%.
		if(downloadStatus == TIME_OUT)
			contentText = fileName + ":下载超时";
		else if(downloadStatus == FAILED)
			contentText = fileName + ":下载失败";
		else if(downloadStatus == NOTSTARTED)
			contentText = fileName + ":下载进度:0%";
		else if(downloadStatus == DOWNLOADING)
			contentText = fileName + ":下载进度:" + downloadSize * 100L / fileSize + "%";
		else if(downloadStatus == FINISHIED)
		{
			contentText = fileName + ":下载完成";
			Main.onDownloadCompleted();
		}
		
		Intent notificationIntent = new Intent();
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		// Posting with the same id each time keeps one notification per task index.
		notificationManager.notify(index, notification);
	}

	public void cancelNotification()
	{
		if(notificationManager != null)
			notificationManager.cancel(index);
	}
	public static void cancelAllNotification()
	{
		if(notificationManager != null)
		{
			// cancelAll removes every notification this app has posted; nulling the manager turns
			// later cancelNotification calls into no-ops until a new task is constructed.
			notificationManager.cancelAll();
			notificationManager = null;
		}
	}
	private static boolean isInsideDir(File dir, File file) throws IOException
	{
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		// Canonical paths resolve ".." and links; adding the separator stops a sibling such as
		// /sdcard/imusic2/a from matching the base /sdcard/imusic.
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	private boolean checkFilenameOk()
	{
		return fileName != null && !fileName.equals("") && !fileName.contains(" ") && !fileName.contains("\\")
				&& !fileName.contains("/") && !fileName.contains("<") && !fileName.contains(">")
				&& !fileName.contains("*") && !fileName.contains("?");
	}
}
