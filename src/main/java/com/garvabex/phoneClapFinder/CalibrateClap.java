/*
 * Shows the microphone level live while this screen is in front and, when it leaves, stores the
 * loudest level heard as "calib_clap" in the default preferences. Each onResume starts a new
 * Listener thread whose onLevel raises the shared volatile loudest and posts the level to the UI
 * thread. onPause clears running, joins that thread and only then writes loudest. The nested
 * Listener does the recording and is also used by SoundAndShakeService.
 */
package com.garvabex.phoneClapFinder;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Calibration screen: while open it listens to the microphone, shows the level it hears and, on
 * leaving, stores the loudest level heard as "calib_clap", the level SettingPage shows and
 * SoundAndShakeService compares with.
 */
public class CalibrateClap extends Activity {

    SharedPreferences pref;
    TextView clap_now, level;
    Listener listener;
    // loudest level heard so far, 0 while nothing has been heard
    volatile double loudest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_calibrate_clap);
        clap_now = (TextView) findViewById(R.id.clap_now);
        level = (TextView) findViewById(R.id.level);
        Typeface ttf = Typeface.createFromAsset(getAssets(), "timeburner_regular.ttf");
        clap_now.setTypeface(ttf);
        level.setTypeface(ttf);
        pref = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new thread on every resume, because a Thread can start only once and the previous one
        // was joined in onPause.
        listener = new Listener() {
            @Override
            void onLevel(final double heard) {
                // Runs on the listener thread. loudest is never reset, so after a pause and resume
                // the stored value is the maximum over the activity's whole life.
                loudest = Math.max(loudest, heard);
                // Views may only be changed from the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The cast truncates: a level of 49.99 shows as 49.
                        level.setText(getString(R.string.level, (int) heard));
                    }
                });
            }
        };
        listener.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        listener.running = false;
        try {
            // Joining makes the pause wait for the current read to end and the recorder to be
            // released, and it guarantees that loudest holds its final value before it is stored.
            listener.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Stored in the form SettingPage reads: a long holding the double's raw bits.
        if (loudest > 0) {
            pref.edit().putLong("calib_clap", Double.doubleToRawLongBits(loudest)).commit();
        }
    }

    /**
     * Reads the microphone on its own thread until running is cleared, and gives the level of
     * each read: its loudest 16-bit sample as a percentage of full scale, 0 to 100. This screen
     * and SoundAndShakeService both listen through it.
     */
    abstract static class Listener extends Thread {
        static final int RATE = 8000;
        volatile boolean running = true;

        abstract void onLevel(double level);

        @Override
        public void run() {
            int size = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            // The buffer size is in bytes, and each 16-bit sample takes two.
            short[] samples = new short[size / 2];
            recorder.startRecording();
            // running is checked only between reads, so stopping can take up to one buffer's worth
            // of time.
            while (running) {
                int read = recorder.read(samples, 0, samples.length);
                int peak = 0;
                for (int i = 0; i < read; i++) {
                    peak = Math.max(peak, Math.abs(samples[i]));
                }
                if (read > 0) {
                    // Example: a peak of 24576 gives 24576 * 100 / 32768 = 75.0. The largest
                    // magnitude, 32768 (Math.abs of -32768 once it is widened to int), gives
                    // exactly 100.
                    onLevel(peak * 100.0 / 32768);
                }
            }
            recorder.stop();
            recorder.release();
        }
    }
}
