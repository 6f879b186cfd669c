/*
 * Shows the splash layout full screen, then after two seconds a background thread starts Main and
 * finishes this activity.
 */
package cn.obvanex.m.sinkiang;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

public class SplashScreen extends Activity {
  protected static final String TAG = "SplashScreen";
  /** The thread to process splash screen events */
  private Thread mSplashThread;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate( icicle );

    // 设置内容视图。
    setContentView( R.layout.splash );

    getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN );

    final SplashScreen screen = this;

    mSplashThread = new Thread()  {
      @Override
      public void run() {
        try {
          // wait needs the thread's own monitor, so it is taken here; an interrupt only ends the
          // pause early, and Main still starts.
          synchronized ( this ) {
            wait(2000);
          }
        } catch ( InterruptedException ex ) {
        }

        // 创建意图。
        Intent intent = new Intent();
        // 指定类的信息。
        intent.setClass( screen, Main.class );

        // 启动类。
        startActivity( intent );

        // 结束启动画面。
        finish();
      }
    };

    mSplashThread.start();
  }
}
