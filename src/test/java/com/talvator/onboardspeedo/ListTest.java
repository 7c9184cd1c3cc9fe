/*
 * Exercises the speedometer list screen: rows bound from stored speedometers and their refresh,
 * the demo entry, display colour, the units switch, rotation lock, help and about, and scanner
 * failure broadcasts. setUp calls reset and grantLocationAndBluetooth before every test so the
 * list can be built directly. Tests drive the screen's menu and views, then read stored records
 * back through dao() and settings through PreferenceUtils.
 */
package com.talvator.onboardspeedo;

import static com.talvator.onboardspeedo.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talvator.onboardspeedo_api22.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListTest {

    @Before
    public void setUp() throws Exception {
        reset();
        grantLocationAndBluetooth();
    }

    /**
     * Each call builds and sets up a new list activity.
     */
    private static Activity list() {
        return Robolectric.buildActivity(SpeedoListActivity.class).setup().get();
    }

    private static int color(final int id) {
        return app().getColor(id);
    }

    @Test
    public void rowsShowEachSpeedometerRefreshAndOpenThePager() {
        // Total distance 1234567.9 shows as its last six whole digits, 234567, and speed 12.5
        // rounds to 13.
        Speedometer fast = stored("Car 42");
        fast.setSpeed(12.5);
        fast.setTotalDistance(1234567.9);
        fast.setLowBattery(true);
        dao().update(fast);
        stored("Car 7");
        Activity list = list();
        RecyclerView rows = list.findViewById(R.id.speedo_recycler_view);
        View row = rows.getChildAt(0);
        assertEquals(List.of("Car 42", "234567", "888", "13"), texts(row));
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_item_low_battery).getVisibility());
        // Only the low-battery row shows the icon; the other stays INVISIBLE, keeping its layout
        // space.
        assertEquals(View.INVISIBLE, rows.getChildAt(1).findViewById(R.id.list_item_low_battery).getVisibility());
        assertEquals(View.INVISIBLE, list.findViewById(R.id.no_speedos_text_view).getVisibility());

        fast.setSpeed(3.49);
        dao().update(fast);
        // After a store update, 500 ms of idle is enough for the list to refresh; 3.49 then rounds
        // down to 3.
        idle(500);
        assertEquals("3", ((TextView) rows.getChildAt(0).findViewById(R.id.list_item_speed_text_view)).getText());

        // Rows follow the order of dao().getAll(), and a click opens the pager with that row's
        // UUID under the speedo_id extra.
        rows.getChildAt(1).performClick();
        Intent pager = nextStarted(SpeedoPagerActivity.class);
        assertEquals(dao().getAll().get(1).getUuid(), pager.getSerializableExtra("com.talvator.onboardspeedo.speedo_id"));
    }

    @Test
    public void demoSpeedometerIsStoredAndOpened() {
        Activity list = list();
        // The demo entry stores exactly one speedometer and opens it in the pager.
        click(list, R.id.menu_item_demo_speedo);
        assertEquals(1, dao().getAll().size());
        assertEquals(dao().getAll().get(0).getUuid(),
                nextStarted(SpeedoPagerActivity.class).getSerializableExtra("com.talvator.onboardspeedo.speedo_id"));
    }

    @Test
    public void displayColourIsStoredAndColoursTheList() {
        // The default text colour is white_100t; choosing red stores the resource ids red_100t and
        // red_05t as preference values, not resolved colours, and recolours the units label at
        // once.
        Activity list = list();
        TextView units = list.findViewById(R.id.list_units_text_view);
        assertEquals(color(R.color.white_100t), units.getCurrentTextColor());

        click(list, R.id.menu_item_display_color);
        latestDialog().findViewById(R.id.red_button).performClick();
        assertEquals(R.color.red_100t, PreferenceUtils.getInt(app(), "pref_display_color"));
        assertEquals(R.color.red_05t, PreferenceUtils.getInt(app(), "pref_blank_color"));
        assertEquals(color(R.color.red_100t), units.getCurrentTextColor());
    }

    @Test
    public void unitsSwitchStopsConvertsStoresAndRestartsTheScanner() {
        // Total distance 10 miles is stored in English units; switching to metric stops the
        // scanner first, then after 500 ms the stored values are converted: 10 × 1.609344 =
        // 16.09344 km, and the 33 in wheel becomes 838 since 33 × 25.4 = 838.2. The label and menu
        // title flip, and a further 500 ms restarts the scanner.
        Speedometer speedometer = stored("Car 42");
        speedometer.setTotalDistance(10);
        dao().update(speedometer);
        Activity list = list();
        assertEquals(app().getString(R.string.show_metric),
                menu(list).findItem(R.id.menu_item_english_metric).getTitle());

        click(list, R.id.menu_item_english_metric);
        assertEquals(BleScannerService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        idle(500);
        assertNear(16.09344, dao().getAll().get(0).getTotalDistance());
        assertEquals(838.0, dao().getAll().get(0).getWheelDiameter(), 0);
        assertFalse(PreferenceUtils.getBoolean(app(), "pref_english"));
        assertEquals(app().getString(R.string.label_speed_kilometers),
                ((TextView) list.findViewById(R.id.list_units_text_view)).getText());
        assertEquals(app().getString(R.string.show_english),
                menu(list).findItem(R.id.menu_item_english_metric).getTitle());
        idle(500);
        assertEquals(BleScannerService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void rotationLockKeepsTheCurrentOrientation() {
        // In landscape, the lock stores SCREEN_ORIENTATION_LANDSCAPE under pref_screen_portrait,
        // sets pref_screen_unlock false, and the menu then offers unlocking.
        RuntimeEnvironment.setQualifiers("+land");
        Activity list = list();
        click(list, R.id.menu_item_lock_screen_rotation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, list.getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, PreferenceUtils.getInt(app(), "pref_screen_portrait"));
        assertFalse(PreferenceUtils.getBoolean(app(), "pref_screen_unlock"));
        assertEquals(app().getString(R.string.show_unlock_screen),
                menu(list).findItem(R.id.menu_item_lock_screen_rotation).getTitle());
    }

    @Test
    public void helpAndAboutTheApp() {
        Activity list = list();
        // The about dialog has to show version 1.1 and the platform release; the failure message
        // lists every text found.
        click(list, R.id.menu_item_about_app);
        List<String> about = texts(latestDialog().getWindow().getDecorView());
        assertTrue(about.toString(), about.containsAll(List.of("1.1", Build.VERSION.RELEASE)));

        // Help opens HelpActivity, whose fragment container holds help_text.
        click(list, R.id.menu_item_help);
        Activity help = Robolectric.buildActivity(HelpActivity.class, nextStarted(HelpActivity.class)).setup().get();
        assertTrue(texts(help.findViewById(R.id.fragment_container)).contains(app().getString(R.string.help_text)));
    }

    @Test
    public void scannerFailuresToastAndBluetoothOffReturnsToMain() {
        Activity list = list();
        // Code 9 only toasts and the list stays open; code 170 toasts, restarts MainActivity and
        // finishes the list.
        app().sendBroadcast(new Intent("com.talvator.onboardspeedo.scanning_failed").putExtra("failureCode", 9));
        idle(0);
        assertEquals(app().getString(R.string.scanner_timedout), ShadowToast.getTextOfLatestToast());
        app().sendBroadcast(new Intent("com.talvator.onboardspeedo.scanning_failed").putExtra("failureCode", 170));
        idle(0);
        assertEquals(app().getString(R.string.error_bt_turned_off), ShadowToast.getTextOfLatestToast());
        assertNotNull(nextStarted(MainActivity.class));
        assertTrue(list.isFinishing());
    }
}
