/*
 * Plays audio URLs from a static playlist through one shared MediaPlayer, as an Android started
 * service whose static state is also reached through getServiceInstance. onStart either appends a
 * shared URL and plays it, or plays from the first track or resumes the current one. Play resets
 * the player and prepares it asynchronously; the prepared callback starts playback, and the
 * completion callback releases the player and advances to the next track with wrap-around. Every
 * state change sends an ACTION_MUSIC_STATE_CHANGED broadcast whose ACTION_FLAG is "0" for
 * buffering, "1" for started or "2" for stopped, plus selectorId. A phone-state listener pauses
 * playback during calls and resumes it afterwards unless the user paused.
 */
package cn.obvanex.m.sinkiang;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Random;

public class MusicService extends Service {

	/**
	 * True only after the user pauses; callRestartMusic resumes after a call only while this is
	 * false.
	 */
	public static boolean bManulPaused = false;
	/**
	 * Shared by every caller; StopMusic releases it and sets it to null, and the next Play creates
	 * a fresh one through getMediaPlayerInstance.
	 */
	private static MediaPlayer player;
	private Notification notification;
	private static String selectorId = "";
	private NotificationManager mNotificationManager;
	/**
	 * Milliseconds left in the current track: -1 after an error or before any track, the full
	 * duration once prepared, and 0 after completion.
	 */
	private static int timeRemaining = -1;
	public static String ACTION_MUSIC_STATE_CHANGED = "musicStared";
	public static String ACTION_FLAG = "actionFlag";
	/**
	 * The same id is used by notify and cancel, so at most one playing notification is shown.
	 */
	public static int NOTIFI_ID_MUSICCLOUD = -1;
    public static ArrayList<String> musicList = new ArrayList<String>();
    /**
     * Index into musicList of the current track, or -1 before any track has been chosen.
     */
    private static int mCurPos = -1;
    /**
     * Stays true until a track is prepared; playMusic() uses it to choose between playing from
     * index 0 and resuming.
     */
    private static boolean isStopped = true;
    private static MusicService service = null;
    private Service context = this;
    // 来电时暂停，通话结束后继续播放
    private PhoneStateListener callListener = new PhoneStateListener() {
    	@Override
    	public void onCallStateChanged(int state, String incomingNumber) {
    		// Idle means the call ended; ringing and off-hook states both pause.
    		if (state == TelephonyManager.CALL_STATE_IDLE) {
    			callRestartMusic();
    		} else {
    			callPauseMusic();
    		}
    	}
    };
    
    /**
     * Returns the instance recorded by onCreate, or a new object when no service has been created.
     */
    public static MusicService getServiceInstance() {  	
    	return service == null ? new MusicService() : service;
    }
	
	public void onCreate() {
		super.onCreate();
		// The static fields outlive a destroyed service in the same process, so each new service
		// starts from a cleared state.
		mCurPos = -1;
		isStopped = true;
		bManulPaused = false;
		service = this;
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Lazily creates the shared player; synchronized so two callers cannot create two players.
	 */
	public synchronized static MediaPlayer getMediaPlayerInstance() {
		if (player == null) {
			player = new MediaPlayer();
		}
		return player;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// An intent with a "musicUrl" extra plays that URL; without it, the existing playlist is
		// used.
		if(intent.hasExtra("musicUrl")){
			String musicShareString = intent.getExtras().getString("musicUrl");
			playMusic(musicShareString);
		}else{
			playMusic();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callListener, PhoneStateListener.LISTEN_NONE);
		// Releases the player and empties the playlist, so the next start of the service begins
		// with no tracks.
		if (player != null) {
			stop();
			player.release();
			player = null;
		}
		musicList.clear();
	}
		
	public void sendMusicStartedBroadcast(){
		Intent intent = new Intent();
		intent.setAction(ACTION_MUSIC_STATE_CHANGED);
		intent.putExtra(ACTION_FLAG, "1");
		intent.putExtra("selectorId", selectorId);
		getServiceInstance().getBaseContext().sendBroadcast(intent);
	}
	
	public void sendMusicStoppedBroadcast(){
		Intent intent = new Intent();
		intent.setAction(ACTION_MUSIC_STATE_CHANGED);
		intent.putExtra(ACTION_FLAG, "2");
		intent.putExtra("selectorId", selectorId);
		getServiceInstance().getBaseContext().sendBroadcast(intent);
	}
	
	public void sendMusicBufferBroadcast(){
		Intent intent = new Intent();
		intent.setAction(ACTION_MUSIC_STATE_CHANGED);
		intent.putExtra(ACTION_FLAG, "0");
		intent.putExtra("selectorId", selectorId);
		getServiceInstance().getBaseContext().sendBroadcast(intent);
	}
	
	/**
	 * Plays musicList[pos]: reset, set the source, then prepareAsync; playback itself starts only
	 * in the prepared callback.
	 */
	private void Play(int pos) {
        try{
        	  //播放通知广播，正在缓存音乐
            sendMusicBufferBroadcast();
            player = getMediaPlayerInstance();
            player.reset();
            player.setDataSource(musicList.get(pos));
            player.prepareAsync();  
            sendMusicBufferBroadcast();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){ 
                @Override   
                public void onPrepared(MediaPlayer mp) {
                	start();
                	isStopped = false;
                	timeRemaining = player.getDuration();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp){
                	timeRemaining = 0;
                	isStopped = true;
                	// Releases the finished player before nextMusic builds a new one for the
                	// following index.
                	StopMusic();
                	 nextMusic(); 
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                	isStopped = true;
        			Toast.makeText(getServiceInstance().getBaseContext(), "播放出现错误", Toast.LENGTH_LONG).show();
        			sendMusicStoppedBroadcast();
        			cancelNotification();
        			timeRemaining = -1;
        			// Advances only when the failed track is not the last one; for example, with 3
        			// tracks an error at index 2 stops playback instead of wrapping to 0.
        			if (mCurPos != musicList.size() - 1) {
        				nextMusic();
        			}
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
        }catch(Exception ex){
        	// Any failure while setting up the source resets the shared state the same way the
        	// error listener does.
        	sendMusicStoppedBroadcast();
			cancelNotification();
			timeRemaining = -1;
			isStopped = true;
			player.release();
			player = null;
            Toast.makeText(getServiceInstance().getBaseContext(), "播放音乐异常", Toast.LENGTH_LONG).show();
         	if (mCurPos != musicList.size() - 1) {
         		nextMusic();
         	}
        }
	}
	
	/**
	 * Shows the notification and announces playback; pause and stop undo both.
	 */
	private void start() {
		player.start();
		createNotification();
		sendMusicStartedBroadcast();
	}
	
	private void pause() {
		player.pause();
		cancelNotification();
		sendMusicStoppedBroadcast();
	}
	
	private void stop() {
		try {
			// Called in states where stop is not allowed; the exception is swallowed so the
			// release that follows still runs.
			player.stop();
		} catch (IllegalStateException ex) {
			// 出错、空闲或准备中的播放器不能stop，之后照样释放
			ex.printStackTrace();
		}
		cancelNotification();
		sendMusicStoppedBroadcast();
	}
	
	/**
	 * 播放来自分享而不是wapsite的音乐
	 */
	public void playMusic(String url) {
		// Stops the current track, appends the URL as the last entry and plays it; the same URL
		// added twice gives two entries.
		StopMusic();
		musicList.add(url);
        mCurPos = musicList.size() - 1;
        getServiceInstance().Play(mCurPos);
	}

	public void playMusic() {
		// With an empty list, nothing plays and a stopped broadcast keeps listeners in sync.
		if (musicList.size() == 0) {
        	Toast.makeText(getServiceInstance().getBaseContext(), "您的播放列表为空,请先添加歌曲",Toast.LENGTH_SHORT).show();
        	sendMusicStoppedBroadcast();
        } else {
			// A stopped player starts over from index 0; a paused one resumes at its position.
			if (isStopped) {
				getServiceInstance().Play(0);
			} else {
				getServiceInstance().start();
			}
        }
	}
	
    public int getRandomPos() {
        Random random = new Random();
        // Picks an index in [0, size) and stores it as the current position; needs a non-empty
        // list.
        mCurPos = random.nextInt(musicList.size());
        return mCurPos;
    }

    public void nextMusic() {
    	StopMusic();
    	// Wraps to the start: with 3 tracks, index 2 becomes 0, and the initial -1 becomes 0.
    	mCurPos = (mCurPos + 1) % musicList.size();
    	getServiceInstance().Play(mCurPos);
    }

    public void prevMusic() {
    	StopMusic();
    	// Wraps to the end: with 3 tracks, index 0 becomes (0 - 1 + 3) % 3 = 2.
    	mCurPos = (mCurPos - 1 + musicList.size()) % musicList.size();
    	getServiceInstance().Play(mCurPos);
    }
    
    public void StopMusic(){
    	// Does nothing when no player exists, so it can be called before every new Play.
    	if (player != null) {
    		stop();
    		player.release();
    		player = null;
			isStopped = true;
		}
    }
    
    public void pauseMusic(){
    	if(player!=null&&isPlaying()){
    		bManulPaused = true;
    		pause();
    	}
    }
    
    /**
     * call发生时的暂停
     */
    public void callPauseMusic(){
    	if(player!=null&&isPlaying()){
    		// Clears the manual flag so the call listener will resume playback when the call ends.
    		bManulPaused = false;
    		pause();
    	}
    }
    
    /**
     * call结束后启动播放器
     */
    public void callRestartMusic(){
    	// Resumes only when a track has been prepared, is not stopped, and was not paused by the
    	// user.
    	if(player!=null&&!isStopped&&!bManulPaused){
    		start();
    	}
    }
    
    /**
     * 获取歌曲剩余的播放时间
     */
    public int getTimeRemaining(){
    	if(player!=null&&isPlaying()){
    		// Remaining time is duration minus position, clamped at 0; for example, 200000 -
    		// 150000 gives 50000 ms. While paused, the last stored value is returned.
    		timeRemaining = player.getDuration()-player.getCurrentPosition();
    		if(timeRemaining<0){
    			timeRemaining = 0;
    		}
    	}
    	return timeRemaining;
    }
	
	/**
	 * 判断是否正在播放音乐
	 * 
	 * @return boolean
	 */
	public boolean isPlaying() {
		boolean isPlaying = false;
		// The player can throw IllegalStateException in some states, which is reported as not
		// playing.
		try {
			if (player != null) {
				isPlaying = player.isPlaying();
			}
        } catch (IllegalStateException ex) {
        	isPlaying = false;
            ex.printStackTrace();
        }
        return isPlaying;
	}
	
	private void createNotification() {
		// The manager is fetched once; the notification is built only when none is showing,
		// because cancelNotification sets it to null.
		if (mNotificationManager == null) {
			String ns = Context.NOTIFICATION_SERVICE;
			mNotificationManager = (NotificationManager) getSystemService(ns);
		}
		if (notification == null) {
			// 创建一个notification
			int icon = R.drawable.icon;
			CharSequence tickerText = "在线音乐播放";
			long when = System.currentTimeMillis();
			notification = new Notification(icon, tickerText, when);
			// Keeps the notification from being cleared by the user while music plays.
			notification.flags = Notification.FLAG_NO_CLEAR;
			// 定义下拉通知栏时要展现的内容信息

			CharSequence contentTitle = getResources().getString(
					R.string.app_name);
			CharSequence contentText = "正在播放音乐";
			Intent notificationIntent = new Intent(this, Main.class);
			// The intent is started from a PendingIntent outside an activity, which needs a new
			// task.
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);
			notification.setLatestEventInfo(getServiceInstance().getBaseContext(), contentTitle,	contentText, contentIntent);
			// 用mNotificationManager的notify方法通知用户生成标题栏消息通知
			mNotificationManager.notify(NOTIFI_ID_MUSICCLOUD, notification);
		}
		
	}
	
	/**
	 * 删除通知栏的正在播放音乐的通知
	 */
	private void cancelNotification(){
		// Cancels only if a notification manager was obtained, which happens the first time a
		// notification is built.
		if(mNotificationManager!=null) {
			mNotificationManager.cancel(NOTIFI_ID_MUSICCLOUD);
			notification = null;
		}
	}
	
}
