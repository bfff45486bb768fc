/*
 * Holds the app-wide audio shared by both screens: a SoundPool of per-page effects loaded at
 * startup and one MediaPlayer for the looping background track. Activities load, loop, pause and
 * stop the track; both are released on low memory or termination.
 */
package com.minonia.safariscrapbooklite;

import android.app.Application;
import android.content.Context;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

public class SafariApp extends Application {
			
	private SoundPool soundPool;
	private int[] soundId; 
	MediaPlayer audioPlayer;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// At most one effect plays at a time; soundId[i] is the pool ID for entry i of the sounds
		// array.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		TypedArray sounds = getResources().obtainTypedArray(R.array.sounds);
		int numSounds = sounds.length();
		
		soundId = new int[numSounds];
		
		for (int i = 0; i < numSounds; i++) {
			soundId[i] = soundPool.load(this, sounds.getResourceId(i, 0), 1);	
		}
		sounds.recycle();
	}
	
	public void loadSounds(Context context) {
		// sounds are loaded once in onCreate
	}
	
	public void playSound(int currentIndex) {
		// After a release, effects stay silent, since only onCreate builds the pool.
		if (soundPool != null) {
			soundPool.play(soundId[currentIndex], 1, 1, 1, 0, 1);
		}
	}
	
	public void releaseSoundPool() {
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
	}
	
	@Override
    public void onLowMemory() {
            super.onLowMemory();
            releaseSoundPool();
            releaseBackground();
    }
	
	public void loadBackground(int id) {
		releaseBackground();
		// create returns a prepared player, or null on failure, in which case the null-checked
		// methods do nothing.
		audioPlayer = MediaPlayer.create(this, id); 
    }
    
    public void loopBackground() {
    	if (audioPlayer != null) {
			audioPlayer.setLooping(true);
			audioPlayer.start();
		}
    }
    
    public void stopBackground() {
    	if (audioPlayer != null){
    		// A stopped player needs a new loadBackground before loopBackground can play it again.
    		audioPlayer.stop();
    	}
    }
    
    public void pauseBackground() {
    	if (audioPlayer != null) {
			audioPlayer.pause();
		}
    }
	
    public void releaseBackground() {
    	if (audioPlayer != null) {
			audioPlayer.release();
			audioPlayer = null;
		}
    }
    
    @Override
    public void onTerminate() {
            super.onTerminate();
            releaseSoundPool();
            releaseBackground();
    }
    
}
