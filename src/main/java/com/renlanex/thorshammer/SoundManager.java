/*
 * Loads six raw clips into a SoundPool and plays them by the public constants. Playback volume
 * follows the music stream's current level. playLoop repeats a clip until stopLoop and retries
 * after a sound finishes loading if the first play fails. release frees the pool, and the next
 * play reloads everything.
 */
package com.renlanex.thorshammer;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

public class SoundManager {      
	 
    private SoundPool soundPool;
    private SparseIntArray soundPoolMap;
    private Context context;
    private int loopingSoundStreamId = 0;
    
    public static final int THUNDER = 1;
    public static final int BIG = 2;
    public static final int BOUT = 3;
    public static final int PETTY = 4;
    public static final int THOR = 5;
    public static final int WEAK = 6;
    
    public SoundManager(Context context){
    	this.context = context;
        initSounds();
    }
    
    private void initSounds(){
        // Load the sounds
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
        soundPoolMap = new SparseIntArray();
        // Maps each constant to the sample id returned by load; loading is asynchronous, so an
        // early play may fail.
        soundPoolMap.put(THUNDER, soundPool.load(context, R.raw.thunder, 4));
        soundPoolMap.put(BIG, soundPool.load(context, R.raw.big, 4));
        soundPoolMap.put(BOUT, soundPool.load(context, R.raw.bout, 4));
        soundPoolMap.put(PETTY, soundPool.load(context, R.raw.petty, 4));
        soundPoolMap.put(THOR, soundPool.load(context, R.raw.thor, 4));
        soundPoolMap.put(WEAK, soundPool.load(context, R.raw.weak, 4));
        
    }
    
    private void playSound(int index, boolean loop){
    	// After release, playing reloads all six clips.
    	if (soundPool == null) {
            initSounds();
        }
    	AudioManager mgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    	float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
    	float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    	// Current level as a fraction of the maximum; for example, 7 of 15 gives about 0.47 for
    	// both channels.
    	float volume = streamVolumeCurrent / streamVolumeMax;
        
    	// -1 repeats forever, 0 plays once.
    	int looping = loop ? -1 : 0;
    	int streamId = soundPool.play(soundPoolMap.get(index), volume, volume, 
    			1, looping,1.0f);
    	if(loop){
    		// A zero stream id means play failed; looping play retries when a sound finishes loading.
    		if(streamId == 0){
    			// The listener clears itself and calls playLoop again, which sets a new listener
    			// if that attempt also fails.
    			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
    				public void onLoadComplete(SoundPool pool, int sampleId, int status) {
    					pool.setOnLoadCompleteListener(null);
    					playLoop(index);
    				}
    			});
    		}
    		else{ 
    			// Kept so stopLoop can stop this stream.
    			loopingSoundStreamId = streamId;
    		}
    	}
    }
 
    public void play(int index) {
    	playSound(index, false);
    }

    public void playLoop(int index){
    	playSound(index, true);
    }
    
    public void stopLoop(){
    	if (soundPool != null)
    		soundPool.stop(loopingSoundStreamId);
    }
       
    public void release(){
        if (soundPool != null){
        	soundPool.release();
        	soundPool = null;
        }
    }
}
