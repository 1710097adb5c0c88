/*
 * Holds display state shared across the app in static fields. Creating an instance resets them to
 * their empty defaults.
 */
package com.zenvanex.gdjesukamere;

import android.view.animation.RotateAnimation;

import java.util.ArrayList;

public class GlobalValues {
    public static double brzina = 0;
    public static int ogranicenje = 0;
    public static String udaljenost = null;
    public static String lokacija = null;
    public static RotateAnimation kompas = null;
    public static int postotak = 0;
    public static int tabIndex = 0;
    /**
     * The constructor leaves locationList untouched, so loaded locations survive a reset.
     */
    public static ArrayList<LoadedLocation> locationList = new ArrayList<>();

    // Creating an instance resets the shared state
    public GlobalValues() {
        brzina = 0;
        ogranicenje = 0;
        udaljenost = null;
        lokacija = null;
        kompas = null;
        postotak = 0;
        tabIndex = 0;
    }
}
