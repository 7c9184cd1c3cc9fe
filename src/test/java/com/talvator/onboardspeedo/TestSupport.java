package com.talvator.onboardspeedo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Steps shared by the tests: a fresh app (the app keeps its DAO and scanner state in statics,
 * which outlive Robolectric's per-test reset), and the launch a user makes with everything in
 * place.
 */
final class TestSupport {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void reset() throws Exception {
        Field instance = SpeedometerDao.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        BleScannerService.isRunning = false;
        BleScannerService.blinkState = false;
        MainActivity.sBluetoothAdapter = null;
    }

    static void grantLocationAndBluetooth() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Launches MainActivity with everything in place and creates the scanner it starts. */
    static BleScannerService startScanner() {
        grantLocationAndBluetooth();
        Robolectric.buildActivity(MainActivity.class).setup();
        return Robolectric.buildService(BleScannerService.class,
                shadowOf(app()).getNextStartedService()).create().get();
    }

    /** The next activity started of the given class, skipping others. */
    static Intent nextStarted(final Class<?> activity) {
        Intent intent;
        do {
            intent = shadowOf(app()).getNextStartedActivity();
        } while (intent != null && !intent.getComponent().getClassName().equals(activity.getName()));
        return intent;
    }

    static void idle(final long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static SpeedometerDao dao() {
        return SpeedometerDao.getInstance(app());
    }

    static Speedometer stored(final String name) {
        Speedometer speedometer = new Speedometer(name);
        speedometer.setName(name);
        dao().insert(speedometer);
        return speedometer;
    }

    /** The texts of the visible text views under a view, in layout order. */
    static List<String> texts(final View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The options menu as the screen builds it. */
    static Menu menu(final Activity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    /** A tap on an options menu item, then the main looper runs what it posted. */
    static void click(final Activity activity, final int itemId) {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(activity).findItem(itemId));
        idle(0);
    }

    static Dialog latestDialog() {
        idle(0);
        return ShadowDialog.getLatestDialog();
    }

    static void assertNear(final double expected, final double actual) {
        assertEquals(expected, actual, Math.abs(expected) * 1e-6 + 1e-9);
    }

    private TestSupport() { }
}
