/*
 * Creates one static sound pool that plays at most two streams at once and loads six raw sounds
 * into it. A map keeps each resource id paired with the id the pool returns.
 */
package com.belrofen.hazari;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.virtualbeggars.hazari.R;

import java.util.HashMap;

public class SoundManager  {
	private static SoundPool soundPool;
	private static HashMap soundIds;
	
	public static void loadSounds(Context context) {
		// SoundPool.Builder exists from API 21; older devices use the constructor with the music
		// stream.
		if(Build.VERSION.SDK_INT >= 21) {
				soundPool = new SoundPool.Builder().setMaxStreams(2).build();
		} else {
			//noinspection deprecation
			soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 100);
		}
        soundIds = new HashMap(3);
		// key: resource id, value: sound id returned by the pool.
        soundIds.put(R.raw.s1  , soundPool.load(context, R.raw.s1, 1));
        soundIds.put(R.raw.s2  , soundPool.load(context, R.raw.s2, 2));
        soundIds.put(R.raw.s3  , soundPool.load(context, R.raw.s3, 3));
        soundIds.put(R.raw.s4  , soundPool.load(context, R.raw.s4, 4));
        soundIds.put(R.raw.s5  , soundPool.load(context, R.raw.s5, 5));
        soundIds.put(R.raw.s6  , soundPool.load(context, R.raw.s6, 6));
    }

}
