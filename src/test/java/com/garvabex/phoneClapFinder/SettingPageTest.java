/*
 * Robolectric tests of the settings page through its fields. They check the window flags and
 * default values, the banner depending on the network, each check box writing its own key,
 * calibration opening from the text or the bar, the time pickers storing the hour and minute, and
 * edits being refused while SoundAndShakeService exists. open builds a fresh page after the test
 * has seeded preferences, because the page shows them once it is set up.
 */
package com.garvabex.phoneClapFinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTimePickerDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingPageTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
    private SettingPage page;

    private void open() {
        page = Robolectric.buildActivity(SettingPage.class).setup().get();
    }

    private void touchBar() {
        // Calls the bar's listener as the start of a touch would, since no real drag happens under
        // Robolectric.
        shadowOf(page.clap_seekbar).getOnSeekBarChangeListener().onStartTrackingTouch(page.clap_seekbar);
    }

    @Test
    public void opensFullScreenWithDefaults() {
        open();
        assertTrue(page.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((page.getWindow().getAttributes().flags & FLAG_FULLSCREEN) != 0);
        assertTrue(page.flashlight_check.isChecked() && page.siren_check.isChecked()
                && page.clap_check.isChecked());
        // The same default, 10, that the service falls back to when no calibration is stored.
        assertEquals(10, page.clap_seekbar.getProgress());
        // The defaults 0:00 and 23:59 in 12-hour form.
        assertEquals("12:00 AM-11:59 PM", page.starttime.getText() + "-" + page.endtime.getText());
        assertEquals(View.VISIBLE, page.mAdView.getVisibility());
    }

    @Test
    public void hidesBannerWithoutNetwork() {
        // A null active network stands for no connection.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        open();
        assertEquals(View.GONE, page.mAdView.getVisibility());
    }

    @Test
    public void flashBoxShowsAndStoresFlash() {
        // Seeded false so the first click must turn it on and the second turn it off.
        pref.edit().putBoolean("flash", false).commit();
        open();
        page.flashlight_check.performClick();
        assertTrue(pref.getBoolean("flash", false));
        page.flashlight_check.performClick();
        assertFalse(pref.getBoolean("flash", true));
    }

    @Test
    public void sirenAndHiddenClapBoxesShowAndStoreTheirKeys() {
        pref.edit().putBoolean("siren", false).putBoolean("clap", false).commit();
        open();
        page.siren_check.performClick();
        page.clap_check.performClick();
        assertTrue(pref.getBoolean("siren", false) && pref.getBoolean("clap", false));
        page.siren_check.performClick();
        page.clap_check.performClick();
        assertFalse(pref.getBoolean("siren", true) || pref.getBoolean("clap", true));
    }

    @Test
    public void calibrateTextAndBarOpenCalibrationAndBarSnapsBack() {
        open();
        page.calib_clap.performClick();
        assertEquals(CalibrateClap.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        touchBar();
        assertEquals(CalibrateClap.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // The bar shows the calibration rather than a choice, so a set value springs back to the
        // stored 10.
        page.clap_seekbar.setProgress(70);
        assertEquals(10, page.clap_seekbar.getProgress());
    }

    @Test
    public void editsAreRefusedWhileDetectionRuns() {
        // Creating the service sets its static instance, which is what makes the page count
        // detection as running.
        ServiceController<SoundAndShakeService> service =
                Robolectric.buildService(SoundAndShakeService.class).create();
        open();
        page.calib_clap.performClick();
        touchBar();
        page.starttime.performClick();
        page.endtime.performClick();
        // The four edit actions above each give a toast; back starts no service either.
        page.onBackPressed();
        // Destroying clears the static instance before the checks.
        service.destroy();
        assertNull(shadowOf(page).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(4, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.service_running), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startTimePickerStoresAndShowsTime() {
        assertPickerStoresTime(true, "starthr", "startmin");
    }

    @Test
    public void endTimePickerStoresAndShowsTime() {
        assertPickerStoresTime(false, "endhr", "endmin");
    }

    private void assertPickerStoresTime(boolean start, String hourKey, String minuteKey) {
        // The seeded 6:30 must appear in the field and also seed the picker.
        pref.edit().putInt(hourKey, 6).putInt(minuteKey, 30).commit();
        open();
        EditText field = start ? page.starttime : page.endtime;
        assertEquals("06:30 AM", field.getText().toString());
        field.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        ShadowTimePickerDialog seed = shadowOf(picker);
        assertEquals("6:30 12h", seed.getHourOfDay() + ":" + seed.getMinute()
                + (seed.getIs24HourView() ? " 24h" : " 12h"));
        // 19:05 must show as "07:05 PM" and be stored as hour 19 and minute 5; the concatenation
        // has no zero padding.
        picker.updateTime(19, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("07:05 PM", field.getText().toString());
        assertEquals("19:5", pref.getInt(hourKey, 0) + ":" + pref.getInt(minuteKey, 0));
    }

    @Test
    public void backClosesPageAndStartsDetection() {
        open();
        page.onBackPressed();
        // Back finishes the page and starts detection.
        assertTrue(page.isFinishing());
        assertEquals(SoundAndShakeService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
