/*
 * Feeds advertisement packets from a simulated speedometer to the running scanner and checks what
 * it stores: new records, distances in each unit system, speed and its decay, status bits and low
 * battery, and ignored packets. Each packet is found again by MAC through dao(), so assertions
 * read the stored record, not scanner state. Timing tests advance the clock with idle to reach the
 * speed-zeroing timer and the scan duty cycle.
 */
package com.talvator.onboardspeedo;

import static com.talvator.onboardspeedo.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.Menu;

import com.talvator.onboardspeedo_api22.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ScanningTest {

    /**
     * Every packet uses this address, so record() finds the single record by MAC.
     */
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * Expected values are built with this five-place pi.
     */
    private static final double PI = 3.14159;

    /**
     * JUnit makes a new test instance for each test, so the simulated counters start fresh every
     * time.
     */
    private final Obs1Speedometer car = new Obs1Speedometer(MAC);

    @Before
    public void setUp() throws Exception {
        reset();
    }

    private Speedometer record() {
        return dao().getByMacAddress(MAC);
    }

    @Test
    public void aNewSpeedometerIsStoredOpenedAndListed() {
        startScanner();
        Activity list = Robolectric.buildActivity(SpeedoListActivity.class,
                nextStarted(SpeedoListActivity.class)).setup().get();

        // The first packet creates the record, opens the pager with its UUID, and the pager toasts
        // that it is new.
        car.revolutions = 10000;
        car.drive(4, 600);
        Speedometer speedometer = record();
        Intent pager = nextStarted(SpeedoPagerActivity.class);
        assertEquals(speedometer.getUuid(), pager.getSerializableExtra("com.talvator.onboardspeedo.speedo_id"));
        Robolectric.buildActivity(SpeedoPagerActivity.class, pager).setup();
        assertEquals(app().getString(R.string.new_speedometer_toast), ShadowToast.getTextOfLatestToast());

        // After 500 ms the list shows the default name, the speed and the six-digit distance.
        idle(500);
        List<String> shown = texts(list.findViewById(R.id.speedo_recycler_view));
        // 10004 revolutions of a 33 in wheel are 16.4 miles; 600 ms a revolution is 19.6 mph.
        assertTrue(shown.toString(), shown.containsAll(List.of("New Speedometer", "20", "000016")));
    }

    @Test
    public void distancesFollowWheelDiameterScaleAndUnits() {
        startScanner();
        // A first packet sets the count; raising it to 999 and driving one more counts 1000
        // revolutions: 1000 × 3.14159 × 33 / 63360 ≈ 1.636 miles, and divided by the HO factor
        // 87.1 the split is about 1190 model inches.
        car.drive(0, 600);
        car.revolutions = 999;
        car.drive(1, 600);
        Speedometer miles = record();
        // Miles for the distances (full scale), model inches for split and measurement.
        assertNear(1000 * PI * 33 / 63360, miles.getTotalDistance());
        assertNear(1000 * PI * 33 / 63360, miles.getTripA());
        assertNear(1000 * PI * 33 / 63360, miles.getTripB());
        assertNear(1000 * PI * 33 / 87.1, miles.getSplit());
        assertNear(1000 * PI * 33 / 87.1, miles.getMeasurement());
        assertEquals(2, miles.getTotalRunningTime(), 0);

        // With hold on, the split stays while the measurement keeps counting: 99 added plus 1
        // driven gives 1100 revolutions.
        miles.setHold(true);
        dao().update(miles);
        car.revolutions += 99;
        car.drive(1, 600);
        assertNear(1000 * PI * 33 / 87.1, record().getSplit());
        assertNear(1100 * PI * 33 / 87.1, record().getMeasurement());
    }

    @Test
    public void metricDistancesAreKilometresAndModelCentimetres() {
        // Metric uses millimetres for the wheel: 1000 × 3.14159 × 838 / 1e6 ≈ 2.633 km, and at
        // scale 160 the split is about 1645 model cm.
        PreferenceUtils.putBoolean(app(), "pref_english", false);
        startScanner();
        car.drive(0, 600);
        Speedometer speedometer = record();
        speedometer.setWheelDiameter(838);
        speedometer.setScale(160);
        dao().update(speedometer);
        car.revolutions = 999;
        car.drive(1, 600);

        assertNear(1000 * PI * 838 / 1e6, record().getTotalDistance());
        assertNear(1000 * PI * 838 / 160 / 10, record().getSplit());
        // 2.63 m a revolution in 0.6 s is 31.6 km/h.
        assertNear(PI * 838 / 160 / 10 / 600 * 7.2e6 * 160 / 1e5, record().getSpeed());
    }

    @Test
    public void speedComesFromTimeoutDecaysSnapsToZeroAndResets() {
        startScanner();
        // The HO factor 87.1 cancels, leaving 3.14159 × 33 / 600 × 7.2e6 / 63360 ≈ 19.6 mph for
        // one revolution every 600 ms.
        double full = PI * 33 / 87.1 / 600 * 7.2e6 * 87.1 / 63360;
        car.drive(4, 600);
        assertNear(full, record().getSpeed());
        assertNear(full, record().getMaxSpeed());
        assertNear(full, record().getAverageSpeed());

        // Packets with no revolutions stretch the interval by 1200 ms each.
        car.drive(0, 600);
        // The interval grows to 1800 ms, so speed is a third of full; the sum gains full/3 and the
        // average stays sum over count.
        assertNear(full * 600 / 1800, record().getSpeed());
        assertNear(full, record().getMaxSpeed());
        Speedometer speedometer = record();
        assertNear(full + full / 3, speedometer.getSpeedSum());
        assertNear(speedometer.getSpeedSum() / speedometer.getSpeedCount(), speedometer.getAverageSpeed());
        car.drive(0, 600);
        // A second empty packet makes 3000 ms, a fifth of full.
        assertNear(full * 600 / 3000, record().getSpeed());
        car.drive(0, 600);
        // At 4200 ms the speed would be about 2.8 mph, under 3, so it reads 0.
        assertEquals(0.0, record().getSpeed(), 0);

        // A timeout too long for 3 mph snaps to 0.
        car.drive(1, 5000);
        // One revolution in 5000 ms would be about 2.4 mph.
        assertEquals(0.0, record().getSpeed(), 0);

        car.drive(4, 600);
        // An edit made after the last packet outlives the timer that zeroes the speed.
        Speedometer edited = record();
        edited.setMaxSpeed(0);
        dao().update(edited);
        // The zeroing timer fires between 2900 and 3100 ms after the last packet.
        idle(2900);
        assertNear(full, record().getSpeed());
        idle(200);
        assertEquals(0.0, record().getSpeed(), 0);
        assertEquals(0.0, record().getMaxSpeed(), 0);

        // A speedometer deleted before the timer fires has nothing to zero.
        car.drive(4, 600);
        // Deleting the record first leaves the timer nothing to zero, and it must not recreate it.
        dao().delete(record());
        idle(3100);
        assertEquals(null, record());
    }

    @Test
    public void statusNibbleAndLowBattery() {
        startScanner();
        // The nibble a packet fills depends on packetId: id 2 puts 5 at 0x500, then id 8 adds 3 in
        // the lowest nibble while the earlier one is kept, giving 0x503; low battery follows the
        // latest packet.
        car.packetId = 2;
        car.status = 5;
        car.lowBattery = true;
        car.advertise();
        assertEquals(0x500, record().getStatusBytes());
        assertTrue(record().isLowBattery());

        car.packetId = 8;
        car.status = 3;
        car.lowBattery = false;
        car.advertise();
        assertEquals(0x503, record().getStatusBytes());
        assertFalse(record().isLowBattery());
    }

    @Test
    public void repeatedShortAndZeroPacketsChangeNothing() {
        startScanner();
        car.drive(4, 600);
        UUID uuid = record().getUuid();
        double distance = record().getTotalDistance();
        // Neither a plain advertise with 50 more revolutions nor 28- and 31-byte zero-filled
        // packets may change the distance or add a record.
        car.revolutions += 50;
        car.advertise();
        car.advertise(new byte[28]);
        car.advertise(new byte[31]);
        assertEquals(distance, dao().getByUuid(uuid).getTotalDistance(), 0);
        assertEquals(1, dao().getAll().size());
    }

    @Test
    public void scanDutyCycleAndBlinkingIndicator() {
        startScanner();
        Activity list = Robolectric.buildActivity(SpeedoListActivity.class,
                nextStarted(SpeedoListActivity.class)).setup().get();
        Menu menu = menu(list);
        Set<BluetoothAdapter.LeScanCallback> callbacks =
                shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks();
        // At 1600 ms the indicator is on and the scanning item visible; 1000 ms later it is
        // hidden.
        idle(1600);
        assertTrue(BleScannerService.blinkState);
        assertTrue(menu.findItem(R.id.menu_item_scanning).isVisible());
        idle(1000);
        assertFalse(menu.findItem(R.id.menu_item_scanning).isVisible());

        // Idling totals 600000 ms, ten minutes, with no scan callback registered; 500 ms later
        // exactly one is back.
        idle(10 * 60 * 1000 - 2600);
        assertTrue(callbacks.isEmpty());
        idle(500);
        assertEquals(1, callbacks.size());
    }

    @Test
    public void bluetoothOffBroadcastsFailureAndStops() {
        BleScannerService service = startScanner();
        // Bluetooth turning off makes the scanner broadcast failure code 170, stop itself and
        // clear isRunning.
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle(0);
        Intent failure = shadowOf(app()).getBroadcastIntents().stream()
                .filter(i -> "com.talvator.onboardspeedo.scanning_failed".equals(i.getAction()))
                .findFirst().get();
        assertEquals(170, failure.getIntExtra("failureCode", 0));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(BleScannerService.isRunning);
    }

    @Test
    public void withoutAnAdapterBluetoothOnAndDestroyLeaveTheServiceWhole() {
        // The service is only created, not started; a Bluetooth-on broadcast and destroy must pass
        // without failing, leaving isRunning false.
        ServiceController<BleScannerService> service = Robolectric.buildService(BleScannerService.class).create();
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle(0);
        service.destroy();
        assertFalse(BleScannerService.isRunning);
    }
}
