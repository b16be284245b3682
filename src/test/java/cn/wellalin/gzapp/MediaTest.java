/*
 * Calls the static media helpers of GZBridgeFullscreenActivity and inspects Robolectric's shadows
 * of SoundPool, Vibrator and MediaPlayer. The sound pool test reaches the pool object through
 * QtBugFixUtils reflection. It then reports each path's load by hand and checks completion,
 * playback by index and release. The ring test registers fake media info for the default alarm
 * tone so the shadow player can prepare it, and captures the created player through a create
 * listener.
 */
package cn.wellalin.gzapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.os.Vibrator;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

/** The sound pool, the notice ring and vibration. */
public class MediaTest extends AppTestBase {

    @Test
    public void soundPoolLoadsPlaysByIndexAndReleases() throws Exception {
        // A config without a sounds array is rejected with JSONException.
        assertThrows(JSONException.class, () -> GZBridgeFullscreenActivity.newSoundPool("{}"));
        AtomicReference<SoundPool> pool = new AtomicReference<>();
        GZBridgeFullscreenActivity.newSoundPool("{\"sounds\":[\"/a.wav\",\"/b.wav\"]}");
        idle();
        // Reads the static mySoundPool field, then that object's soundPool field, to reach the
        // SoundPool the shadow tracks.
        SoundPool soundPool = (SoundPool) QtBugFixUtils.getObjectFieldValue(
                QtBugFixUtils.getStaticFieldValue(GZBridgeFullscreenActivity.class.getName(), "mySoundPool"), "soundPool");
        ShadowSoundPool shadow = shadowOf(soundPool);
        shadow.notifyPathLoaded("/a.wav", true);
        idleFor(50);
        assertFalse(GZBridgeFullscreenActivity.isSoundPoolCompleted());
        // A failed load still counts toward completion: once both paths have reported, even with
        // /b.wav failing, the pool is complete.
        shadow.notifyPathLoaded("/b.wav", false);
        idleFor(50);
        assertTrue(GZBridgeFullscreenActivity.isSoundPoolCompleted());

        // Index 1 selects the second listed sound, /b.wav, played with left volume 0.5. The test
        // expects index 0 with these volumes not to play /a.wav.
        GZBridgeFullscreenActivity.playSoundPool(1, 0.5f, 1f);
        GZBridgeFullscreenActivity.playSoundPool(0, 0f, 1f);
        idle();
        assertTrue(shadow.wasPathPlayed("/b.wav"));
        assertEquals(0.5f, shadow.getPathPlaybacks("/b.wav").get(0).leftVolume, 0.001);
        assertFalse(shadow.wasPathPlayed("/a.wav"));

        GZBridgeFullscreenActivity.releaseSoundPool();
        // Release also clears the completed flag.
        assertFalse(GZBridgeFullscreenActivity.isSoundPoolCompleted());
    }

    @Test
    public void vibrationPatterns() {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        GZBridgeFullscreenActivity.doVibrator(true);
        assertArrayEquals(new long[]{100, 100}, shadowOf(vibrator).getPattern());
        GZBridgeFullscreenActivity.doVibrator(false);
        assertArrayEquals(new long[]{150, 256}, shadowOf(vibrator).getPattern());
    }

    @Test
    public void noticeRingPlaysTheAlarmToneUntilStoppedAndReleased() throws Exception {
        // A 60000 ms duration with no preparation delay lets the shadow player prepare and start
        // the alarm URI.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        AtomicReference<MediaPlayer> player = new AtomicReference<>();
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player.set(mp));
        GZBridgeFullscreenActivity.playDefaultNoticeRing(true, true);
        // With both flags true, the ring also vibrates, using the 150, 256 pattern twice over.
        assertArrayEquals(new long[]{150, 256, 150, 256},
                shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        assertTrue(player.get().isPlaying());
        assertTrue(player.get().isLooping());
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(player.get()).getTheAudioStreamType());

        GZBridgeFullscreenActivity.stopDefaultNoticeRing();
        // Stopping ends with the player released; the test polls for the END state instead of
        // checking at once.
        await(() -> shadowOf(player.get()).getState() == ShadowMediaPlayer.State.END);
    }
}
