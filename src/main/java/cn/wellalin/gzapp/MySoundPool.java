/*
 * Plays short sounds from files through a SoundPool of up to six simultaneous streams. load
 * replaces the current set of sounds. onLoadComplete counts finished loads and, 50 ms after the
 * last one, marks the pool ready. play posts playback to the given handler by index into the
 * loaded set.
 */
package cn.wellalin.gzapp;

import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;

public class MySoundPool implements SoundPool.OnLoadCompleteListener {
    private int[] soundIds;
    private SoundPool soundPool;
    private int loadedCount = 0;
    private boolean isLoadOk = false;
    private Handler handler;

    public MySoundPool(Handler mainHandler) {
        this.handler = mainHandler;
        SoundPool.Builder builder = new SoundPool.Builder();
        builder.setMaxStreams(6);

        AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
        attrBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
        attrBuilder.setUsage(AudioAttributes.USAGE_MEDIA);

        builder.setAudioAttributes(attrBuilder.build());
        this.soundPool = builder.build();
        this.soundPool.setOnLoadCompleteListener(this);
    }

    public void load(String[] wavFilePath) {
        if (null != soundIds) {
            for (int id : soundIds) {
                this.soundPool.unload(id);
            }
        }
        loadedCount = 0;
        // The array position of each path is the index later passed to play.
        soundIds = new int[wavFilePath.length];
        for (int i = 0; i < wavFilePath.length; i++) {
            soundIds[i] = this.soundPool.load(wavFilePath[i], 1);
        }
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        loadedCount += 1;
        // Callbacks are counted whatever their status. An empty path array produces no callbacks,
        // so it never sets the ready flag.
        if (loadedCount >= soundIds.length) {
            if (!isLoadOk) {
                // The flag is set through the handler after a 50 ms delay rather than immediately.
                this.handler.postDelayed(() -> isLoadOk = true, 50);
            }
        }
    }

    public boolean isLoadComplete() {
        return isLoadOk;
    }

    public void play(int i, float volume, float playSpeed) {
        // Both channels get the same volume. soundIds and the index are resolved when the posted
        // task runs, not when play is called.
        this.handler.post(() -> soundPool.play(soundIds[i], volume, volume, 0, 0, playSpeed));
    }

    public void release() {
        soundPool.release();
    }
}
