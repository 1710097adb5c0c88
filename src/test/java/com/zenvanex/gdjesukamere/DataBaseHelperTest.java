/*
 * Robolectric tests of DataBaseHelper. Each test fills the database through add, then checks the
 * rows findRadar returns around one fixed point, the lock flag per camera, reuse after close, and
 * the debug export.
 */
package com.zenvanex.gdjesukamere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.location.Location;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataBaseHelperTest {
    private final DataBaseHelper db = new DataBaseHelper(RuntimeEnvironment.getApplication(), true);

    /**
     * Takes latitude/longitude pairs; names use the pair's array index (Kamera 0, Kamera 2, …),
     * and the speed limit stays at its default.
     */
    private void add(double... coordinates) {
        ArrayList<LoadedLocation> cameras = new ArrayList<>();
        for (int i = 0; i < coordinates.length; i += 2) {
            LoadedLocation camera = new LoadedLocation();
            camera.latitude = coordinates[i];
            camera.longitude = coordinates[i + 1];
            camera.location_name = "Kamera " + i;
            cameras.add(camera);
        }
        db.addRecords(cameras);
    }

    /**
     * Lock flags (column 4) of every camera findRadar returns around 45, 16, in cursor order.
     */
    private List<Integer> locks() {
        Location here = new Location("test");
        here.setLatitude(45.0);
        here.setLongitude(16.0);
        List<Integer> locks = new ArrayList<>();
        try (Cursor cursor = db.findRadar(here)) {
            while (cursor.moveToNext())
                locks.add(cursor.getInt(4));
        }
        return locks;
    }

    @Test
    public void findRadarReturnsOnlyCamerasInsideItsBox() {
        // The points include the centre, offsets of 0.0079 and 0.0081 degrees north, offsets of
        // 0.0129 and 0.0131 degrees west, and a corner at the near offsets; expecting four leaves
        // two of the six outside the query.
        add(45.0, 16.0, 45.0079, 16.0, 45.0081, 16.0, 45.0, 15.9871, 45.0, 15.9869, 44.9921, 16.0129);
        assertEquals(4, locks().size());
    }

    @Test
    public void updateRadarLocksOneCameraAndClearRadarUnlocksAll() {
        add(45.0, 16.0, 45.001, 16.0);
        db.updateRadar(45.0, 16.0, 1);
        // Only the camera at the exact coordinates is locked; its neighbour 0.001 degrees north
        // stays at 0.
        assertEquals(Arrays.asList(1, 0), locks());
        db.clearRadar();
        assertEquals(Arrays.asList(0, 0), locks());
    }

    @Test
    public void callsWorkAfterOthersClosedTheConnection() {
        add(45.0, 16.0);
        db.deleteAll();
        // After deleteAll the helper reports itself unloaded, which makes KamereActivity read the
        // asset again on its next start.
        assertFalse(db.isLoaded());
        db.closeDB();
        // Closing twice is expected not to throw, and getRecords afterwards must still get a
        // working connection.
        db.closeDB();
        try (Cursor cursor = db.getRecords()) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void exportDatabaseCopiesTheFile() {
        add(45.0, 16.0);
        db.exportDatabase();
        // The export target is gdjesukamere.db in the external storage root, and it must not be
        // empty.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "gdjesukamere.db").length() > 0);
    }
}
