/*
 * Drives the start-up screen, MainActivity, through each gate it checks before scanning: a
 * Bluetooth adapter, the location permission, the location setting, Bluetooth being enabled, the
 * first-run welcome and an already running scanner. Each test sets the emulated system state,
 * builds the activity under Robolectric, then asserts on toasts, dialogs, started intents and
 * whether the activity is finishing. Permission and settings results are handed back by hand
 * through onRequestPermissionsResult and receiveResult after the request has been recorded.
 * Scanner failure broadcasts and the stub service are checked the same way.
 */
package com.talvator.onboardspeedo;

import static com.talvator.onboardspeedo.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.talvator.onboardspeedo_api22.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /**
     * Resolves a string resource, so assertions compare against the wording the app shows rather
     * than a hard-coded copy.
     */
    private static String text(final int id) {
        return app().getString(id);
    }

    @Test
    public void launchWithEverythingInPlaceStartsTheScannerWhichShowsTheList() {
        // With everything in place, the scanner runs, registers the notification channel and opens
        // the list, which shows its empty-state view.
        startScanner();
        assertTrue(BleScannerService.isRunning);
        assertNotNull(app().getSystemService(NotificationManager.class).getNotificationChannel(MainActivity.CHANNEL_ID));
        // The list is built from the intent the scanner actually started, so the real launch path
        // is checked.
        Activity list = Robolectric.buildActivity(SpeedoListActivity.class,
                nextStarted(SpeedoListActivity.class)).setup().get();
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_speedos_text_view).getVisibility());
    }

    @Test
    public void noBluetoothAdapterToastsAndLeaves() {
        // Without an adapter, MainActivity has to toast and finish before it asks for anything
        // else.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(ShadowToast.showedToast(text(R.string.error_ble_not_supported)));
        assertTrue(main.isFinishing());
    }

    @Test
    public void locationPermissionIsAskedForThenGrantRestartsAndDenialLeaves() {
        // Bluetooth is enabled but location is not granted, so an explanation dialog comes first;
        // its positive button leads to the runtime request, and idle(0) runs the posted work so
        // the request is recorded.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // No service may start while the permission answer is pending.
        assertNull(shadowOf(app()).getNextStartedService());

        // Request code 3 is delivered by hand; a grant restarts MainActivity and finishes this
        // instance.
        main.onRequestPermissionsResult(3, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertNotNull(nextStarted(MainActivity.class));
        assertTrue(main.isFinishing());

        // A fresh instance takes the denial, so the first instance's finishing state cannot mask
        // the result.
        MainActivity denied = Robolectric.buildActivity(MainActivity.class).setup().get();
        denied.onRequestPermissionsResult(3, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.showedToast(text(R.string.error_loc_not_allowed_leaving)));
        assertTrue(denied.isFinishing());
    }

    @Test
    public void locationOffOpensItsSettingsAndStillOffLeaves() {
        grantLocationAndBluetooth();
        // Location mode off with permission and Bluetooth granted makes MainActivity open the
        // location settings for a result; a cancelled result with location still off toasts and
        // leaves.
        Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(ShadowToast.showedToast(text(R.string.error_loc_not_enabled_leaving)));
        assertTrue(main.isFinishing());
    }

    @Test
    public void locationLostOnTheSpeedometerOrMeasurementScreenReturnsToMainOnce() {
        grantLocationAndBluetooth();
        UUID id = stored("Car 42").getUuid();
        // Both screens that watch the location setting get the same check: location is on during
        // setup, then turned off, and within 250 ms the screen restarts MainActivity and finishes.
        // After destroy, a further 500 ms must start nothing, so the watcher stops with the screen
        // instead of firing again.
        for (ActivityController<? extends Activity> screen : Arrays.asList(
                Robolectric.buildActivity(SpeedoPagerActivity.class, SpeedoPagerActivity.newIntent(app(), id)),
                Robolectric.buildActivity(MeasurementActivity.class, MeasurementActivity.newIntent(app(), id)))) {
            Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
            menu(screen.setup().get());
            Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_OFF);
            idle(250);
            assertNotNull(nextStarted(MainActivity.class));
            assertTrue(screen.get().isFinishing());
            // The lifecycle is walked in order, as the system would after finish().
            screen.pause().stop().destroy();
            idle(500);
            assertNull(nextStarted(MainActivity.class));
        }
    }

    @Test
    public void bluetoothOffAsksToEnableAndRefusalLeaves() {
        // Only location is granted; Bluetooth stays disabled, so MainActivity asks to enable it
        // and RESULT_CANCELED stands for a refusal.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent enable = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());

        shadowOf(main).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertTrue(ShadowToast.showedToast(text(R.string.error_bt_not_enabled_leaving)));
        assertTrue(main.isFinishing());
    }

    @Test
    public void returningWhileTheScannerRunsOpensTheList() {
        startScanner();
        // The scanner's own list launch is consumed first, so the later assertion sees only the
        // one MainActivity causes.
        nextStarted(SpeedoListActivity.class);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(nextStarted(SpeedoListActivity.class));
    }

    @Test
    public void firstRunOpensTheWelcomeScreenOnce() {
        // The first launch opens WelcomeActivity and stores version number 2; the second launch
        // finds it stored and opens nothing, and the welcome screen's container holds
        // welcome_text.
        grantLocationAndBluetooth();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(nextStarted(WelcomeActivity.class));
        assertEquals(2, PreferenceUtils.getInt(app(), "pref_version_number"));

        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(nextStarted(WelcomeActivity.class));

        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertTrue(texts(welcome.findViewById(R.id.fragment_container)).contains(text(R.string.welcome_text)));
    }

    @Test
    public void scannerFailuresToastAndBluetoothOffRestarts() {
        grantLocationAndBluetooth();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Earlier launches are cleared, so the only MainActivity restart found afterwards comes
        // from code 170.
        shadowOf(app()).clearNextStartedActivities();
        // Code 9 gives the timed-out toast, 42 the unknown-error toast, and 170 the Bluetooth-off
        // toast, which, sent last, is the latest one and also restarts MainActivity.
        for (int code : new int[] {9, 42, 170}) {
            app().sendBroadcast(new Intent("com.talvator.onboardspeedo.scanning_failed")
                    .putExtra("failureCode", code));
            idle(0);
        }
        assertEquals(3, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast(text(R.string.scanner_timedout)));
        assertTrue(ShadowToast.showedToast(text(R.string.scanner_error_unknown)));
        assertEquals(text(R.string.error_bt_turned_off), ShadowToast.getTextOfLatestToast());
        assertNotNull(nextStarted(MainActivity.class));
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void btStubServiceToastsGoesForegroundAndToastsOnDestroy() {
        // BtStubService toasts on create, goes foreground with a notification, and toasts again on
        // destroy; the exact strings are asserted.
        ServiceController<BtStubService> stub = Robolectric.buildService(BtStubService.class).create();
        assertEquals("The new Service was Created", ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(stub.get()).getLastForegroundNotification());
        stub.destroy();
        assertEquals("Service Destroyed", ShadowToast.getTextOfLatestToast());
    }
}
