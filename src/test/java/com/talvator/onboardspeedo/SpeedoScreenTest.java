/*
 * Robolectric tests for the swipeable speedometer screen that check what it shows and what the
 * user changes through it. Each test stores one speedometer, opens the screen on its UUID and acts
 * through views, dialogs and options menu items. It then checks the stored record by reading it
 * again from the DAO, and checks the views and toasts. Dialogs and posted work only run once the
 * main looper idles, so most actions are followed by an idle call before any assertion.
 */
package com.talvator.onboardspeedo;

import static com.talvator.onboardspeedo.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talvator.onboardspeedo_api22.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SpeedoScreenTest {

    /**
     * The record that setUp stores and that most tests open; its UUID is also the key for reading
     * it back.
     */
    private Speedometer speedometer;

    @Before
    public void setUp() throws Exception {
        // Clears the statics that outlive Robolectric's per-test reset, so no DAO instance or
        // scanner state leaks in from an earlier test.
        reset();
        grantLocationAndBluetooth();
        speedometer = stored("Car 42");
    }

    /**
     * Builds the pager screen from the same intent the app uses; setup() runs it through create,
     * start and resume, so its views are ready to read.
     */
    private static AppCompatActivity open(final Speedometer speedometer) {
        return Robolectric.buildActivity(SpeedoPagerActivity.class,
                SpeedoPagerActivity.newIntent(app(), speedometer.getUuid())).setup().get();
    }

    private static String shown(final Activity screen, final int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Reads the record again from the DAO, so assertions see what the screen saved and not the
     * test's own copy.
     */
    private Speedometer reloaded() {
        return dao().getByUuid(speedometer.getUuid());
    }

    /** Answers the confirm dialog that a long press on the view opens. */
    private static void confirm(final Activity screen, final int viewId, final int button) {
        screen.findViewById(viewId).performLongClick();
        ((AlertDialog) latestDialog()).getButton(button).performClick();
        // Runs whatever the button press posted, so the stored record and the toast are up to date
        // before the caller checks them.
        idle(0);
    }

    @Test
    public void showsTheStoredValuesAndSwipesToTheOthers() {
        speedometer.setTotalDistance(1234567.9);
        speedometer.setTripA(123456.78);
        speedometer.setSpeed(12.5);
        speedometer.setMaxSpeed(20.5);
        speedometer.setAverageSpeed(7.49);
        speedometer.setLowBattery(true);
        dao().update(speedometer);
        Speedometer other = stored("Car 7");
        AppCompatActivity screen = open(speedometer);
        // The distance shows only its last six whole digits: 1234567.9 becomes "234567".
        assertEquals("234567", shown(screen, R.id.life_time_distance));
        // The trip keeps five whole digits and one decimal, which is cut rather than rounded:
        // 123456.78 becomes "23456.7".
        assertEquals("23456.7", shown(screen, R.id.trip));
        // Speeds are rounded to whole numbers with halves going up: 12.5 shows "13", 20.5 shows
        // "21" and 7.49 shows "7".
        assertEquals("13", shown(screen, R.id.speed));
        assertEquals("21", shown(screen, R.id.max_speed));
        assertEquals("7", shown(screen, R.id.ave_speed));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.low_battery).getVisibility());
        assertEquals("Car 42", screen.getSupportActionBar().getTitle());

        speedometer.setSpeed(30.2);
        dao().update(speedometer);
        // The screen picks up the changed speed from the store only after the main looper has run
        // for 100 ms.
        idle(100);
        assertEquals("30", shown(screen, R.id.speed));

        ((SpeedoPagerActivity) screen).mViewPager.setCurrentItem(1);
        idle(0);
        // The fragment at index 1 is the second page, the one for the other stored speedometer.
        SpeedoFragment page = (SpeedoFragment) screen.getSupportFragmentManager().getFragments().get(1);
        assertEquals("Car 7", ((TextView) page.getView().findViewById(R.id.car_number_title)).getText());
        assertEquals(other.getUuid(), page.getArguments().getSerializable("speedo_id"));
    }

    @Test
    public void resetsTakeEffectOnlyAfterOk() {
        speedometer.setTotalRevs(500);
        speedometer.setTotalDistance(12);
        speedometer.setTripA(3);
        speedometer.setTripB(4);
        speedometer.setMaxSpeed(50);
        speedometer.setAverageSpeed(20);
        speedometer.setSpeedSum(60);
        speedometer.setSpeedCount(3);
        dao().update(speedometer);
        Activity screen = open(speedometer);

        // Cancel must leave the record alone; only OK resets it.
        confirm(screen, R.id.max_speed, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(50, reloaded().getMaxSpeed(), 0);
        confirm(screen, R.id.max_speed, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, reloaded().getMaxSpeed(), 0);
        assertEquals(app().getString(R.string.resetting_max_speed), ShadowToast.getTextOfLatestToast());

        confirm(screen, R.id.trip, AlertDialog.BUTTON_POSITIVE);
        // A trip reset clears only the trip that is shown, which is A by default, so trip B keeps
        // its 4.
        assertEquals(0, reloaded().getTripA(), 0);
        assertEquals(4, reloaded().getTripB(), 0);

        confirm(screen, R.id.ave_speed, AlertDialog.BUTTON_POSITIVE);
        // Adding the three values checks average, sum and count against zero in one assertion.
        assertEquals(0, reloaded().getAverageSpeed() + reloaded().getSpeedSum() + reloaded().getSpeedCount(), 0);

        confirm(screen, R.id.life_time_distance, AlertDialog.BUTTON_POSITIVE);
        // A distance reset stores the current revolution count, 500, as the new base, and clears
        // total distance and trip B.
        assertEquals(500, reloaded().getBaseRevs(), 0);
        assertEquals(0, reloaded().getTotalDistance() + reloaded().getTripB(), 0);
        assertEquals(app().getString(R.string.resetting_total_distance), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tripButtonSwitchesTheTripAndItIsRemembered() {
        speedometer.setTripA(1.25);
        speedometer.setTripB(9.75);
        dao().update(speedometer);
        Activity screen = open(speedometer);
        screen.findViewById(R.id.trip_button).performClick();
        // The button switches the display to trip B, and 9.75 is cut to "9.7".
        assertEquals("9.7", shown(screen, R.id.trip));

        // A fresh screen on the same record must show trip B again, so the choice outlives the
        // activity.
        Activity reopened = open(speedometer);
        idle(100);
        assertEquals(app().getString(R.string.label_trip_b), shown(reopened, R.id.trip_button));
        assertEquals("9.7", shown(reopened, R.id.trip));
    }

    @Test
    public void carNumberIsEditedTrimmedAndShown() {
        AppCompatActivity screen = open(speedometer);
        screen.findViewById(R.id.car_number_title).performLongClick();
        AlertDialog dialog = (AlertDialog) latestDialog();
        ((EditText) dialog.findViewById(R.id.car_number)).setText("  Car 99 ");
        // Cancel keeps the old name even though the field was edited.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("Car 42", reloaded().getName());

        screen.findViewById(R.id.car_number_title).performLongClick();
        dialog = (AlertDialog) latestDialog();
        ((EditText) dialog.findViewById(R.id.car_number)).setText("  Car 99 ");
        // On OK the spaces around "  Car 99 " are trimmed, and the new name reaches the store, the
        // title view and the action bar.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("Car 99", reloaded().getName());
        assertEquals("Car 99", shown(screen, R.id.car_number_title));
        assertEquals("Car 99", screen.getSupportActionBar().getTitle());
    }

    @Test
    public void scalePresetsAndTypedScale() {
        Activity screen = open(speedometer);
        click(screen, R.id.menu_item_select_scale);
        latestDialog().findViewById(R.id.n_scale_button).performClick();
        // The N preset stores a scale of 160 and announces it with a toast.
        assertEquals(160, reloaded().getScale(), 0);
        assertEquals(app().getString(R.string.item_n_scale), ShadowToast.getTextOfLatestToast());

        click(screen, R.id.menu_item_select_scale);
        Dialog dialog = latestDialog();
        dialog.findViewById(R.id.other_button).performClick();
        EditText typed = dialog.findViewById(R.id.other_scale_edit_text);
        typed.setText("0.5");
        // A typed value under 1 is rewritten in the field as "1".
        assertEquals("1", typed.getText().toString());
        typed.setText("64");
        // Typing "x" after "64" must not change what Done saves, which stays 64.
        typed.setText("x");
        dialog.findViewById(R.id.other_scale_edit_done_button).performClick();
        assertEquals(64, reloaded().getScale(), 0);
        assertEquals(app().getString(R.string.new_scale) + "64.0", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wheelDiameterInInchesMillimetresOrTyped() {
        Activity screen = open(speedometer);
        click(screen, R.id.menu_item_select_wheel_diameter);
        // With the default units the 36-inch button stores 36.
        latestDialog().findViewById(R.id.inch_36_button).performClick();
        assertEquals(36, reloaded().getWheelDiameter(), 0);
        assertTrue(ShadowToast.showedToast(app().getString(R.string.new_wheel_diameter) + " 36.0 ..."));

        PreferenceUtils.putBoolean(app(), "pref_english", false);
        click(screen, R.id.menu_item_select_wheel_diameter);
        latestDialog().findViewById(R.id.inch_28_button).performClick();
        // With pref_english off, the 28-inch button stores the diameter in millimetres, 610.
        assertEquals(610, reloaded().getWheelDiameter(), 0);

        click(screen, R.id.menu_item_select_wheel_diameter);
        Dialog dialog = latestDialog();
        // Reopening the dialog checks the button that matches the stored 610.
        assertTrue(((RadioButton) dialog.findViewById(R.id.inch_28_button)).isChecked());
        dialog.findViewById(R.id.other_wheel_diameter_button).performClick();
        ((EditText) dialog.findViewById(R.id.other_wheel_diameter_edit_text)).setText("700");
        dialog.findViewById(R.id.other_wheel_diameter_edit_done_button).performClick();
        assertEquals(700, reloaded().getWheelDiameter(), 0);
        // A typed diameter is stored as given, and the toast asks for the odometer to be cleared.
        assertEquals(app().getString(R.string.new_wheel_clear_odometer), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsMacAndFirmwareAndTheEighthTapTheStatus() {
        // The high byte gives the major version and the low byte the minor, both in decimal: 0x03
        // shows " 3" and 0x12 shows "18".
        speedometer.setStatusBytes(0x0312);
        dao().update(speedometer);
        Activity screen = open(speedometer);
        click(screen, R.id.menu_item_about_speedo);
        Dialog about = latestDialog();
        // The address field shows "Car 42", the string the speedometer was built with in setUp.
        assertEquals("Car 42", ((TextView) about.findViewById(R.id.mac_address_text_view)).getText());
        assertEquals(" 3", ((TextView) about.findViewById(R.id.speedo_version_major_text_view)).getText());
        assertEquals("18", ((TextView) about.findViewById(R.id.speedo_version_minor_text_view)).getText());
        View label = about.findViewById(R.id.mac_address_label);
        TextView status = about.findViewById(R.id.status_text_view);
        // Seven taps on the label give the "almost" toast and keep the status hidden; the eighth
        // tap shows it.
        for (int i = 0; i < 7; i++) label.performClick();
        assertEquals(app().getString(R.string.almost_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, status.getVisibility());
        label.performClick();
        assertEquals(View.VISIBLE, status.getVisibility());
        // The status is shown as hex byte pairs joined by colons.
        assertEquals("00:00:03:12", status.getText());
    }

    @Test
    public void deleteAfterOkRemovesTheSpeedometerAndCloses() {
        Activity screen = open(speedometer);
        click(screen, R.id.menu_item_delete_speedo);
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // After OK the record is gone from the store and the screen finishes.
        assertNull(reloaded());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void carPhotoFromTheCameraShowsAndOpensLarge() throws Exception {
        Activity screen = open(speedometer);
        click(screen, R.id.menu_item_new_photo);
        // With no app registered to take pictures, the menu item shows an error toast instead of
        // starting a capture.
        assertEquals(app().getString(R.string.error_no_camera), ShadowToast.getTextOfLatestToast());

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registers a resolver for the capture intent, so the screen now finds a camera.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        click(screen, R.id.menu_item_new_photo);
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        Uri uri = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is told to write into a content URI from the app's own provider, whose path
        // ends with the speedometer's image file name.
        assertEquals("com.talvator.onboardspeedo_api22.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith(speedometer.getImageFileName()));

        File photo = dao().getImageFile(speedometer);
        // Stands in for the camera: writes a 40 by 30 PNG to the file the DAO names for this
        // speedometer.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers RESULT_OK for the capture request, so the screen loads the photo from that
        // file.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        ImageView shownPhoto = screen.findViewById(R.id.car_photo);
        assertNotNull(shownPhoto.getDrawable());
        shownPhoto.performClick();
        // Tapping the photo opens a dialog with the full-size image, and the screen stays open.
        assertNotNull(((ImageView) latestDialog().findViewById(R.id.detail_photo)).getDrawable());
        assertFalse(screen.isFinishing());
    }
}
