/*
 * Plays short clips through one SoundPool. createSoundPool builds the pool and posts SoundLoadTask
 * 100 ms later to fill soundIds. playSound plays a slot by index, and SoundReleaseTask stops the
 * last stream and releases the pool. createSoundPool needs a thread with a Looper, and playSound
 * does nothing while soundPool is null.
 */
package kr.teltevex.speed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;

public class SoundPlayer {

    /**
     * -1 marks a slot that is not loaded yet; playSound skips it.
     */
    int[] soundIds = {-1, -1, -1, -1, -1, -1, -1, -1};
    Context context;

    private int maxStreams = 8;
    private int poolSize = 8;
    /**
     * 0 means no stream. play returns 0 on failure, and SoundReleaseTask skips stop for 0.
     */
    int lastStreamId = 0;

    SoundPool soundPool;
    int[] soundResIds = {R.raw.beep1, R.raw.beep2, R.raw.beep3, R.raw.beep4};



    @SuppressLint("InlinedApi")
    public void createSoundPool() {



        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttrib = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setAudioAttributes(audioAttrib);
            builder.setMaxStreams(maxStreams);

            soundPool = builder.build();
        } else {
            // The pre-Lollipop pool uses 3 streams on the music stream and ignores maxStreams.
            soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC , 0);
        }

        if(soundPool != null) {
            // Index 0 puts beep1 into slot 7.
            new Handler().postDelayed(new SoundLoadTask(this, 0), 100);
        }
    }

    public SoundPlayer(Context context) {
        this.context = context;
    }


    /**
     * pos must be 0–7; any other value throws inside the try and is only logged.
     */
    public void playSound(final int pos) {
        try {
            if (soundPool != null) {
                if (soundIds[pos] >= 0)
                    lastStreamId = soundPool.play(soundIds[pos], 1.0F, 1.0F, 0, 0, 1.0F);
            }

        } catch(Exception e){
            e.printStackTrace();
        }
    }
}
