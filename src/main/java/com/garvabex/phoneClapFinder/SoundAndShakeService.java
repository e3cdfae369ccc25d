/*
 * Starts a microphone Listener on create and tests each level against the calibrated level, the
 * "clap" switch and the time window. The first match stops the listener and posts alert to the
 * main thread. alert starts the siren and torch as the preferences say and schedules stopSelf
 * after ALERT_MS. onDestroy stops the listener, drops pending posts and undoes the siren and
 * torch. The static instance lets other code ask, through isInstanceCreated, whether the service
 * is alive.
 */
package com.garvabex.phoneClapFinder;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.Calendar;

/**
 * Clap detection: listens to the microphone and, on a sound at or above the calibrated level
 * inside the start to end time window, sounds the siren and lights the flashlight as the settings
 * page chose, for a few seconds, then stops itself.
 */
public class SoundAndShakeService extends Service {

    /**
     * Used both as the tone's length and as the delay before the service stops itself.
     */
    static final int ALERT_MS = 5000;
    private static SoundAndShakeService instance;

    SharedPreferences pref;
    Handler handler;
    CalibrateClap.Listener listener;
    ToneGenerator siren;
    /**
     * Records whether this service lit the torch, so onDestroy only puts out a light it turned on.
     */
    boolean lit;

    public static boolean isInstanceCreated() {
        return instance != null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Created in onCreate on the main thread, so the posted alert and stopSelf run there and
        // not on the listener thread.
        handler = new Handler();
        listener = new CalibrateClap.Listener() {
            @Override
            void onLevel(double level) {
                // Read again for every level, so a changed calibration applies at once. With
                // nothing stored it falls back to 10, in the same raw-bits form CalibrateClap
                // writes.
                double calib = Double.longBitsToDouble(pref.getLong(
                        "calib_clap", Double.doubleToRawLongBits(10)));
                if (level >= calib && pref.getBoolean("clap", true) && inTimeWindow()) {
                    // Clearing running ends the read loop after this level, so one service life
                    // gives at most one alert.
                    running = false;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            alert();
                        }
                    });
                }
            }
        };
        listener.start();
    }

    boolean inTimeWindow() {
        Calendar now = Calendar.getInstance();
        // Minutes since midnight, 0 to 1439; the defaults below make the window 0 to 1439, the
        // whole day.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int start = pref.getInt("starthr", 0) * 60 + pref.getInt("startmin", 0);
        int end = pref.getInt("endhr", 23) * 60 + pref.getInt("endmin", 59);
        // A start after the end runs across midnight.
        if (start <= end) {
            return start <= minute && minute <= end;
        }
        // Example: start 22:00 = 1320 and end 01:00 = 60. At 23:30, 1410 >= 1320 is in the window;
        // at 12:00, 720 is in neither part.
        return minute >= start || minute <= end;
    }

    void alert() {
        if (pref.getBoolean("siren", true)) {
            siren = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
            siren.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, ALERT_MS);
        }
        if (pref.getBoolean("flash", true)) {
            torch(true);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // stopSelf leads to onDestroy, which releases the siren and puts out the torch.
                stopSelf();
            }
        }, ALERT_MS);
    }

    /** Lights or puts out the first camera's flashlight. */
    void torch(boolean on) {
        CameraManager cameras = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            cameras.setTorchMode(cameras.getCameraIdList()[0], on);
            // Set only when setTorchMode did not throw, so lit matches the torch's real state.
            lit = on;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The thread is not joined; it leaves the loop after its current read and releases the
        // recorder itself.
        listener.running = false;
        // A null token removes every pending callback, including a queued alert or the delayed
        // stopSelf.
        handler.removeCallbacksAndMessages(null);
        if (siren != null) {
            siren.release();
        }
        if (lit) {
            torch(false);
        }
        instance = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is only started.
        return null;
    }
}
