/*
 * Records the parameters of one sound played through a SoundPool, together with the stream id that
 * play returned. The full constructor starts playback at once; an id of 0 means SoundPool could
 * not play it, and this is logged. The two-argument form records only the sound and priority and
 * leaves playid at 0 until setPlayID sets it.
 */
package com.jalvedex.game;

import android.media.SoundPool;

import com.jalvedex.utils.LogUtils;

public class PPYSoundPlayer {
	int soundID = 0;
	float leftVolume = 1;
	float rightVolume = 1;
	int priority = 0;
	int loop = 0;
	float rate = 1;
	int playid = 0;

	public PPYSoundPlayer(int sid, int p){
		soundID = sid;
		priority = p;
	}

	public PPYSoundPlayer(SoundPool sound, int sid, float lv, float rv , int p, int l , float r){
		soundID = sid;
		leftVolume = lv;
		rightVolume = rv;
		priority = p;
		loop = l;
		rate = r;
		playid = sound.play(sid, lv, rv, p, l, r);
		LogUtils.w("init sound playid = %d, loop = %d", playid, loop);
		if(playid == 0){
			LogUtils.w("Failed to play sound: %d ", sid);
		}
	}

	public void setPlayID(int i){
		playid = i;
	}

	public int getPlayID(){
		return playid;
	}

	public int getSoundID() {
		return soundID;
	}

	public int getLoop() {
		return loop;
	}

	public float getRate() {
		return rate;
	}

	public int getPriority() {
		return priority;
	}

	public float getLeftVolume() {
		return leftVolume;
	}

	public float getRightVolume() {
		return rightVolume;
	}
}
