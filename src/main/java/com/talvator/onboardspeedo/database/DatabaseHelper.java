/*
 * Creates the SQLite database file speedometerDB.db with a single speedometers table.
 * SQLiteOpenHelper opens or creates the file when it is first used, and calls onCreate only when
 * the file does not exist yet.
 */
package com.talvator.onboardspeedo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A class to handle the creation of the SQLite database.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
  /**
   * When this number is raised, SQLiteOpenHelper calls onUpgrade on existing files instead of
   * onCreate.
   */
  private static final int VERSION = 1;
  private static final String DATABASE_NAME = "speedometerDB.db";

  public DatabaseHelper(Context context) {
    super(context, DATABASE_NAME, null, VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // Every column except _id is declared without a type, so SQLite keeps each value in the type
    // it was written with. SpeedometerCursor reads columns by these names, so its strings must
    // match them exactly.
    db.execSQL("create table " + "speedometers" + "(" +
      " _id integer primary key autoincrement, " +
      "uuid" + ", " +
      "mac_address" + ", " +
      "car_number" + ", " +
      "total_distance" + ", " +
      "trip_a" + ", " +
      "trip_b" + ", " +
      "speed" + ", " +
      "max_speed" + ", " +
      "ave_speed" + ", " +
      "speed_sum" + ", " +
      "speed_count" + ", " +
      "display_a" + ", " +
      "low_battery" + ", " +
      "scale" + ", " +
      "wheel_diameter" + ", " +
      "total_revs" + ", " +
      "base_revs" + ", " +
      "measurement" + ", " +
      "split" + ", " +
      "hold" + ", " +
      "real" + ", " +
      "new_speedo" + ", " +
      "total_running_time" + ", " +
      "base_running_time" + ", " +
      "status_bytes" +
      ")"
    );
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

  }
}
