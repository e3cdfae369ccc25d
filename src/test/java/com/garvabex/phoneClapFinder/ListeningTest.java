/*
 * Robolectric tests that drive the real CalibrateClap and SoundAndShakeService through a fake
 * microphone. feed installs an audio source that returns one buffer per given peak and then empty
 * reads. await pumps the main looper while the listener thread runs in the background. calibrate
 * goes from SettingPage to CalibrateClap and back and returns the seek bar. hear stores a
 * calibration of 50 and starts the service the way leaving the settings page does.
 */
package com.garvabex.phoneClapFinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ListeningTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
    private final CameraManager cameras = app.getSystemService(CameraManager.class);
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Written by the listener thread and read by the test thread, hence atomic.
     */
    private AtomicInteger reads;

    @Before
    public void addCamera() throws Exception {
        // Gives torch() a camera id "0" to use; the torch is then set off so getTorchMode reads
        // false before any alert.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        cameras.setTorchMode("0", false);
    }

    @After
    public void restoreZone() {
        // Undoes the zone that clapCountsOnlyInsideTheTimeWindow sets.
        TimeZone.setDefault(zone);
    }

    /** Feeds the microphone one read per peak, then reads of nothing. */
    private void feed(short... peaks) {
        reads = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                int read = reads.getAndIncrement();
                if (read >= peaks.length) {
                    // The short park keeps the listener thread from spinning, and returning 0
                    // makes Listener skip onLevel.
                    LockSupport.parkNanos(5_000_000);
                    return 0;
                }
                Arrays.fill(data, offset, offset + size, (short) 0);
                // One sample in the middle holds the peak and all others are zero, so Listener's
                // peak is exactly that value.
                data[offset + size / 2] = peaks[read];
                return size;
            }
        });
    }

    /** Runs the main looper until done, for five seconds at most. */
    private static void await(BooleanSupplier done) {
        // 1000 rounds of 5 ms make the five-second limit. The final idle runs work posted just as
        // the condition became true, such as alert.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(5_000_000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calibrates from the settings page, back on which it returns the bar's level. */
    private int calibrate(short... peaks) {
        feed(peaks);
        ActivityController<SettingPage> page = Robolectric.buildActivity(SettingPage.class).setup();
        page.get().calib_clap.performClick();
        ActivityController<CalibrateClap> calibrate = Robolectric.buildActivity(
                CalibrateClap.class, shadowOf(page.pause().get()).getNextStartedActivity()).setup();
        // More reads than peaks means at least one empty read came after the last peak, so every
        // peak has been delivered.
        await(() -> reads.get() > peaks.length);
        // Integer division of the last peak, e.g. 8192 * 100 / 32768 = 25.
        assertEquals("Level: " + peaks[peaks.length - 1] * 100 / 32768,
                calibrate.get().level.getText().toString());
        // The pause is what stores the calibration.
        calibrate.pause().stop().destroy();
        // Resuming lets the page read the stored level again before the bar is checked.
        return page.resume().get().clap_seekbar.getProgress();
    }

    @Test
    public void calibrationStoresTheLoudestLevelHeardForTheBar() {
        // -24576 is the loudest: 75% of full scale
        assertEquals(75, calibrate((short) 16384, (short) -24576, (short) 8192));
    }

    @Test
    public void calibrationStoresNothingWhenNothingIsHeard() {
        // No sound means no key is stored, so the bar keeps its default of 10.
        assertEquals(10, calibrate((short) 0));
        assertFalse(pref.contains("calib_clap"));
    }

    /** Starts detection as leaving the settings page does, and lets it hear one sound. */
    private ServiceController<SoundAndShakeService> hear(int peak) throws Exception {
        // 50 is half of full scale: a peak of 16384 gives exactly 50.0 and counts, while 16383
        // gives about 49.997 and does not.
        pref.edit().putLong("calib_clap", Double.doubleToRawLongBits(50)).commit();
        feed((short) peak);
        // Leaving the page by back starts the service, which is then built from that very intent.
        Robolectric.buildActivity(SettingPage.class).setup().get().onBackPressed();
        ServiceController<SoundAndShakeService> service = Robolectric.buildService(
                SoundAndShakeService.class, shadowOf(app).getNextStartedService()).create();
        // Waits for a second read (the peak plus one empty read) or for the listener to end
        // because a clap cleared running.
        await(() -> reads.get() > 1 || !service.get().listener.isAlive());
        return service;
    }

    private int sirens() {
        return ShadowToneGenerator.getPlayedTones().size();
    }

    @Test
    public void clapSoundsSirenAndLightsFlashlightThenServiceStops() throws Exception {
        ServiceController<SoundAndShakeService> service = hear(16384);
        assertEquals(1, sirens());
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        // Moves the main looper ahead by ALERT_MS so the delayed stopSelf runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SoundAndShakeService.ALERT_MS));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertFalse(SoundAndShakeService.isInstanceCreated());
    }

    @Test
    public void quietSoundOrClapOffIsNoClap() throws Exception {
        ServiceController<SoundAndShakeService> service = hear(16383);
        // Below the calibration the listener keeps running.
        assertTrue(service.get().listener.isAlive());
        service.destroy();
        pref.edit().putBoolean("clap", false).commit();
        // A full-scale sound with clap off must not alert.
        hear(32767).destroy();
        assertEquals(0, sirens());
    }

    @Test
    public void clapCountsOnlyInsideTheTimeWindow() throws Exception {
        // local time 23:30
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The offset makes local time 23:30 now. For example, at 10:00 UTC it is (1410 - 600)
        // minutes = 13.5 hours.
        int minute = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE);
        TimeZone.setDefault(new SimpleTimeZone((23 * 60 + 30 - minute) * 60000, "test"));
        // Window 01:00 to 22:59 (endmin stays at its default 59), which leaves 23:30 out.
        pref.edit().putInt("starthr", 1).putInt("endhr", 22).commit();
        hear(32767).destroy();
        assertEquals(0, sirens());
        // Window 22:00 to 01:59 across midnight, which takes 23:30 in.
        pref.edit().putInt("starthr", 22).putInt("endhr", 1).commit();
        hear(32767).destroy();
        assertEquals(1, sirens());
    }

    @Test
    public void sirenOrFlashOffLeavesThatAlertOut() throws Exception {
        pref.edit().putBoolean("flash", false).commit();
        hear(32767).destroy();
        assertEquals(1, sirens());
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        pref.edit().putBoolean("flash", true).putBoolean("siren", false).commit();
        ServiceController<SoundAndShakeService> service = hear(32767);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        // Still 1 because played tones add up across the test; this second clap added none.
        assertEquals(1, sirens());
        service.destroy();
    }
}
