/*
 * Forwards playing-state queries and pause requests to the running MusicService instance.
 */
package cn.obvanex.m.sinkiang;

import android.content.Context;

/**
 * 通过MusicService的播放器控制在线音乐
 */
public class MusicServiceCtrl {
	public boolean isPlaying(Context context) {
		return MusicService.getServiceInstance().isPlaying();
	}

	public void pauseMusic() {
		MusicService.getServiceInstance().pauseMusic();
	}
}
