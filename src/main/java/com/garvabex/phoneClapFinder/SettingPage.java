/*
 * Runs the settings screen for clap detection. onCreate reads the "clap", "flash", "siren",
 * "calib_clap" and start/end time entries from the default SharedPreferences into the widgets, and
 * the listeners write each change straight back with commit(). The check boxes and the two time
 * pickers write to preferences; the seek bar only mirrors the stored calibration level and opens
 * CalibrateClap. Calibration and time edits are refused with a toast while
 * SoundAndShakeService.isInstanceCreated() is true, and pressing Back starts that service when it
 * reports no instance. A banner and an interstitial ad are loaded alongside.
 */
package com.garvabex.phoneClapFinder;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingPage extends Activity {

    /**
     * Banner ad; it is hidden in onCreate when isNetworkAvailable() returns false.
     */
    AdView mAdView;
    /**
     * Assigned in onCreate and then read by every listener, by onResume and by onCreateDialog, so
     * it must be set before any of them run.
     */
    SharedPreferences pref;
    //text views
    TextView header, clap_text, flashlight_text, siren_text, calib_clap, settime, fls_text, starttime_text, endtime_text;
    // edit text
    EditText starttime, endtime;
    //check boxes
    CheckBox clap_check, flashlight_check, siren_check;
    //seekbar
    SeekBar clap_seekbar;

    /**
     * Loaded once from assets and shared by all the labels and both time fields.
     */
    Typeface ttf;
    //time picker dialog
    static final int START_TIME_DIALOG_ID = 1111;
    /**
     * Both ids go to showDialog and are matched in onCreateDialog, so they must stay distinct.
     */
    static final int END_TIME_DIALOG_ID = 1112;
    //interstitial ad
    InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_setting);
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // The banner request is already sent at this point; with no connection the view is only
        // hidden.
        if (!isNetworkAvailable()) {
            mAdView.setVisibility(View.GONE);
        }

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        requestNewInterstitial();

        header = (TextView) findViewById(R.id.header);
        clap_text = (TextView) findViewById(R.id.clap_text);
        flashlight_text = (TextView) findViewById(R.id.flashlight_text);
        siren_text = (TextView) findViewById(R.id.siren_text);

        //check boxes
        clap_check = (CheckBox) findViewById(R.id.clap_check);
        // Hidden, but it is still loaded from and bound to the "clap" preference like the visible
        // boxes.
        clap_check.setVisibility(View.INVISIBLE);
        flashlight_check = (CheckBox) findViewById(R.id.flashlight_check);
        siren_check = (CheckBox) findViewById(R.id.siren_check);

        calib_clap = (TextView) findViewById(R.id.calib_clap);
        settime = (TextView) findViewById(R.id.settime);
        fls_text = (TextView) findViewById(R.id.fls_text);
        starttime_text = (TextView) findViewById(R.id.starttime_text);
        endtime_text = (TextView) findViewById(R.id.endtime_text);
        //start and end time
        starttime = (EditText) findViewById(R.id.starttime);
        endtime = (EditText) findViewById(R.id.endtime);
        // clap seekbar
        clap_seekbar = (SeekBar) findViewById(R.id.clap_seekBar);

        ttf = Typeface.createFromAsset(getAssets(), "timeburner_regular.ttf");

        header.setTypeface(ttf, Typeface.BOLD);
        clap_text.setTypeface(ttf);
        flashlight_text.setTypeface(ttf);
        siren_text.setTypeface(ttf);
        calib_clap.setTypeface(ttf);
        settime.setTypeface(ttf);
        fls_text.setTypeface(ttf);
        starttime.setTypeface(ttf);
        endtime.setTypeface(ttf);
        starttime_text.setTypeface(ttf);
        endtime_text.setTypeface(ttf);
        /** setting check boxes */

        pref = PreferenceManager.getDefaultSharedPreferences(this);
        // All three switches default to true when the key has never been saved.
        boolean clapstatus = pref.getBoolean("clap", true);
        clap_check.setChecked(clapstatus);

        /** setting flash light check box */
        boolean flashstatus = pref.getBoolean("flash", true);
        flashlight_check.setChecked(flashstatus);

        boolean sirenstatus = pref.getBoolean("siren", true);
        siren_check.setChecked(sirenstatus);

        // The level is stored as the raw long bits of a double, so it must be decoded with
        // longBitsToDouble. The default is encoded the same way, so a missing key gives 10.0. The
        // int cast truncates, so a stored 12.7 shows as 12.
        double level = Double.longBitsToDouble(pref.getLong("calib_clap",
                Double.doubleToRawLongBits(10)));
        clap_seekbar.setProgress((int) level);

        // Stored hours and minutes are 24-hour ints that are rebuilt into 12-hour text. With the
        // defaults, "0:0" parses as 00:00 and shows "12:00 AM", and 23 and 59 show "11:59 PM". A
        // ParseException is only logged, which leaves the layout's own text.
        try {
            SimpleDateFormat _24HourSDF = new SimpleDateFormat("HH:mm");
            SimpleDateFormat _12HourSDF = new SimpleDateFormat("hh:mm a");
            Date _24HourDt = _24HourSDF.parse(pref.getInt("starthr", 0) + ":"
                    + pref.getInt("startmin", 0));
            starttime.setText(_12HourSDF.format(_24HourDt));

            Date _24HourDt1 = _24HourSDF.parse(pref.getInt("endhr", 23) + ":"
                    + pref.getInt("endmin", 59));
            endtime.setText(_12HourSDF.format(_24HourDt1));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        /** check listeners of all three checks boxes respectively */

        clap_check.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The box has already toggled when onClick runs, so isChecked() is the new state.
                // commit() writes it synchronously.
                if (clap_check.isChecked()) {
                    Editor ed = pref.edit();
                    ed.putBoolean("clap", true);
                    ed.commit();
                } else {
                    Editor ed = pref.edit();
                    ed.putBoolean("clap", false);
                    ed.commit();
                }
            }
        });

        flashlight_check.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (flashlight_check.isChecked()) {
                    Editor ed = pref.edit();
                    ed.putBoolean("flash", true);
                    ed.commit();

                } else {
                    Editor ed = pref.edit();
                    ed.putBoolean("flash", false);
                    ed.commit();
                }
            }
        });

        siren_check.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (siren_check.isChecked()) {

                    Editor ed = pref.edit();
                    ed.putBoolean("siren", true);
                    ed.commit();
                } else {
                    Editor ed = pref.edit();
                    ed.putBoolean("siren", false);
                    ed.commit();
                }
            }
        });

        calib_clap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calibration is blocked while the service reports an instance, so the level
                // cannot change under a running detector.
                if (SoundAndShakeService.isInstanceCreated()) {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.service_running),
                            Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(new Intent(SettingPage.this,
                            CalibrateClap.class));

                    // The interstitial is shown only if it was preloaded. A new request follows at
                    // once so the next click can have one ready.
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    }
                    requestNewInterstitial();
                }
            }
        });

       /** seekbar listener and setting on seekbar progress */

        clap_seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            // Every callback snaps the progress back to the stored level, so dragging cannot
            // change it. The value changes only through CalibrateClap and is picked up again in
            // onResume.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                double level = Double.longBitsToDouble(pref.getLong(
                        "calib_clap", Double.doubleToRawLongBits(10)));
                clap_seekbar.setProgress((int) level);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

                double level = Double.longBitsToDouble(pref.getLong(
                        "calib_clap", Double.doubleToRawLongBits(10)));
                clap_seekbar.setProgress((int) level);

                // Touching the bar opens calibration the same way as the calib_clap label, under
                // the same service check, but without the interstitial.
                if (SoundAndShakeService.isInstanceCreated()) {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.service_running),
                            Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(new Intent(SettingPage.this,
                            CalibrateClap.class));
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                // Any progress change is overwritten with the stored level, so the bar always
                // shows the saved calibration.
                double level = Double.longBitsToDouble(pref.getLong(
                        "calib_clap", Double.doubleToRawLongBits(10)));
                clap_seekbar.setProgress((int) level);
            }
        });

        //On start time click setting time dialog listener
        starttime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Start and end times follow the same rule as calibration: no edits while the
                // service is running.
                if (SoundAndShakeService.isInstanceCreated()) {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.service_running),
                            Toast.LENGTH_SHORT).show();
                } else {
                    showDialog(START_TIME_DIALOG_ID);
                }
            }
        });

        //On end time click setting time dialog listener
        endtime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (SoundAndShakeService.isInstanceCreated()) {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.service_running),
                            Toast.LENGTH_SHORT).show();
                } else {
                    showDialog(END_TIME_DIALOG_ID);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-reads the level on every return to the screen, which includes coming back from
        // CalibrateClap after a new calibration.
        double level = Double.longBitsToDouble(pref.getLong(
                "calib_clap", Double.doubleToRawLongBits(10)));
        clap_seekbar.setProgress((int) level);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving the screen starts the detector service unless one already reports itself
        // created.
        if (!SoundAndShakeService.isInstanceCreated()) {
            startService(new Intent(this, SoundAndShakeService.class));
        }
    }

    /**
     * The picker gives a 24-hour hour and minute. For example, 14 and 5 become "14:5", which
     * parses to 14:05 and shows as "02:05 PM". The raw ints are then saved under "starthr" and
     * "startmin".
     */
    private TimePickerDialog.OnTimeSetListener starttimePickerListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minutes) {
            try {
                SimpleDateFormat _24HourSDF = new SimpleDateFormat("HH:mm");
                SimpleDateFormat _12HourSDF = new SimpleDateFormat("hh:mm a");
                Date _24HourDt = _24HourSDF.parse(hourOfDay + ":" + minutes);
                starttime.setText(_12HourSDF.format(_24HourDt));

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Saving sits outside the try, so the chosen time is stored even if formatting the
            // text failed.
            Editor ed = pref.edit();
            ed.putInt("starthr", hourOfDay);
            ed.putInt("startmin", minutes);
            ed.commit();
        }
    };
    private TimePickerDialog.OnTimeSetListener endtimePickerListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minutes) {
            try {
                SimpleDateFormat _24HourSDF = new SimpleDateFormat("HH:mm");
                SimpleDateFormat _12HourSDF = new SimpleDateFormat("hh:mm a");
                Date _24HourDt = _24HourSDF.parse(hourOfDay + ":" + minutes);
                endtime.setText(_12HourSDF.format(_24HourDt));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // As with the start time, the ints are stored whatever happened to the display text.
            Editor ed = pref.edit();
            ed.putInt("endhr", hourOfDay);
            ed.putInt("endmin", minutes);
            ed.commit();
        }
    };

    /**
     * showDialog creates a managed dialog once per id and reuses it afterwards. The stored time is
     * therefore read only on first creation, and later openings show the dialog's own last state.
     * The false argument selects the 12-hour picker.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case START_TIME_DIALOG_ID:
                return new TimePickerDialog(this, starttimePickerListener,
                        pref.getInt("starthr", 0), pref.getInt("startmin", 0),
                        false);
            case END_TIME_DIALOG_ID:
                return new TimePickerDialog(this, endtimePickerListener,
                        pref.getInt("endhr", 23), pref.getInt("endmin", 59),
                        false);
        }
        // Any other id gets no dialog.
        return null;
    }

    /**
     * Builds a fresh request each time. It is called once in onCreate and again after each show
     * attempt.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * getActiveNetworkInfo() returns null when there is no active network, so the null check comes
     * before isConnected().
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
