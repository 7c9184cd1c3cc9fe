/*
 * Stores and loads Speedometer objects in the speedometers table of a SQLite database and locates
 * each one's image file. A single shared instance, created on the first getInstance call, holds
 * the application context and one writable database for all later calls. Reads go through
 * queryCursor, which wraps the raw cursor in a SpeedometerCursor that turns rows into Speedometer
 * objects. Writes go through toContentValues, which maps every field to its column. Rows are keyed
 * by the UUID string for update and delete, and can be looked up by UUID or MAC address.
 */
package com.talvator.onboardspeedo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.talvator.onboardspeedo.database.DatabaseHelper;
import com.talvator.onboardspeedo.database.SpeedometerCursor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Data access object for Speedometers.
 */
public class SpeedometerDao {

    /**
     * Created lazily by getInstance and reused afterwards, so the Context passed on later calls
     * has no effect.
     */
    private static SpeedometerDao instance = null;

    private final Context context;
    private final SQLiteDatabase database;

    private SpeedometerDao(final Context context) {
        // Keeps the application context rather than the caller's, so the shared instance does not
        // hold on to a shorter-lived context such as an activity.
        this.context = context.getApplicationContext();
        // Opened once here and reused by every query and write of this instance.
        this.database = new DatabaseHelper(this.context).getWritableDatabase();
    }

    public static SpeedometerDao getInstance(final Context context) {
        if (instance == null) {
            instance = new SpeedometerDao(context);
        }
        return instance;
    }

    /**
     * Passes a null column list, so every column of the table is read; a null selection, as in
     * getAll, matches all rows.
     */
    private SpeedometerCursor queryCursor(final String selection,
            final String[] selectionArgs) {
        Cursor cursor = database.query("speedometers", null, selection,
                selectionArgs, null, null, null);
        return new SpeedometerCursor(cursor);
    }

    /**
     * Some column names differ from the field names: name goes to car_number, display goes to
     * display_a and averageSpeed goes to ave_speed. The UUID is stored in its string form, which
     * is the form the where clauses below compare against.
     */
    private static ContentValues toContentValues(final Speedometer speedometer) {
        ContentValues values = new ContentValues();
        values.put("uuid", speedometer.getUuid().toString());
        values.put("car_number", speedometer.getName());
        values.put("mac_address", speedometer.getMacAddress());
        values.put("total_distance", speedometer.getTotalDistance());
        values.put("trip_a", speedometer.getTripA());
        values.put("trip_b", speedometer.getTripB());
        values.put("speed", speedometer.getSpeed());
        values.put("max_speed", speedometer.getMaxSpeed());
        values.put("ave_speed", speedometer.getAverageSpeed());
        values.put("speed_sum", speedometer.getSpeedSum());
        values.put("speed_count", speedometer.getSpeedCount());
        values.put("display_a", speedometer.isDisplay());
        values.put("low_battery", speedometer.isLowBattery());
        values.put("scale", speedometer.getScale());
        values.put("wheel_diameter", speedometer.getWheelDiameter());
        values.put("total_revs", speedometer.getTotalRevs());
        values.put("base_revs", speedometer.getBaseRevs());
        values.put("measurement", speedometer.getMeasurement());
        values.put("split", speedometer.getSplit());
        values.put("hold", speedometer.isHold());
        values.put("real", speedometer.isReal());
        values.put("new_speedo", speedometer.isNewSpeedo());
        values.put("total_running_time", speedometer.getTotalRunningTime());
        values.put("base_running_time", speedometer.getBaseRunningTime());
        values.put("status_bytes", speedometer.getStatusBytes());
        return values;
    }

    /**
     * Returns null when no row has the address. If several rows match, the first row the query
     * yields is returned, and no ordering is given. The cursor is closed in finally, even when
     * toSpeedometer throws.
     */
    public Speedometer getByMacAddress(final String macAddress) {
        SpeedometerCursor cursor = queryCursor("mac_address = ?",
                new String[] {macAddress});
        try {
            if (cursor.getCount() == 0) {
                return null;
            }

            cursor.moveToFirst();
            return cursor.toSpeedometer();
        } finally {
            cursor.close();
        }
    }

    /**
     * Same lookup as getByMacAddress, but on the UUID string; the UUID must not be null.
     */
    public Speedometer getByUuid(final UUID uuid) {
        SpeedometerCursor cursor = queryCursor("uuid = ?",
                new String[] {uuid.toString()});
        try {
            if (cursor.getCount() == 0) {
                return null;
            }

            cursor.moveToFirst();
            return cursor.toSpeedometer();
        } finally {
            cursor.close();
        }
    }

    public List<Speedometer> getAll() {
        List<Speedometer> speedometers = new ArrayList<Speedometer>();

        SpeedometerCursor cursor = queryCursor(null, null);
        try {
            // On an empty table moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                speedometers.add(cursor.toSpeedometer());
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }

        return speedometers;
    }

    public void insert(final Speedometer speedometer) {
        ContentValues values = toContentValues(speedometer);

        // Writes a new row carrying the speedometer's own UUID; the returned row id is not used.
        database.insert("speedometers", null, values);
    }

    public void delete(final Speedometer speedometer) {
        String uuid = speedometer.getUuid().toString();
        // Deletes every row whose uuid column equals this speedometer's UUID; the image file from
        // getImageFile is left as it is.
        database.delete("speedometers", "uuid = ?", new String[] {uuid});
    }

    public File getImageFile(final Speedometer speedometer) {
        // Uses the app-specific pictures directory on external storage, which getExternalFilesDir
        // reports as null when that storage is not available.
        final File externalFilesDir
            = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (externalFilesDir == null) {
            return null;
        }
        // Only builds the path, e.g. <pictures dir>/IMG_<uuid>.jpg; it does not create or check
        // the file.
        return new File(externalFilesDir, speedometer.getImageFileName());
    }

    /**
     * Overwrites every column of the row matching the UUID, including uuid itself with the same
     * value. If no row matches, nothing is written and no row is inserted.
     */
    public void update(final Speedometer speedometer) {
        String uuid = speedometer.getUuid().toString();

        ContentValues values = toContentValues(speedometer);

        database.update("speedometers", values, "uuid = ?",
                new String[] {uuid});
    }

}
