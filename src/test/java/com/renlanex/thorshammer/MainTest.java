/*
 * Drives the Main activity under Robolectric and checks what a user would notice: the button
 * image, the sounds played, the vibration and the camera flash modes. Each test resets the shared
 * shadow state, calls launch, then feeds taps, accelerometer readings and main-looper time, and
 * asserts the outcome. The arming lock runs on real time, so tests sleep through it, while the
 * firing animation runs on the paused main looper and only moves forward when idle is called.
 * tearDown pauses the activity so that its background work ends with the test.
 */
package com.renlanex.thorshammer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.ImageButton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainTest.ShadowBackCamera.class)
public class MainTest {

    /** The phone's back camera, with torch among its flash modes; absent, Camera.open gives null. */
    @Implements(Camera.class)
    public static class ShadowBackCamera extends ShadowCamera {
        /**
         * When true, open returns null, so the activity runs with no camera.
         */
        static boolean absent;
        /**
         * The camera from the latest open call; tests use it to check whether it was released.
         */
        static Camera opened;
        /**
         * Every flash mode passed to setParameters, in call order. It is synchronized because the
         * flash thread appends to it.
         */
        static final List<String> flashModes = Collections.synchronizedList(new ArrayList<String>());

        @Implementation
        protected static Camera open() {
            // Opens camera id 0 on the Robolectric shadow.
            opened = absent ? null : ShadowCamera.open(0);
            if (opened != null) {
                // Each new camera gets its own parameters, so torch has to be added to the
                // supported modes on every open.
                shadowOf(opened.getParameters()).setSupportedFlashModes("auto", "on", "off", "torch");
            }
            return opened;
        }

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            // Records the mode before the parameters are applied; tapAfterArmingFiresThenRearms
            // checks this sequence.
            flashModes.add(parameters.getFlashMode());
            super.setParameters(parameters);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    private final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private ActivityController<Main> controller;
    private Main activity;
    private ImageButton button;

    @Before
    public void setUp() {
        // These fields are static and outlive each test, so they are reset here before launch
        // reads them.
        ShadowBackCamera.absent = false;
        ShadowBackCamera.opened = null;
        ShadowBackCamera.flashModes.clear();
        // The accelerometer has to be registered before launch, or the activity would find no
        // sensor to listen to.
        shadowOf(sensorManager).addSensor(accelerometer);
    }

    @After
    public void tearDown() {
        // Pausing joins the flash thread, so none outlives the test.
        if (controller != null) {
            controller.pause();
        }
    }

    private void launch() {
        // setup() takes the activity through create, start and resume, so the camera and the
        // sensor listener are already in place.
        controller = Robolectric.buildActivity(Main.class).setup();
        activity = controller.get();
        button = (ImageButton) activity.findViewById(R.id.mainImageButton);
    }

    private void idle(long millis) {
        // Advances the main looper's clock, running any delayed messages that fall due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void waitOutArmingLock() throws InterruptedException {
        // Waits in real time because the lock is not tied to the looper. 650 ms is long enough to
        // pass the lock, while the 100 ms in tapWithinArmingLockDoesNotFire is not.
        Thread.sleep(650);
    }

    private void armThenFire() throws InterruptedException {
        button.performClick();
        waitOutArmingLock();
        button.performClick();
    }

    private int shownImage() {
        // Gives the resource id the button's current drawable was loaded from.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private ShadowSoundPool sounds() {
        // Reaches the private soundManager.soundPool field by reflection to inspect what was
        // played.
        return shadowOf((SoundPool) getField(getField(activity, "soundManager"), "soundPool"));
    }

    private void shake(float x, float y, float z) {
        // Sends one accelerometer reading to every registered listener.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {x, y, z}).build());
    }

    @Test
    public void launchShowsIdleButtonAndListensWithOpenCamera() {
        launch();
        assertEquals(R.drawable.charge0, shownImage());
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
        assertTrue(shadowOf(sensorManager).hasListener(activity, accelerometer));
        assertNotNull(ShadowBackCamera.opened);
        assertFalse(shadowOf(ShadowBackCamera.opened).isReleased());
    }

    @Test
    public void tapArms() {
        launch();
        button.performClick();
        assertEquals(R.drawable.charge1, shownImage());
        assertTrue(sounds().wasResourcePlayed(R.raw.thor));
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void tapAfterArmingFiresThenRearms() throws InterruptedException {
        launch();
        armThenFire();
        idle(100);
        assertTrue(((AnimationDrawable) button.getDrawable()).isRunning());
        assertTrue(sounds().wasResourcePlayed(R.raw.thunder));
        // Expects the firing vibration pattern of 0, 100, 250, 300 ms.
        assertArrayEquals(new long[] {0, 100, 250, 300}, shadowOf(vibrator).getPattern());

        // 100 + 1400 = 1500 ms after firing, the button is expected to show the idle image again
        // and to accept a new arming.
        idle(1400);
        assertEquals(R.drawable.charge0, shownImage());
        button.performClick();
        assertEquals(R.drawable.charge1, shownImage());

        // Pausing joins the flash thread, so the list is complete. A single fire is expected to
        // switch the torch on and off twice.
        controller.pause();
        assertEquals(Arrays.asList("torch", "off", "torch", "off"), ShadowBackCamera.flashModes);
    }

    @Test
    public void shakesArmAndFire() throws InterruptedException {
        launch();
        // The first reading only sets the baseline. The second changes X by 5, which is enough to
        // arm.
        shake(0, 0, 0);
        shake(5, 0, 0);
        assertEquals(R.drawable.charge1, shownImage());
        assertTrue(sounds().wasResourcePlayed(R.raw.thor));
        waitOutArmingLock();
        shake(0, 0, 0); // after a charge, only the baseline
        assertFalse(sounds().wasResourcePlayed(R.raw.thunder));
        // From the (0,0,0) baseline, only Y changes by 5, and that fires.
        shake(0, 5, 0);
        idle(100);
        assertTrue(((AnimationDrawable) button.getDrawable()).isRunning());
        assertTrue(sounds().wasResourcePlayed(R.raw.thunder));
    }

    @Test
    public void armingsCycleThroughFiveSounds() throws InterruptedException {
        launch();
        // Six armings: the sixth comes back to thor, which shows the cycle has five sounds.
        int[] cycle = {R.raw.thor, R.raw.big, R.raw.bout, R.raw.petty, R.raw.weak, R.raw.thor};
        for (int i = 0; i < cycle.length; i++) {
            // Clearing first means each check only sees the sound from this arming.
            sounds().clearPlayed();
            button.performClick();
            assertTrue("arming " + (i + 1), sounds().wasResourcePlayed(cycle[i]));
            waitOutArmingLock();
            button.performClick();
            // Lets the firing finish so that the next tap arms instead of firing.
            idle(1500);
        }
    }

    @Test
    public void pauseReleasesAndResumeReopens() {
        launch();
        Camera first = ShadowBackCamera.opened;
        controller.pause();
        assertFalse(shadowOf(sensorManager).hasListener(activity, accelerometer));
        assertTrue(shadowOf(first).isReleased());
        // After pause, the sound pool is expected to be gone, not just stopped.
        assertNull(getField(getField(activity, "soundManager"), "soundPool"));

        controller.resume();
        assertTrue(shadowOf(sensorManager).hasListener(activity, accelerometer));
        // Resume has to open a new camera, because the old one was released.
        assertNotSame(first, ShadowBackCamera.opened);
        assertFalse(shadowOf(ShadowBackCamera.opened).isReleased());
    }

    @Test
    public void tapWithinArmingLockDoesNotFire() throws InterruptedException {
        launch();
        button.performClick();
        Thread.sleep(100);
        button.performClick();
        idle(100);
        assertEquals(R.drawable.charge1, shownImage());
        assertFalse(sounds().wasResourcePlayed(R.raw.thunder));
    }

    @Test
    public void readingsBelowNoiseOrEqualOnXAndYDoNotCharge() {
        launch();
        shake(9, 0, 0); // first reading after resume: only the baseline
        shake(5, 0, 0); // X changes by 4.0, below NOISE
        // X goes down by 5 and Y goes up by 5. When the change is equal on both axes, no charge
        // happens.
        shake(0, 5, 0); // X and Y both change by 5.0
        assertEquals(R.drawable.charge0, shownImage());
        // From (0,5,0), only Y changes by 5, so this reading arms.
        shake(0, 0, 0);
        assertEquals(R.drawable.charge1, shownImage());
    }

    @Test
    public void fireWithoutCameraStillThunders() throws InterruptedException {
        ShadowBackCamera.absent = true;
        launch();
        armThenFire();
        assertTrue(sounds().wasResourcePlayed(R.raw.thunder));
        // With no camera, no flash mode is ever set.
        assertTrue(ShadowBackCamera.flashModes.isEmpty());

        // A second fire after the first one ends shows that a missing camera does not block later
        // cycles.
        idle(1500);
        armThenFire();
        assertEquals(2, sounds().getResourcePlaybacks(R.raw.thunder).size());
    }

    @Test
    public void withoutVibratorNothingVibrates() throws InterruptedException {
        shadowOf(vibrator).setHasVibrator(false);
        launch();
        armThenFire();
        assertTrue(sounds().wasResourcePlayed(R.raw.thunder));
        // A device with no vibrator should get no duration and no pattern at all.
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        assertNull(shadowOf(vibrator).getPattern());
    }
}
