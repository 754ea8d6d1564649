/*
 * Checks SoundManager against a SoundPool shadow that records stop calls instead of acting on
 * them, and can make play return stream 0 as if the sound were still loading. Volume comes from
 * the music stream, looping uses loop -1, a loop requested during loading starts once the load
 * finishes, and a release is followed by a reload on the next play.
 */
package com.renlanex.thorshammer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundManagerTest.ShadowStoppingSoundPool.class)
public class SoundManagerTest {

    /** A SoundPool that records the streams it is asked to stop, and plays nothing while loading. */
    @Implements(SoundPool.class)
    public static class ShadowStoppingSoundPool extends ShadowSoundPool {
        /**
         * Static, so it is cleared right before the loop is started.
         */
        static final List<Integer> stopped = new ArrayList<Integer>();
        /**
         * While true, _play returns 0, which is SoundPool's failure result.
         */
        static boolean loading = false;

        @Implementation
        protected int _play(int soundId, float left, float right, int priority, int loop, float rate,
                int playerId) {
            return loading ? 0 : super._play(soundId, left, right, priority, loop, rate, playerId);
        }

        @Implementation
        protected void stop(int streamId) {
            // Only records the stream id; super is not called.
            stopped.add(streamId);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final SoundManager soundManager = new SoundManager(context);

    private ShadowSoundPool pool() {
        return shadowOf((SoundPool) getField(soundManager, "soundPool"));
    }

    @Test
    public void playsAtMusicVolumeAndLoopsUntilStopped() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The expected 7f / 15 is volume 7 over the music stream's maximum of 15.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        soundManager.play(SoundManager.THOR);
        ShadowSoundPool.Playback played = pool().getResourcePlaybacks(R.raw.thor).get(0);
        assertEquals(7f / 15, played.leftVolume, 0.001f);
        // Loop 0 plays once, and -1 repeats until stopped.
        assertEquals(0, played.loop);

        ShadowStoppingSoundPool.stopped.clear();
        soundManager.playLoop(SoundManager.THUNDER);
        assertEquals(-1, pool().getResourcePlaybacks(R.raw.thunder).get(0).loop);
        soundManager.stopLoop();
        assertEquals(Arrays.asList(1), ShadowStoppingSoundPool.stopped);
    }

    @Test
    public void loopAskedForWhileLoadingStartsOnceLoaded() {
        ShadowStoppingSoundPool.loading = true;
        try {
            soundManager.playLoop(SoundManager.THUNDER);
        } finally {
            // Reset in finally so that a throw cannot leave the static flag set for other tests.
            ShadowStoppingSoundPool.loading = false;
        }
        assertFalse(pool().wasResourcePlayed(R.raw.thunder));
        // Fires the load-complete callback, and SoundManager is expected to start the pending loop
        // from it.
        pool().notifyResourceLoaded(R.raw.thunder, true);
        assertEquals(-1, pool().getResourcePlaybacks(R.raw.thunder).get(0).loop);
    }

    @Test
    public void playAfterReleaseLoadsTheSoundsAgain() {
        soundManager.release();
        soundManager.play(SoundManager.BIG);
        // The pool is read after play, so this sees the rebuilt one.
        assertTrue(pool().wasResourcePlayed(R.raw.big));
    }
}
