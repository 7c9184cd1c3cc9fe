/*
 * Runs a background Bluetooth LE scan that turns advertisements from devices named "OBS1" into
 * updates of stored Speedometer records. onCreate starts the scan, a Handler duty cycle that stops
 * it after ten minutes and restarts it 500 ms later, and a one-second blink toggle. A receiver
 * ends the service when Bluetooth turns off. Each advertisement passes through the scan callback,
 * which looks up or inserts the speedometer by MAC address, keeps a per-device ScanState, decodes
 * the payload into distance, status and speed, and writes the record back. A per-device timer
 * zeroes the stored speed after three seconds without advertisements.
 */
package com.talvator.onboardspeedo;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.talvator.onboardspeedo_api22.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

//The BleScannerService requires a continuous BLE scan using BluetoothAdapter
//startLeScan()
//the BleScannerService uses a Handler to configure the scan duty cycle.
//The scan is set for 10 minutes on and 500 milliseconds off.
public class BleScannerService extends Service {

    /**
     * Speedometer storage used by the scan callback and the speed reset timer; it is assigned in
     * onCreate only after scanning has already been started.
     */
    private SpeedometerDao dataStore;

    private Handler scanHandler;    //Handler used for the scan duty cycle

    /**
     * Read by MainActivity.onResume to decide whether to open the speedometer list; true from
     * onCreate until Bluetooth turns off or onDestroy runs.
     */
    public static boolean isRunning = false;

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Flipped every blinkIntervalMs by blinkRunnable and forced back to false in onDestroy.
     */
    public static boolean blinkState = false;
    private Handler blinkHandler;
    private Runnable blinkRunnable;
    private long blinkIntervalMs = TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS);

    /**
     * Read once in onCreate; chooses between the English and metric divisors and speed thresholds
     * used in the scan callback.
     */
    private boolean isEnglishUnits;

    /**
     * Length of each scan-on phase of the duty cycle, 600000 ms.
     */
    private long scanIntervalMs = TimeUnit.MILLISECONDS.convert(10, TimeUnit.MINUTES);

    private Runnable stopScanRunnable, startScanRunnable;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        isRunning = true;

        // Only API 26 and above get the foreground notification, and it relies on the channel that
        // MainActivity registers under CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this,  MainActivity.CHANNEL_ID);
            builder.setContentTitle("BCE RollBy OnBoard Speedometer Scanning");
            builder.setSmallIcon(R.drawable.logo);
            Notification notification = builder.build();
            int NOTIFICATION_ID = 1;
            startForeground(NOTIFICATION_ID, notification);
        }

        //kind of a hack to get the speedometer list view to front
        Intent speedoListActivity = new Intent(this, SpeedoListActivity.class);
        speedoListActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(speedoListActivity);

        // Shares the adapter MainActivity obtained; if it is null, the service keeps running but
        // starts neither the scan nor the duty cycle.
        bluetoothAdapter = MainActivity.sBluetoothAdapter;

        //register for bluetooth off notification
        final IntentFilter btEventIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothStateReceiver, btEventIntentFilter);

        isEnglishUnits = PreferenceUtils.getBoolean(this, "pref_english");
        if (bluetoothAdapter != null) {
            // startScan runs before scheduleScanCycles, so the first ten-minute phase is already
            // scanning when the first stop is posted.
            startScan();
            scheduleScanCycles();    //set up a duty cycle for the scan
        }

        dataStore = SpeedometerDao.getInstance(this);

        // Replaces the static per-device list, so state from an earlier service instance is
        // dropped.
        scanStates = new ArrayList<ScanState>();

        startBlinkTimer();
    }

    /**
     * Handles adapter state changes for the life of the service; registered in onCreate and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action != null) {
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        // MainActivity's failure receiver maps code 170 to its Bluetooth-off
                        // message and restarts itself.
                        case BluetoothAdapter.STATE_OFF:
                            //shutdown everything gracefully
                            broadcastScanFailure(170);

                            // isRunning is cleared before stopSelf so MainActivity.onResume no
                            // longer treats the service as running.
                            isRunning = false;
                            stopSelf();
                            break;

                        // Resumes scanning without rescheduling the duty cycle, when the service
                        // has an adapter.
                        case BluetoothAdapter.STATE_ON:
                            if (bluetoothAdapter != null) startScan();
                            break;
                    }
                }
            }
        }
    };

    /**
     * Per-device decoding state keyed by MAC address: the last packet header seen, the interval
     * and timeout used for speed, and the Handler that runs the delayed speed reset. Both times
     * start at 12000 ms and return there whenever speed drops to zero.
     */
    private class ScanState {
        private String address = null;
        /**
         * Starts at -1, so a device's first packet is decoded unless its header byte is also -1.
         */
        private byte lastHeader = -1;
        private int intervalMs = 12000;
        private int timeoutMs = 12000;
        private Handler resetHandler = null;

        private ScanState(String address) {
            this.address = address;
        }
    }

    /**
     * Searched linearly by address on every advertisement; entries are added but never removed.
     */
    private static List<ScanState> scanStates;

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] advertisingData) {
            byte [] bytes = new byte[14];  //byte array used to process advertising data
            byte packetId;
            int tripRevs, tripRevMask, statusError;

            String deviceName = device.getName();

            if (deviceName != null) {
                // Only devices whose name is exactly "OBS1" are handled; every other advertisement
                // is ignored.
                if (deviceName.equals("OBS1")) {
                    String deviceAddress = device.getAddress();
                    Speedometer speedo = dataStore.getByMacAddress(deviceAddress);

                    ScanState scanState = null;

                    // An unknown address is stored as a new Speedometer and its pager screen is
                    // opened at once.
                    if (speedo == null) {
                        speedo = new Speedometer(deviceAddress);
                        dataStore.insert(speedo);

                        Intent newSpeedo = SpeedoPagerActivity.newIntent(getApplicationContext(), speedo.getUuid());
                        newSpeedo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(newSpeedo);
                    }
                    for (ScanState s : scanStates) {
                        if (s.address.equals(speedo.getMacAddress())) {
                            scanState = s;
                            break;
                        }
                    }

                    if (scanState == null) {
                        scanState = new ScanState(deviceAddress);
                        scanStates.add(scanState);
                    }

                    // Runs before the payload checks, so even short or all-zero advertisements
                    // postpone the speed reset.
                    resetSpeedAfterDelay(scanState, speedo);

                    int i = 15;
                    boolean dataIsZero = true;

                    // The payload is the 14 bytes starting at offset 15, so at least 29 bytes are
                    // needed; null or shorter data ends processing here.
                    if (advertisingData == null || advertisingData.length < i + bytes.length) return;

                    //check if all data in this section are zero
                    for (int k = 0; k < bytes.length; k++) {
                        bytes[k] = advertisingData[i++];
                        if (bytes[k] != 0) dataIsZero = false;
                    }

                    // An all-zero payload is skipped without touching the stored record.
                    if (dataIsZero) return;

                        packetId = bytes[0];

                        // A repeated header byte means the same packet was heard again, so a
                        // packet is decoded only when its header differs from the last one.
                        if (packetId != scanState.lastHeader) {
                            scanState.lastHeader = packetId;
                            tripRevMask = 0xF;
                            // Byte 1 packs trip revolutions in bits 0-2, a 4-bit status in bits
                            // 3-6 and the low-battery flag in bit 7.
                            tripRevs = bytes[1] & 0x07; //bits 0,1, and 2
                            statusError = (bytes[1] & 0x78) >> 3;
                            // The low 3 bits of byte 0 pick which nibble of the stored status this
                            // packet replaces. For example, a value of 2 shifts the mask to 0xF00
                            // and the new status into bits 8-11, and the stored status outside the
                            // mask is kept.
                            for (int j = 0; j < (bytes[0] & 0x07) ; j++ ) { tripRevMask <<= 4; statusError <<= 4; }
                            statusError |= speedo.getStatusBytes() & ~tripRevMask;

                            speedo.setStatusBytes(statusError);

                            if ((bytes[1] & 0x80) != 0) speedo.setLowBattery(true);
                            else speedo.setLowBattery(false);

                            double storedSpeed, correctedSpeed;
                            double revs, revDifference, revBase, distanceChange, scaledDistance;
                            double mileage, threshold;
                            // Circumference per revolution divided by scale; the metric branch
                            // divides it by a further 10.
                            double wheelCircum = 3.14159 * speedo.getWheelDiameter() / speedo.getScale();

                            // The divisor mileage * threshold is 63360 for English units and
                            // 100000 for metric.
                            if (isEnglishUnits) { threshold = 5280; mileage = 12;}
                            else { threshold = 1000; wheelCircum /= 10.0; mileage = 100; }

                            // revBase below equals the previously stored total revolutions, so
                            // distanceChange covers only the revolutions counted since the last
                            // decoded packet.
                            revDifference = speedo.getTotalRevs() - speedo.getBaseRevs();
                            // Bytes 2-5 form a big-endian 32-bit revolution count; for example, 00
                            // 00 01 02 gives 258.
                            revs = (bytes[2] & 0xFF) << 24;
                            revs += (bytes[3] & 0xFF) << 16;
                            revs += (bytes[4] & 0xFF) << 8;
                            revs += bytes[5] & 0xFF;

                            speedo.setTotalRevs(revs);

                            revBase = speedo.getBaseRevs() + revDifference;
                            distanceChange = ((revs - revBase) * wheelCircum);
                            // Scale cancels against wheelCircum. With English units, a wheel
                            // diameter of 10 and 10 new revolutions, the added distance is 3.14159
                            // * 10 * 10 / 63360, about 0.005.
                            scaledDistance = speedo.getScale() * distanceChange / (mileage * threshold);

                            speedo.setTotalDistance(speedo.getTotalDistance() + scaledDistance);

                            speedo.setTripA(speedo.getTripA() + scaledDistance);
                            speedo.setTripB(speedo.getTripB() + scaledDistance);
                            // split and measurement accumulate the unscaled distance
                            if (!speedo.isHold()) speedo.setSplit(speedo.getSplit() + distanceChange);
                            speedo.setMeasurement(speedo.getMeasurement() + distanceChange);

                            // Bytes 10-13 form a big-endian 32-bit running time that is stored as
                            // is.
                            speedo.setTotalRunningTime(((bytes[10] & 0xFF) << 24) + ((bytes[11] & 0xFF) << 16) + ((bytes[12] & 0xFF) << 8) + (bytes[13] & 0xFF));

                            // With no trip revolutions and a nonzero speed, each packet adds 1200
                            // ms to intervalMs. Once that passes timeoutMs, the speed is
                            // recomputed from the growing interval, so it decays toward zero.
                            if (tripRevs == 0) {
                                storedSpeed = speedo.getSpeed();
                                if (storedSpeed != 0) {
                                    scanState.intervalMs += 1200.0;

                                    correctedSpeed = storedSpeed;
                                    if (scanState.intervalMs > scanState.timeoutMs) {
                                        // Uses the same formula as the timed branch but with
                                        // intervalMs. For example, a timeout and interval of 1000
                                        // ms become an interval of 2200 after one packet, which
                                        // lowers the speed.
                                        correctedSpeed = (wheelCircum / scanState.intervalMs) * 7.2E06 * speedo.getScale() / (mileage * threshold);
                                    }

                                    double threshVal = 5.0;
                                    if (isEnglishUnits) threshVal = 3.0;

                                    // Below 3 (English) or 5 (metric), the speed is reported as
                                    // zero and both times return to 12000 ms.
                                    if (correctedSpeed < threshVal) {
                                        scanState.timeoutMs = 12000;
                                        scanState.intervalMs = 12000;
                                        correctedSpeed = 0;
                                    }

                                    speedo.setSpeed(correctedSpeed);

                                    if (speedo.getSpeed() > speedo.getMaxSpeed()) speedo.setMaxSpeed(speedo.getSpeed());

                                    // The running average uses the old sum and count plus this
                                    // speed before those two are updated.
                                    speedo.setAverageSpeed((speedo.getSpeedSum() + speedo.getSpeed()) / (speedo.getSpeedCount() + 1));
                                    speedo.setSpeedSum(speedo.getSpeedSum() + speedo.getSpeed());
                                    speedo.setSpeedCount(speedo.getSpeedCount() + 1);
                                }
                            } else {
                                // Bytes 8-9 and 6-7 are big-endian 16-bit interval and timeout
                                // values, and the timeout is raised to at least the interval.
                                scanState.intervalMs = ((bytes[8] & 0xFF) << 8) + (bytes[9] & 0xFF);
                                scanState.timeoutMs = ((bytes[6] & 0xFF) << 8) + (bytes[7] & 0xFF);

                                if (scanState.timeoutMs < scanState.intervalMs) scanState.timeoutMs = scanState.intervalMs;

                                // Timeouts under 50 ms leave speed, maximum and average unchanged.
                                // With English units, diameter 10 and scale 1, a 1000 ms timeout
                                // gives 31.4159 / 1000 * 7.2E06 / 63360, about 3.57, which is
                                // kept; 2000 ms gives about 1.79, which is below 3 and becomes
                                // zero.
                                if (scanState.timeoutMs >= 50) {
                                    correctedSpeed = (wheelCircum / scanState.timeoutMs) * 7.2E06 * speedo.getScale() / (mileage * threshold);

                                    double threshVal = 5.0;
                                    if (isEnglishUnits) threshVal = 3.0;

                                    if (correctedSpeed < threshVal) {
                                        scanState.timeoutMs = 12000;
                                        scanState.intervalMs = 12000;
                                        correctedSpeed = 0;
                                    }

                                    speedo.setSpeed(correctedSpeed);

                                    if (speedo.getSpeed() > speedo.getMaxSpeed()) speedo.setMaxSpeed(speedo.getSpeed());

                                    speedo.setAverageSpeed((speedo.getSpeedSum() + speedo.getSpeed()) / (speedo.getSpeedCount() + 1));
                                    speedo.setSpeedSum(speedo.getSpeedSum() + speedo.getSpeed());
                                    speedo.setSpeedCount(speedo.getSpeedCount() + 1);
                                }
                            }
                            // The record is written only when a new header was decoded.
                            dataStore.update(speedo);
                        }
                }
            }
        }
    };

    /**
     * MainActivity's scanningFailureReceiver listens for this action and reads the failureCode
     * extra.
     */
    private void broadcastScanFailure(int failureCode) {
        final Intent scanningFailureIntent = new Intent();
        scanningFailureIntent.setAction("com.talvator.onboardspeedo.scanning_failed");
        scanningFailureIntent.putExtra("failureCode", failureCode);
        sendBroadcast(scanningFailureIntent);
    }


    /**
     * Each call cancels the device's pending reset and schedules a new one 3000 ms later on the
     * main looper, so the stored speed drops to zero only after three seconds without any
     * advertisement from that device. The reset reloads the record by UUID, changes only its
     * speed, and returns timeoutMs to 12000 ms.
     */
    private void resetSpeedAfterDelay(final ScanState scanState, final Speedometer speedo) {
        Handler resetHandler = scanState.resetHandler;

        if (resetHandler == null) {
            resetHandler = new Handler(Looper.getMainLooper());
            scanState.resetHandler = resetHandler;
        } else {
            resetHandler.removeCallbacksAndMessages(null);
        }

        Runnable r = new Runnable() {
            public void run() {
                Speedometer stored = dataStore.getByUuid(speedo.getUuid());
                if (stored != null) {
                    stored.setSpeed(0.0);
                    //TODO:  doesn't handled avgSpeed
                    dataStore.update(stored);
                }
                scanState.timeoutMs = 12000;
            }
        };

        resetHandler.postDelayed(r, 3000);
    }

    private void startScan() {
        bluetoothAdapter.startLeScan(leScanCallback);
    }

    /**
     * Builds two runnables that post each other on scanHandler: the stop runs scanIntervalMs after
     * a start, and the next start runs 500 ms after the stop. Both check the adapter before
     * touching it.
     */
    private void scheduleScanCycles() {
        scanHandler = new Handler();

        //Adding the duty cycle runnables...
        startScanRunnable = new Runnable() {
            @Override
            public void run() {
                if (bluetoothAdapter != null) {
                    startScan();
                }
                scanHandler.postDelayed(stopScanRunnable, scanIntervalMs);
            }
        };

        stopScanRunnable = new Runnable() {
            @Override
            public void run() {
                if (bluetoothAdapter != null) bluetoothAdapter.stopLeScan(leScanCallback);
                scanHandler.postDelayed(startScanRunnable, 500);
            }
        };

        // ...and kick things off, leaving the rest to the handler
        scanHandler.postDelayed(stopScanRunnable, scanIntervalMs);  //first scan is continuous
    }

    /**
     * Toggles blinkState every blinkIntervalMs (1000 ms) by reposting itself until onDestroy
     * removes it.
     */
    private void startBlinkTimer() {
        blinkHandler = new Handler();

        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                blinkState = !blinkState;
                blinkHandler.postDelayed(blinkRunnable, blinkIntervalMs);
            }
        };

        blinkHandler.postDelayed(blinkRunnable, blinkIntervalMs);
    }

    @Override
    public void onDestroy() {
        // Clears the static flags, stops scanning, cancels the blink and duty-cycle runnables,
        // unregisters the Bluetooth receiver and cancels every pending speed reset.
        isRunning = false;
        blinkState = false;

        if (bluetoothAdapter != null) //not that it should be null at this point...
            bluetoothAdapter.stopLeScan(leScanCallback);

        blinkHandler.removeCallbacks(blinkRunnable);
        // Both runnables are removed so neither can repost the other after the scan stops. There
        // is no duty cycle when the service started without an adapter.
        if (scanHandler != null) {
            scanHandler.removeCallbacks(stopScanRunnable);  // Killing the duty cycle
            scanHandler.removeCallbacks(startScanRunnable); // to make sure not to restart the scan below
        }
        unregisterReceiver(bluetoothStateReceiver);

        // Each state got its resetHandler right after being added to the list, so none is null
        // here.
        for (ScanState s : scanStates) {
            s.resetHandler.removeCallbacksAndMessages(null);
        }

        super.onDestroy();
    }
}
