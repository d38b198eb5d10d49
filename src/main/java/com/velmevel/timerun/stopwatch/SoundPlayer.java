/*
 * Plays short sounds on the music stream through one SoundPool: load() stores the pool's sample ID
 * under a caller-chosen index, play() looks that index up and starts the sample, and release()
 * frees the pool.
 */
package com.velmevel.timerun.stopwatch;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundPlayer
{
  private SoundPool _soundPool;
  private HashMap<Integer, Integer> _soundPoolMap;
  private AudioManager  _audioManager;
  private Context _context;


  public SoundPlayer(Context context) 
  {
	_context = context;  
    // Up to 5 sounds can play at once.
    _soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
    _soundPoolMap = new HashMap<Integer, Integer>();
    _audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
  }


  public boolean play(int sound, boolean useSystemVolume) 
  {
	boolean success = false;

    Integer soundID = _soundPoolMap.get(sound);
    float volume = 1;
    

    // An index never passed to load() plays nothing and returns false.
    if (soundID != null)
    {
		if (useSystemVolume)
		{
		  float streamVolumeCurrent = _audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		  float streamVolumeMax = _audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		  // Scales playback by the music volume: current 5 of max 15 gives about 0.33 on both
		  // channels.
		  volume = streamVolumeCurrent / streamVolumeMax;
		}
		
		final int streamId = _soundPool.play(soundID, volume, volume, 1, 0, 1f);
		
		// SoundPool.play returns 0 when it could not start the sample.
		if (streamId != 0)
			success = true;
    }
    return success;
  }


  public void release()
  {
	_soundPool.release();
  }


  public void load(int soundIndex, int resId) 
  {
	  // Loading is asynchronous, so a play() soon after may not start.
	  _soundPoolMap.put(soundIndex, _soundPool.load(_context, resId, 1));
  }

}
