/*
 * Holds the state of one speedometer as plain mutable fields with getters and setters, identified
 * by a UUID fixed at construction. The no-argument and MAC-address constructors both delegate to
 * the UUID constructor with a random UUID, so each of them gives a fresh identity. No method
 * derives one field from another: totals, trips, speed statistics and calibration values are only
 * stored and returned, so callers must keep them consistent. The UUID also names the speedometer's
 * image file.
 */
package com.talvator.onboardspeedo;

import java.util.UUID;

/**
 * Speedometer data.
 */
public class Speedometer {

    /**
     * Null unless a setter fills it in, except through the MAC-address constructor, which sets it
     * to "New Speedometer".
     */
    private String name;
    /**
     * Identity of the speedometer, set once by the UUID constructor; SpeedometerDao matches rows
     * on its string form for update and delete, and getImageFileName builds on it.
     */
    private final UUID uuid;

    private double totalDistance = 0.0;
    private double tripA = 0.0;
    private double tripB = 0.0;
    private double speed = 0.0;
    private double maxSpeed = 0.0;
    /**
     * Stored independently of speedSum and speedCount: setting those does not recompute this
     * value, so a caller that wants it to equal speedSum / speedCount must set it too, e.g. a sum
     * of 120.0 over a count of 4.0 gives 30.0.
     */
    private double averageSpeed = 0.0;
    private double speedSum = 0.0;
    private double speedCount = 0.0;
    private boolean display = true;
    private boolean lowBattery = false;

    /**
     * Scale and wheelDiameter start at these defaults until a setter replaces them; nothing in
     * this class checks them for zero or negative input.
     */
    private double scale = 87.1;
    private String macAddress;
    private double wheelDiameter = 33.0;
    private double totalRevs = 0.0;
    private double baseRevs = 0.0;
    private double measurement = 0.0;
    private double split = 0.0;
    private boolean hold = false;
    private boolean real = true;
    private boolean newSpeedo = true;
    private double totalRunningTime = 0.0;
    private double baseRunningTime = 0.0;
    /**
     * Kept as a raw int; this class does not interpret its bits.
     */
    private int statusBytes = 0;

    /**
     * Gives a random UUID but leaves name and macAddress null.
     */
    public Speedometer() {
        this(UUID.randomUUID());
    }

    /**
     * Delegates to the UUID constructor first, because Java requires this(...) to be the first
     * statement, and then fills in the address and a placeholder name.
     */
    public Speedometer(final String macAddress) {
        this(UUID.randomUUID());

        this.name = "New Speedometer";
        this.macAddress = macAddress;
    }

    /**
     * The UUID must not be null, because getImageFileName and the DAO call toString on it.
     */
    public Speedometer(final UUID uuid) {
        this.uuid = uuid;
    }

    public double getAverageSpeed() {
        return averageSpeed;
    }

    public void setAverageSpeed(final double averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    public void setStatusBytes(final int statusBytes) {
        this.statusBytes = statusBytes;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setDisplay(final boolean display) {
        this.display = display;
    }

    public double getBaseRevs() {
        return baseRevs;
    }

    public void setBaseRevs(final double baseRevs) {
        this.baseRevs = baseRevs;
    }

    public void setMacAddress(final String macAddress) {
        this.macAddress = macAddress;
    }

    public void setHold(final boolean hold) {
        this.hold = hold;
    }

    public double getBaseRunningTime() {
        return baseRunningTime;
    }

    public void setBaseRunningTime(final double baseRunningTime) {
        this.baseRunningTime = baseRunningTime;
    }

    public void setLowBattery(final boolean lowBattery) {
        this.lowBattery = lowBattery;
    }

    public String getName() {
        return name;
    }

    public void setMaxSpeed(final double maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void setNewSpeedo(final boolean newSpeedo) {
        this.newSpeedo = newSpeedo;
    }

    public void setMeasurement(final double measurement) {
        this.measurement = measurement;
    }

    public void setReal(final boolean real) {
        this.real = real;
    }

    public boolean isDisplay() {
        return display;
    }

    public void setScale(final double scale) {
        this.scale = scale;
    }

    public boolean isHold() {
        return hold;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setSpeed(final double speed) {
        this.speed = speed;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setSpeedCount(final double speedCount) {
        this.speedCount = speedCount;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public void setSpeedSum(final double speedSum) {
        this.speedSum = speedSum;
    }

    public double getMeasurement() {
        return measurement;
    }

    public void setSplit(final double split) {
        this.split = split;
    }

    /**
     * Builds the name from the UUID alone, so it stays the same when the name or MAC address
     * changes; for UUID 123e4567-e89b-12d3-a456-426614174000 it returns
     * IMG_123e4567-e89b-12d3-a456-426614174000.jpg.
     */
    public String getImageFileName() {
        return "IMG_" + getUuid().toString() + ".jpg";
    }

    public void setTotalDistance(final double totalDistance) {
        this.totalDistance = totalDistance;
    }

    public void setTotalRevs(final double totalRevs) {
        this.totalRevs = totalRevs;
    }

    public boolean isReal() {
        return real;
    }

    public double getScale() {
        return scale;
    }

    public void setTotalRunningTime(final double totalRunningTime) {
        this.totalRunningTime = totalRunningTime;
    }

    public double getSpeed() {
        return speed;
    }

    public void setTripA(final double tripA) {
        this.tripA = tripA;
    }

    public double getSpeedCount() {
        return speedCount;
    }

    public void setTripB(final double tripB) {
        this.tripB = tripB;
    }

    public double getSpeedSum() {
        return speedSum;
    }

    public void setWheelDiameter(final double wheelDiameter) {
        this.wheelDiameter = wheelDiameter;
    }

    public double getSplit() {
        return split;
    }

    public int getStatusBytes() {
        return statusBytes;
    }

    public double getTotalDistance() {
        return totalDistance;
    }

    public double getTotalRevs() {
        return totalRevs;
    }

    public double getTotalRunningTime() {
        return totalRunningTime;
    }

    public double getTripA() {
        return tripA;
    }

    public double getTripB() {
        return tripB;
    }

    public double getWheelDiameter() {
        return wheelDiameter;
    }

    public boolean isLowBattery() {
        return lowBattery;
    }

    public boolean isNewSpeedo() {
        return newSpeedo;
    }

}
