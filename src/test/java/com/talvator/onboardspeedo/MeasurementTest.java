/*
 * Exercises the measurement screen, reached from the ruler button on the speedometer screen, for
 * one stored speedometer. setUp stores a known running time, split and measurement, and each test
 * then reads the shown digits, flips units, scale, hold and resets, and checks both the screen and
 * the record reloaded from dao(). English units are the default; metric tests set pref_english
 * false before opening the screen.
 */
package com.talvator.onboardspeedo;

import static com.talvator.onboardspeedo.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.talvator.onboardspeedo_api22.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeasurementTest {

    /**
     * The record under test; tests reassign it from reloaded() when they must edit the stored
     * state.
     */
    private Speedometer speedometer;

    @Before
    public void setUp() throws Exception {
        reset();
        grantLocationAndBluetooth();
        speedometer = stored("Car 42");
        // 3725 s is 1 h 2 min 5 s, which the screen shows as 01 02 05; split and measurement are
        // 150 model units.
        speedometer.setTotalRunningTime(3725);
        speedometer.setSplit(150);
        speedometer.setMeasurement(150);
        dao().update(speedometer);
    }

    /** The ruler button on the speedometer screen opens the measurement screen. */
    private Activity open() {
        // The pager is built first so the measurement screen starts from the intent the ruler
        // button fires.
        Activity speedo = Robolectric.buildActivity(SpeedoPagerActivity.class,
                SpeedoPagerActivity.newIntent(app(), speedometer.getUuid())).setup().get();
        speedo.findViewById(R.id.ruler_button).performClick();
        return Robolectric.buildActivity(MeasurementActivity.class,
                nextStarted(MeasurementActivity.class)).setup().get();
    }

    /**
     * Reads the record fresh, so assertions see what the screen stored, not the test's local copy.
     */
    private Speedometer reloaded() {
        return dao().getByUuid(speedometer.getUuid());
    }

    /**
     * The id has to name a TextView, or the cast fails.
     */
    private static String shown(final Activity screen, final int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Collects every text under the fragment container.
     */
    private static List<String> readout(final Activity screen) {
        return texts(screen.findViewById(R.id.fragment_container));
    }

    @Test
    public void showsElapsedTimeRealDistancesAndAccuracyAndDigitsReturns() {
        Activity screen = open();
        assertEquals(List.of("01", "02", "05"), List.of(shown(screen, R.id.elapsed_hours),
                shown(screen, R.id.elapsed_minutes), shown(screen, R.id.elapsed_seconds)));
        // 150 model inches are 12 ft 6 in.
        assertEquals(List.of("12", "6"), List.of(shown(screen, R.id.split_feet), shown(screen, R.id.split_inch)));
        assertEquals(List.of("12", "6"), List.of(shown(screen, R.id.measurement_feet), shown(screen, R.id.measurement_inch)));
        // In English units the metre field is hidden; the accuracy is rounded up to whole model
        // inches, so 1.19 shows as 2.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.split_meter).getVisibility());
        // A 33 in wheel at HO travels 1.19 model inches a revolution.
        assertEquals("2", shown(screen, R.id.accuracy));
        // The title starts as the real measurement one.
        assertEquals(app().getString(R.string.real_measurement_title_text), shown(screen, R.id.measurement_title_label));

        // The digits button finishes the screen.
        screen.findViewById(R.id.digits_button).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void metricReadoutsInMetresAndKilometres() {
        // Metric is set before opening; 150 model cm show as 1.50 m, and 12345 cm split into 123 m
        // and 45 cm in the reused feet and inch fields, with the centimetre accuracy label
        // visible.
        PreferenceUtils.putBoolean(app(), "pref_english", false);
        speedometer.setMeasurement(12345);
        dao().update(speedometer);
        Activity screen = open();
        assertEquals("1.50", shown(screen, R.id.split_meter));
        assertEquals(List.of("123", "45"), List.of(shown(screen, R.id.measurement_feet), shown(screen, R.id.measurement_inch)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.accuracy_cm).getVisibility());

        screen.findViewById(R.id.swap_scale).performClick();
        // At HO, 150 model centimetres are 0.13 km and 12345 are 10.75 km.
        assertEquals("0.13", shown(screen, R.id.split_meter));
        // Kilometres split at the decimal point into the same two fields: 10.75 shows as 10 and
        // 75.
        assertEquals(List.of("10", "75"), List.of(shown(screen, R.id.measurement_feet), shown(screen, R.id.measurement_inch)));
        assertEquals(app().getString(R.string.label_km_abbrv), shown(screen, R.id.split_meter_label));
    }

    @Test
    public void swapToScaleMilesIsRemembered() {
        // Split 1000 model inches at scale 126.72 is 126720 real inches, and with 63360 inches a
        // mile that is exactly 2.00 miles; swapping stores isReal false.
        speedometer.setSplit(1000);
        speedometer.setScale(126.72);
        dao().update(speedometer);
        Activity screen = open();
        screen.findViewById(R.id.swap_scale).performClick();
        assertFalse(reloaded().isReal());
        assertEquals("2.00", shown(screen, R.id.split_meter));
        assertEquals(app().getString(R.string.label_miles_abbrv), shown(screen, R.id.split_meter_label));

        // A reopened screen idles 100 ms before reading, then shows the scale title and 2.00
        // again, so the choice comes from the stored record.
        Activity reopened = Robolectric.buildActivity(MeasurementActivity.class,
                MeasurementActivity.newIntent(app(), speedometer.getUuid())).setup().get();
        idle(100);
        assertEquals(app().getString(R.string.scale_measurement_title_text), shown(reopened, R.id.measurement_title_label));
        assertEquals("2.00", shown(reopened, R.id.split_meter));
    }

    @Test
    public void holdFlipsTheButtonAndIsStored() {
        // Each click toggles the stored hold flag and swaps the label between hold and run.
        Activity screen = open();
        assertEquals(app().getString(R.string.label_hold), shown(screen, R.id.hold_button));
        screen.findViewById(R.id.hold_button).performClick();
        assertTrue(reloaded().isHold());
        assertEquals(app().getString(R.string.label_run), shown(screen, R.id.hold_button));
        screen.findViewById(R.id.hold_button).performClick();
        assertFalse(reloaded().isHold());
    }

    @Test
    public void resetsAfterOk() {
        // A long press on the elapsed time asks first; Cancel leaves the base running time at 0,
        // while OK sets it to the 3725 s total and the display reads 00 00 00.
        Activity screen = open();
        screen.findViewById(R.id.elapsed_minutes).performLongClick();
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(0, reloaded().getBaseRunningTime(), 0);

        screen.findViewById(R.id.elapsed_minutes).performLongClick();
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(3725, reloaded().getBaseRunningTime(), 0);
        assertEquals(List.of("00", "00", "00"), List.of(shown(screen, R.id.elapsed_hours),
                shown(screen, R.id.elapsed_minutes), shown(screen, R.id.elapsed_seconds)));

        // Resetting the split clears only the split; the measurement keeps its 150 and a toast
        // confirms.
        screen.findViewById(R.id.split_feet).performLongClick();
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(0, reloaded().getSplit(), 0);
        assertEquals(150, reloaded().getMeasurement(), 0);
        assertEquals(app().getString(R.string.resetting_split_distance), ShadowToast.getTextOfLatestToast());

        // With split set to 20, resetting the measurement clears both, so their sum is 0.
        speedometer = reloaded();
        speedometer.setSplit(20);
        dao().update(speedometer);
        screen.findViewById(R.id.measurement_inch).performLongClick();
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(0, reloaded().getMeasurement() + reloaded().getSplit(), 0);
    }

    @Test
    public void menuSetsWheelDiameterScaleColourAndUnits() {
        // A 38 in wheel is stored with a toast; O scale stores 48, and 2.49 model inches a
        // revolution rounds up to an accuracy of 3.
        Activity screen = open();
        click(screen, R.id.menu_item_select_wheel_diameter);
        latestDialog().findViewById(R.id.inch_38_button).performClick();
        assertEquals(38, reloaded().getWheelDiameter(), 0);
        assertEquals(app().getString(R.string.new_wheel_clear_measurement), ShadowToast.getTextOfLatestToast());

        click(screen, R.id.menu_item_select_scale);
        latestDialog().findViewById(R.id.o_scale_button).performClick();
        assertEquals(48, reloaded().getScale(), 0);
        assertEquals(app().getString(R.string.item_o_scale), ShadowToast.getTextOfLatestToast());
        // 38 in at O scale is 2.49 model inches a revolution.
        assertEquals("3", shown(screen, R.id.accuracy));

        // Magenta stores magenta_10t as the blank colour and recolours the digits.
        click(screen, R.id.menu_item_display_color);
        latestDialog().findViewById(R.id.magenta_button).performClick();
        assertEquals(R.color.magenta_10t, PreferenceUtils.getInt(app(), "pref_blank_color"));
        assertEquals(app().getColor(R.color.magenta_100t),
                ((TextView) screen.findViewById(R.id.split_feet)).getCurrentTextColor());

        // After 500 ms the metric switch converts the wheel: 38 × 25.4 = 965.2, stored as 965, and
        // the metre field and label appear.
        click(screen, R.id.menu_item_english_metric);
        idle(500);
        assertFalse(PreferenceUtils.getBoolean(app(), "pref_english"));
        assertEquals(965, reloaded().getWheelDiameter(), 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.split_meter).getVisibility());
        assertTrue(readout(screen).contains(app().getString(R.string.label_meters_abbrv)));
    }
}
