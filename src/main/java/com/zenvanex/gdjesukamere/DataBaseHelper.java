/*
 * Stores speed camera locations in one SQLite table, keyed by latitude and longitude, and reads
 * them back as lists or cursors. Nearly every method opens a fresh connection through OpenHelper
 * and stores it in the shared db field, so closeDB closes only the connection opened most
 * recently. Writers switch the journal to WAL and use non-exclusive transactions. The locked
 * column is set through addRecord, updateRadar and clearRadar, and findRadar reads it back. Bulk
 * load, nearby lookup, lock reset and a file copy to external storage make up the rest.
 */
package com.zenvanex.gdjesukamere;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class DataBaseHelper {
    private SQLiteDatabase db;
    public ArrayList<LoadedLocation> locationList = new ArrayList<>();
    private Context context;
    private static final int DATABASE_VERSION = 5;
    private static final String DATABASE_NAME = "gdjesukamere.db";
    private static final String TABLE_NAME = "kamere";
    /**
     * Column order used by getRecords, which matches the order in selectAll's projection.
     */
    private static String[] FROM = {"latitude", "longitude", "location_name", "speed_limit"};

    /**
     * Creates or upgrades the table when the schema version changes; bumping DATABASE_VERSION runs
     * onUpgrade.
     */
    private static class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The composite primary key makes a second row with the same latitude and longitude
            // fail to insert.
            db.execSQL("CREATE TABLE " + TABLE_NAME + "(latitude double NOT NULL, longitude double NOT NULL, speed_limit int, location_name TEXT, locked INTEGER, PRIMARY KEY (latitude, longitude));");

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade drops the table and every stored location, then recreates it empty.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }

    }

    public DataBaseHelper(Context context, boolean readWrite) {
        this.context = context;
        OpenHelper openHelper = new OpenHelper(this.context);
        if (readWrite) {
            db = openHelper.getWritableDatabase();
            Cursor cursor = db.rawQuery("PRAGMA journal_mode = WAL;", null);
            cursor.close();
        } else {
            db = openHelper.getReadableDatabase();
        }
    }

    public void addRecords(ArrayList<LoadedLocation> locationList) {

        // Reopens a writable connection even when the constructor opened a read-only one.
        db = new OpenHelper(context).getWritableDatabase();
        Cursor cursor = db.rawQuery("PRAGMA journal_mode = WAL;", null);
        cursor.close();

        db.beginTransactionNonExclusive();
        locationList.forEach(location -> {
            try {
                ContentValues values = new ContentValues();
                values.put("latitude", location.latitude);
                values.put("longitude", location.longitude);
                values.put("location_name", location.location_name);
                // A speed limit of 0 is stored as NULL, meaning no limit is known.
                values.put("speed_limit", location.speed_limit == 0 ? null : location.speed_limit);
                values.put("locked", 0);
                // Each row's failure, such as a duplicate coordinate pair, is caught so the
                // remaining rows are still inserted.
                db.insertOrThrow(TABLE_NAME, null, values);
            } catch (Exception e) {
            }
        });

        // The transaction is committed even when some rows were skipped, so the rows that inserted
        // are kept.
        db.setTransactionSuccessful();
        db.endTransaction();

        db.close();
    }

    public void deleteAll() {
        db = new OpenHelper(context).getWritableDatabase();
        db.beginTransaction();
        // Removes every row; the connection stays open in db afterwards.
        db.delete(TABLE_NAME, null, null);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public ArrayList<LoadedLocation> selectAll() {

        db = new OpenHelper(context).getReadableDatabase();

        ArrayList<LoadedLocation> locationList = new ArrayList<>();

        String[] projection = {
                "latitude",
                "longitude",
                "location_name",
                "speed_limit"
        };

        // Indexes 0 to 3 below follow the projection order above.
        Cursor cursor = db.query(TABLE_NAME, projection, null, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                LoadedLocation data = new LoadedLocation();
                data.latitude = cursor.getDouble(0);
                data.longitude = cursor.getDouble(1);
                data.location_name = cursor.getString(2);
                data.speed_limit = cursor.getInt(3);
                locationList.add(data);
            } while (cursor.moveToNext());
        }

        // Returns an empty list when the table has no rows.
        if (!cursor.isClosed()) {
            cursor.close();
        }

        return locationList;
    }

    public void addRecord(double latitude, double longitude, String name, int speedLimit, int locked) {

        // The locked value is stored as given here, whereas addRecords always writes 0.
        db = new OpenHelper(context).getWritableDatabase();
        Cursor cursor = db.rawQuery("PRAGMA journal_mode = WAL;", null);
        cursor.close();
        db.beginTransactionNonExclusive();
        try {
            ContentValues values = new ContentValues();
            values.put("latitude", latitude);
            values.put("longitude", longitude);
            values.put("location_name", name);
            values.put("speed_limit", speedLimit == 0 ? null : speedLimit);
            values.put("locked", locked);
            // insertOrThrow passes a duplicate-coordinate conflict on to the caller, after the
            // transaction is ended and the connection closed.
            db.insertOrThrow(TABLE_NAME, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * The caller owns the returned cursor and must close it; the connection stays in db.
     */
    public Cursor getRecords() {
        db = new OpenHelper(context).getReadableDatabase();

        return db.query(TABLE_NAME, FROM, null, null, null, null, null);
    }

    public Cursor findRadar(Location lastKnownLocation) {

        db = new OpenHelper(context).getReadableDatabase();
        // Selects a box around the position, ±0.008 in latitude and ±0.013 in longitude. For
        // example, latitude 45.800 covers 45.792 to 45.808.
        String sqlQuery = "SELECT latitude, longitude, location_name, speed_limit, locked FROM " +
                TABLE_NAME +
                " WHERE latitude >= " + (lastKnownLocation.getLatitude() - 0.008) +
                " and latitude <= " + (lastKnownLocation.getLatitude() + 0.008) +
                " and longitude >= " + (lastKnownLocation.getLongitude() - 0.013) +
                " and longitude <= " + (lastKnownLocation.getLongitude() + 0.013);
        // The caller must close the returned cursor.
        return db.rawQuery(sqlQuery, null);
    }

    public void clearRadar() {
        try {
            db = new OpenHelper(context).getWritableDatabase();
            Cursor cursor = db.rawQuery("PRAGMA journal_mode = WAL;", null);
            cursor.close();
            db.beginTransactionNonExclusive();
            ContentValues values = new ContentValues();
            values.put("locked", 0);
            // A null where clause resets locked to 0 on every row; any exception is swallowed.
            db.update(TABLE_NAME, values, null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        } catch (Exception e) {
        }
    }

    public void updateRadar(double latitude, double longitude, int locked) {
        db = new OpenHelper(context).getWritableDatabase();
        Cursor cursor = db.rawQuery("PRAGMA journal_mode = WAL;", null);
        cursor.close();
        db.beginTransactionNonExclusive();
        ContentValues values = new ContentValues();
        values.put("locked", locked);
        // Rows match only on exact equality of the doubles as they are written into the SQL text.
        db.update(TABLE_NAME, values, "latitude = " + latitude + " AND longitude = " + longitude, null);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    public void exportDatabase() {
        try {
            File sd = Environment.getExternalStorageDirectory();

            FileChannel source;
            FileChannel destination;
            // Copies only when external storage is writable and the database file exists; a toast
            // then shows the backup path.
            if (sd.canWrite()) {
                String backupDBPath = "gdjesukamere.db";
                File currentDB = context.getDatabasePath(DATABASE_NAME);
                File backupDB = new File(sd, backupDBPath);

                if (currentDB.exists()) {
                    source = new FileInputStream(currentDB).getChannel();
                    destination = new FileOutputStream(backupDB).getChannel();
                    // Transfers the whole file starting at offset 0, overwriting any earlier
                    // backup with the same name.
                    destination.transferFrom(source, 0, source.size());
                    source.close();
                    destination.close();
                    Toast.makeText(context, backupDB.toString(), Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
        }
    }

    public boolean isLoaded() {
        db = new OpenHelper(context).getReadableDatabase();

        boolean result;

        // LIMIT 1 keeps the check cheap: true means at least one location is stored.
        Cursor cursor = db.rawQuery("SELECT 1 FROM " + TABLE_NAME + " LIMIT 1", null);
        result = cursor.moveToFirst();

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return result;
    }

    public void closeDB() {
        db.close();
    }
}
