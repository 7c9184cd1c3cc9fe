package com.talvator.onboardspeedo;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * Stand-in for the OBS1 on-board speedometer, a Bluetooth LE device that can't be had here. Given
 * its counters, it builds the advertising packet that BleScannerService decodes (14 bytes at
 * offset 15, fields big-endian) and hands it to the scan callbacks that the app registered with
 * Robolectric's Bluetooth adapter, from a device named "OBS1" with its MAC address.
 */
public class Obs1Speedometer {
    public int packetId;
    /** Revolutions in this packet's window, 0 to 7. */
    public int tripRevs;
    /** The status nibble that the low 3 bits of the packet id place. */
    public int status;
    public boolean lowBattery;
    public long revolutions;
    public int timeoutMs;
    public int intervalMs;
    public long runningTime;

    private final BluetoothDevice device;

    public Obs1Speedometer(final String macAddress) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
        shadowOf(device).setName("OBS1");
    }

    /** A car running for one more packet: new id, the given revolutions and their timing. */
    public void drive(final int revs, final int timeoutMs) {
        packetId++;
        tripRevs = Math.min(revs, 7);
        revolutions += revs;
        this.timeoutMs = timeoutMs;
        this.intervalMs = timeoutMs;
        runningTime++;
        advertise();
    }

    public void advertise() {
        advertise(advertisingData());
    }

    /** Delivers any advertising data, as the radio would, to every registered scan callback. */
    public void advertise(final byte[] advertisingData) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, -60, advertisingData);
        }
    }

    /**
     * 31 bytes: flags, the complete local name "OBS1", then manufacturer data whose last 14 bytes
     * (offset 15) are the packet.
     */
    public byte[] advertisingData() {
        byte[] data = new byte[31];
        put(data, 0, 0x020106, 3);
        data[3] = 5;
        data[4] = 0x09;
        System.arraycopy("OBS1".getBytes(), 0, data, 5, 4);
        data[9] = 21;
        data[10] = (byte) 0xFF;
        put(data, 11, 0xFFFF, 2);
        data[15] = (byte) packetId;
        data[16] = (byte) ((tripRevs & 0x07) | (status & 0x0F) << 3 | (lowBattery ? 0x80 : 0));
        put(data, 17, revolutions, 4);
        put(data, 21, timeoutMs, 2);
        put(data, 23, intervalMs, 2);
        put(data, 25, runningTime, 4);
        return data;
    }

    private static void put(final byte[] data, final int offset, final long value, final int length) {
        for (int i = 0; i < length; i++) {
            data[offset + i] = (byte) (value >> (8 * (length - 1 - i)));
        }
    }
}
