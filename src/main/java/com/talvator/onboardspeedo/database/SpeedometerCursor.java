/*
 * Turns the current row of a speedometers query into a Speedometer by reading each column by name
 * and passing the value to the matching setter. The cursor must already be positioned on a row
 * when toSpeedometer is called. A name missing from the table gives getColumnIndex a result of -1,
 * and the read then fails, so these names must match the ones DatabaseHelper creates.
 */
package com.talvator.onboardspeedo.database;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.talvator.onboardspeedo.Speedometer;

import java.util.UUID;

/**
 * Wraps a cursor over the speedometers table.
 */

public class SpeedometerCursor extends CursorWrapper {

  public SpeedometerCursor(Cursor c) { super(c); }

  /**
   * Converts a cursor to a speedometer.
   * @return new speedometer
   */
  public Speedometer toSpeedometer() {
    // UUID.fromString at the constructor throws if this text is null or not in UUID form, so each
    // stored row needs a well-formed uuid.
    String uuidString = getString(getColumnIndex("uuid"));
    String name = getString(getColumnIndex("car_number"));
    String macAddress = getString(getColumnIndex("mac_address"));
    double totalDistance = getDouble(getColumnIndex("total_distance"));
    double tripA = getDouble(getColumnIndex("trip_a"));
    double tripB = getDouble(getColumnIndex("trip_b"));
    double speed = getDouble(getColumnIndex("speed"));
    double max = getDouble(getColumnIndex("max_speed"));
    double ave = getDouble(getColumnIndex("ave_speed"));
    double speedSum = getDouble(getColumnIndex("speed_sum"));
    // speed_count is read as a double, not as a whole-number count.
    double speedCount = getDouble(getColumnIndex("speed_count"));

    // Booleans are stored as integers, and any value above zero counts as true. For example, 1
    // gives true, while 0 or -1 gives false.
    boolean displayA = getInt(getColumnIndex("display_a")) > 0;
    boolean lowBattery = getInt(getColumnIndex("low_battery")) > 0;
    double scale = getDouble(getColumnIndex("scale"));
    double wheelDiameter =
      getDouble(getColumnIndex("wheel_diameter"));
    double baseRevs = getDouble(getColumnIndex("base_revs"));
    double totalRevs = getDouble(getColumnIndex("total_revs"));
    double measurement =
      getDouble(getColumnIndex("measurement"));
    double split = getDouble(getColumnIndex("split"));
    boolean hold = getInt(getColumnIndex("hold")) > 0;
    boolean real = getInt(getColumnIndex("real")) > 0;
    boolean newSpeedo = getInt(getColumnIndex("new_speedo")) > 0;
    double totalRunningTime =
      getDouble(getColumnIndex("total_running_time"));
    double baseRunningTime =
      getDouble(getColumnIndex("base_running_time"));
    int statusBytes = getInt(getColumnIndex("status_bytes"));

    // Only the uuid goes through the constructor, and every other field is applied afterwards
    // through setters.
    Speedometer speedometer = new Speedometer(UUID.fromString(uuidString));
    speedometer.setName(name);
    speedometer.setMacAddress(macAddress);
    speedometer.setTotalDistance(totalDistance);
    speedometer.setTripA(tripA);
    speedometer.setTripB(tripB);
    speedometer.setMaxSpeed(max);
    speedometer.setSpeed(speed);
    speedometer.setAverageSpeed(ave);
    speedometer.setSpeedSum(speedSum);
    speedometer.setSpeedCount(speedCount);
    speedometer.setReal(real);
    speedometer.setLowBattery(lowBattery);
    speedometer.setScale(scale);
    speedometer.setWheelDiameter(wheelDiameter);
    speedometer.setTotalRevs(totalRevs);
    speedometer.setBaseRevs(baseRevs);
    speedometer.setMeasurement(measurement);
    speedometer.setSplit(split);
    speedometer.setHold(hold);
    speedometer.setDisplay(displayA);
    speedometer.setNewSpeedo(newSpeedo);
    speedometer.setTotalRunningTime(totalRunningTime);
    speedometer.setBaseRunningTime(baseRunningTime);
    speedometer.setStatusBytes(statusBytes);

    return speedometer;
  }
}
