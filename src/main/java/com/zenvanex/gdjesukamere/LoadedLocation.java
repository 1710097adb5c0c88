package com.zenvanex.gdjesukamere;

import android.location.Location;

import java.util.ArrayList;

public class LoadedLocation {
    public double latitude = 0d;
    public double longitude = 0d;
    public String location_name = null;
    public int speed_limit = 0;
    public double distance = 0d;
    /**
     * This field is static, so all instances share one list. The first constructor call creates it
     * empty; later calls leave it as it is.
     */
    public static ArrayList<LoadedLocation> locationList;

    public LoadedLocation() {
        if (locationList == null)
            locationList = new ArrayList<>();
    }

    /**
     * Sorts the shared list by distance from this point and keeps the first limit entries. A limit
     * of zero or less, or at least the size, keeps all entries.
     */
    public void topLocations(int limit)
    {
        Location myLocation = new Location("tmpLoc");
        myLocation.setLatitude(this.latitude);
        myLocation.setLongitude(this.longitude);
        locationList.forEach(loc -> {
            Location tmpLK = new Location("tmpLocK");
            tmpLK.setLatitude(loc.latitude);
            tmpLK.setLongitude(loc.longitude);
            // For example, 12345 m gives 123.45, which rounds to 123, or 12.3 km.
            loc.distance = (double) Math.round(Math.abs(myLocation.distanceTo(tmpLK)) / 100) / 10;  // u km, zaokruženo na desetinke
        });
        locationList.sort((location, t1) -> Double.valueOf(location.distance).compareTo(t1.distance));
        if (limit > 0 && limit < locationList.size())
            locationList.subList(limit, locationList.size()).clear();
    }
}
