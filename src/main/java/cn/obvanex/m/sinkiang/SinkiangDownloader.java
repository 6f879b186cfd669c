/*
 * Downloads a file from the url given in the starting intent into an imusic folder on external
 * storage, showing progress in a bar and the title. onCreate asks for confirmation in a dialog;
 * YES starts download on a new thread, which opens the connection (through an HTTP proxy for the
 * wap APNs), streams the body to disk and reports each stage to handler as a numeric message.
 * handler does the UI work: error toasts, progress, and on completion either launching the
 * installer through updateApp for .apk urls or revealing the OK button. fileSize and
 * downLoadFileSize are written by the download thread and read by handler.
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

public class SinkiangDownloader extends Activity {

  /**
   * Bytes expected, taken from Content-Length (-1 when the server sends none), and bytes written
   * so far.
   */
  int fileSize;
  int downLoadFileSize;
  final Activity context = this;
  private TextView title;
  private TextView description;
  private ProgressBar myProgressBar;
  private String url;
  private String mimeType;
  private Button btnUpdate;
  private Button btnBack;
  private Button btnOk;
  private String fileName;

  /**
   * Static, so it is shared across instances of this activity; onCreate passes it to
   * HttpUtils.getFileName before download has opened a connection in this instance, so at that
   * point it holds null or an earlier instance's connection.
   */
  private static HttpURLConnection urlConnection;
  private static final String TAG = "Downloader";

  /**
   * Posts to handler so UI updates run on the main thread, where this activity builds handler,
   * rather than on the download thread.
   */
  private void sendMsg(int flag) {
    Message msg = new Message();
    msg.what = flag;
    handler.sendMessage(msg);
  }

  private Handler handler = new Handler() {
    public void handleMessage(Message msg) {
      if (!Thread.currentThread().isInterrupted()) {
        // Codes: -2 I/O error, -1 timeout, 0 download started, 1 progress, 2 finished.
        switch (msg.what) {
          case -2: {
            String err = getResources().getString(R.string.connection_err);
            Toast.makeText(SinkiangDownloader.this, err, Toast.LENGTH_LONG).show();
            break;
          }
          case -1:
            String timeout = getResources().getString(R.string.timeout);
            Toast.makeText(SinkiangDownloader.this, timeout, Toast.LENGTH_LONG).show();
            break;
          // No break: after setting the maximum, case 0 falls into case 1 so the bar and
          // percentage also start at 0%.
          case 0:
            myProgressBar.setMax( fileSize );
          case 1:
            myProgressBar.setProgress( downLoadFileSize );
            // Percentage uses long so the product cannot overflow int once more than about 21 MB
            // have arrived; for example 512000 of 2048000 bytes gives 51200000 / 2048000 = 25. An
            // unknown size (-1) shows 0%.
            int result = fileSize > 0 ? (int) (downLoadFileSize * 100L / fileSize) : 0;
            title.setText("下载进度:" + result + "%");
            break;
          case 2:
            Toast.makeText(SinkiangDownloader.this, "文件下载完成!", Toast.LENGTH_LONG).show();
            // .apk downloads go straight to the installer and close this screen; other files only
            // reveal OK, which closes it.
            if (url.endsWith(".apk")) {
              updateApp();
              finish();
            } else {
              if (mimeType.indexOf("audio") > -1) {
                btnOk.setVisibility(View.VISIBLE);
              } else {
                btnOk.setVisibility(View.VISIBLE);
              }
            }
        }
      }

      super.handleMessage(msg);
    }

  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.downlowd_bar);

    Intent intent = getIntent();
    this.url = intent.getStringExtra("url");
    this.mimeType = intent.getStringExtra("mimeType");

    myProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
    title = (TextView) findViewById(R.id.title);

    btnUpdate = (Button) findViewById(R.id.update);
    btnUpdate.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        updateApp();
        finish();
      }
    });
    btnBack = (Button) findViewById(R.id.cancel);
    btnBack.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });

    btnOk = (Button) findViewById(R.id.ok);
    btnOk.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    new AlertDialog.Builder(this)
      .setTitle("文件下载")
      .setMessage(getResources().getString(R.string.dl_msg))
      .setNegativeButton("NO", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          finish();
        }
      })
      .setPositiveButton("YES", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // The download runs off the main thread, since Android blocks network access on the main
          // thread.
          new Thread() {
            public void run() {
              download(url);
            }
          }.start();
        }
      })
      .show();

    description = (TextView) findViewById(R.id.description);
    fileName = HttpUtils.getFileName( urlConnection,  this.url );
    description.setText(fileName);
  }

  public void download(String url) {
    try {
      URL urlObj = new URL(url);

      // ctwap and wap APNs go through an HTTP proxy on the same port with different hosts; any
      // other APN, or none, connects directly.
      if (ComWebActivity.APN != null && ComWebActivity.APN.equals("ctwap")) {
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(Main.PROXY_HOST, Main.PROXY_HOST_PORT));
        urlConnection = (HttpURLConnection) urlObj.openConnection(proxy);
      } else if (ComWebActivity.APN != null && ComWebActivity.APN.equals("wap")) {
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(Main.PROXY_HOST_ELSE, Main.PROXY_HOST_PORT));
        urlConnection = (HttpURLConnection) urlObj.openConnection(proxy);
      } else {
        urlConnection = (HttpURLConnection) urlObj.openConnection();
      }

      // 30-second limits for connecting and for each read; expiry surfaces as
      // SocketTimeoutException, handled below.
      urlConnection.setConnectTimeout(30 * 1000);
      urlConnection.setReadTimeout(30 * 1000);
      urlConnection.setRequestMethod("GET");
      urlConnection.setDoOutput(false);
      urlConnection.setUseCaches(false);

      urlConnection.setRequestProperty("Accept-Language", "zh-CN");
      urlConnection.setRequestProperty("Charset", "UTF-8");
      urlConnection.setRequestProperty("Connection", "Keep-Alive");
    

      urlConnection.connect(); 

      File SDCardRoot = Environment.getExternalStorageDirectory(); 
      
      File dl_directory = new File(SDCardRoot.getPath() + "/imusic" );
      if (!dl_directory.exists( )) {
        dl_directory.mkdirs();
      } 
      // The name is recomputed from the live connection, and updateApp relies on this value to
      // find the saved file.
      fileName = HttpUtils.getFileName( urlConnection, url );
      File file = new File( dl_directory, fileName );
      
      Log.i(TAG, "file:" + file.getPath() );
      
      FileOutputStream fileOutput = new FileOutputStream(file.getPath());
      // 下载文件
      InputStream inputStream = urlConnection.getInputStream();
      // 获取文件大小
      fileSize = urlConnection.getContentLength(); 
      // 创建一个Buffer字符串
      byte[] buffer = new byte[1024];
      // 每次读取的字符串长度，如果为-1，代表全部读取完毕
      int bufferLength = 0;
      // 从输入流中读取数据，写入到文件中
      downLoadFileSize = 0;
      // Sent before the first read so the bar's maximum is set from fileSize.
      sendMsg(0);
      
      // One progress message is posted per chunk of up to 1024 bytes.
      while ((bufferLength = inputStream.read(buffer)) > 0) {
        // 将Buffer中的数据写到outputStream对象中
        fileOutput.write(buffer, 0, bufferLength);
        downLoadFileSize += bufferLength;
        sendMsg(1);
      }
      // Completion is reported before the stream is closed.
      sendMsg(2);
      fileOutput.close();
      urlConnection.disconnect();

    } catch (SocketTimeoutException e) {
      // Timeouts are caught before the general IOException they extend, so the timeout toast is
      // shown instead of the connection error.
      sendMsg(-1);
      finish();
    } catch (IOException e) {
      sendMsg(-2);
      e.printStackTrace();
      finish();
    }
  }
  
  public  void updateApp() {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    // Rebuilds the path download wrote to and opens it with the package-archive type, so the
    // system installer handles it.
    File file = new File( Environment.getExternalStorageDirectory() + "/imusic/", fileName );
    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
    startActivity(intent);
  }
}
