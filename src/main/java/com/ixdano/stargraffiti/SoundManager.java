/*
 * Plays short effects through a SoundPool of up to five streams and music through a single
 * MediaPlayer. loadSounds must run before playSe, which looks up pool ids in soundIdMap.
 * onLoadComplete marks each sample loaded and plays an effect that was requested before its load
 * finished. Nothing plays while the ringer is silent or vibrate or sound is disabled; disabling
 * releases the player, and enabling resumes the last track.
 */
package com.ixdano.stargraffiti;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;

public class SoundManager implements SoundPool.OnLoadCompleteListener{
	Context context = null;
	private MediaPlayer mediaPlayer = null;
	private SoundPool soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
	private int currentBgmId = -1;
	private int streamId = 0;
	private int reservedSoundId = -1;//再生予約した音
	/**
	 * Maps raw resource ids to pool sample ids; loadedMap maps each sample id to whether its load
	 * has finished.
	 */
	private HashMap soundIdMap = new HashMap();
	private HashMap loadedMap = new HashMap();
	private static final int soundIds[] = {	
		R.raw.btn1,R.raw.btn2,R.raw.btn3,R.raw.btn4,R.raw.btn5,R.raw.btn6,R.raw.btn7,
		R.raw.btn8,R.raw.btn9,R.raw.btn10,
		R.raw.wc1,R.raw.wc2,R.raw.wc3,R.raw.wc4,R.raw.wc5,
		R.raw.cancel4,
		R.raw.decision6,
		R.raw.colpal
	};
	private boolean soundEnabled = true;
	private boolean bgmPlaying = false;
	
	public SoundManager(Context context){
		this.context = context;
	}
	
	public void loadSounds() {
		soundPool.setOnLoadCompleteListener(this);
		for(int i=0;i<soundIds.length;i++){
			int soundId = soundPool.load(context, soundIds[i], 1);
			soundIdMap.put(soundIds[i], soundId);
			loadedMap.put(soundId, false);
		}
	}


    public void playSe(int audioId) {
    	if(!isMuted()){
    		// Only the latest request for an unloaded sample is reserved; an earlier reservation
    		// is overwritten.
    		int id = (Integer)soundIdMap.get(audioId);
    		if((Boolean)loadedMap.get(id)){
            	streamId = soundPool.play((Integer)soundIdMap.get(audioId), 1.0f, 1.0f, 0,
                        0, 1.0f);
            	Log.i("","SE " +id+ " plyaed");
    		}
    		else{
    			reservedSoundId = (Integer)soundIdMap.get(audioId);
            	Log.i("","SE " +id+ " reserved");
    		}
    	}
    }

    public synchronized void playBgm(int audioId,boolean loop){
    	if (isMuted()) {
			return;
		}
    	boolean isPlaying = mediaPlayer != null;
    	if(isPlaying){
        	isPlaying = mediaPlayer.isPlaying();
    	}
    	Log.i("mediaPlayer","isnull=" + (mediaPlayer == null)
    			+", plyaing=" + isPlaying);
    	// A request for the track already playing leaves it running instead of restarting it.
    	if (mediaPlayer != null && bgmPlaying && currentBgmId == audioId) {
			return;
		}
    	// The old player is stopped and released before a new one is made. If create returns null,
    	// nothing plays and currentBgmId stays -1.
    	stopBgm();
    	if(mediaPlayer != null){
    		mediaPlayer.release();
    	}
    	mediaPlayer = MediaPlayer.create(context,audioId);
    	if(mediaPlayer != null){
    		mediaPlayer.setLooping(loop);
	    	mediaPlayer.start();
	    	currentBgmId = audioId;
			bgmPlaying = true;
	    	Log.i("mediaPlayer","started:" +audioId);
    	}
    }
	
	public void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
		if (!enabled) {
			releaseBgm();
		}
		else {
			resumeBgm();
		}
	}
	
	public boolean isSilentMode() {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int mode = am.getRingerMode(); 
		return mode == AudioManager.RINGER_MODE_SILENT 
				|| mode == AudioManager.RINGER_MODE_VIBRATE;
	}
	
	public boolean isMuted() {
		return isSilentMode() || !soundEnabled;
	}
	
   public synchronized void stopBgm() {
	   if(mediaPlayer != null){
		   mediaPlayer.stop();
	   }
	   // Resetting to -1 leaves resumeBgm nothing to resume after an explicit stop.
	   currentBgmId = -1;
		bgmPlaying = false;
    }
   
   public void resumeBgm() {
	   // releaseBgm keeps currentBgmId, so after disabling and re-enabling sound the same track
	   // restarts, always looping.
	   if (currentBgmId >= 0) {
		   playBgm(currentBgmId, true); 
	   }
   }

	
   public void releaseBgm() {
	   // The last effect stream is stopped along with the music.
	   soundPool.stop(streamId);
	   if(mediaPlayer != null){
		   mediaPlayer.release();
		   mediaPlayer = null;
		bgmPlaying = false;
	   }
	}

	@Override
	public void onLoadComplete(SoundPool pool, int sampleId, int status) {
		// Status 0 means the sample loaded; any other status leaves it marked unloaded.
		if(status == 0){
			Log.i("","onLoadComplete! sampleId = " + sampleId);
			loadedMap.put(sampleId, true);
			if(reservedSoundId == sampleId){
				if (!isMuted()) {
					pool.play(sampleId, 1.0f, 1.0f, 0, 0, 1.0f);
				}
			}
		}
	}

}
