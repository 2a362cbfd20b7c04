package com.jalvedex.game;

/**
 * A loaded SoundPool sound and how it plays: both volumes 1, rate 1, no loop, priority 0.
 */
public class PPYSound {
	private final int soundID;
	private int loop = 0;
	/**
	 * These are SoundPool.play ranges: volume runs 0 to 1, rate 0.5 to 2, and loop 0 plays once
	 * while -1 repeats.
	 */
	private float leftVolume = 1;
	private float rightVolume = 1;
	private int priority = 0;
	private float rate = 1;

	public PPYSound(int soundID) {
		this.soundID = soundID;
	}

	public int getSoundID() {
		return soundID;
	}

	public int getLoop() {
		return loop;
	}

	public float getLeftVolume() {
		return leftVolume;
	}

	public float getRightVolume() {
		return rightVolume;
	}

	public int getPriority() {
		return priority;
	}

	public float getRate() {
		return rate;
	}
}
