/*
 * Runs the phone side of a speed camera warner. At start it reads the settings from preferences
 * and fills the camera database from a bundled CSV on first run, then asks for a GPS fix every
 * second. Each fix goes through onLocationChanged, which picks the nearest camera inside the
 * warning distance from DataBaseHelper.findRadar. It writes speed, distance, percentage and
 * compass rotation into the shared static gv, speaks once per camera and replaces the shown
 * fragment so it redraws from gv. A lock flag per camera in the database keeps the warning to once
 * until no camera is in range. Picture-in-picture swaps in a compact fragment, and while the car
 * service is bound each fix also restarts KamereService.
 */
package com.zenvanex.gdjesukamere;

import android.Manifest;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Main activity. It loads the cameras, follows the GPS, warns of the nearest camera and shows the
 * camera and settings tabs or, in picture-in-picture mode, the compact view. The static fields are
 * read by the fragments and the car screens.
 */
public class KamereActivity extends AppCompatActivity implements LocationListener {

    /**
     * Shared display state, replaced by a fresh instance on every onCreate, so a reference taken
     * before a re-creation no longer sees new values.
     */
    public static GlobalValues gv;
    /**
     * Null until the first fix arrives; onSubmitLocation refuses to store a camera while it is
     * null.
     */
    public static Location lastLocation = null;
    public static double latitude = 0d;
    public static double longitude = 0d;
    /**
     * Mirrors the database rows after onCreate; onSubmitLocation appends to it only after a
     * successful insert, so it stays in step with the table.
     */
    public static ArrayList<LoadedLocation> cameraLocationList = new ArrayList<>();
    public static boolean demoMode = false;
    public static boolean debug = false;
    public static boolean androidAutoMode = false;
    public static boolean bindedService = false;
    public static boolean pipMode = false;
    public static boolean slanjePodataka = true;
    public static boolean koristiBluetooth = false;
    public static boolean pojacanZvuk = false;
    /**
     * Warning radius in metres; 600 is what the stored slider default of 50 gives through the
     * mapping in onCreate.
     */
    public static int udaljenostUpozorenje = 600;
    public static String temaAplikacije = "";
    public static String zvukUpozorenja = "Glasovno upozorenje";

    /**
     * Current instance for the static stopMobileAds; onDestroy clears it only while it still
     * points at that same instance.
     */
    private static KamereActivity aktivnost;
    private DataBaseHelper db;
    private LocationManager locationManager;
    private TextToSpeech tts;
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Settings saved by PostavkeFragment; the theme has to be set before the layout.
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        zvukUpozorenja = sharedPref.getString("zvuk_upozorenja", "Glasovno upozorenje");
        koristiBluetooth = sharedPref.getBoolean("koristi_bluetooth", false);
        pojacanZvuk = sharedPref.getBoolean("pojacan_zvuk", false);
        // Slider value mapped to metres: the default 50 gives 200 + 400 = 600 m, 75 gives 800 m
        // and 100 gives 1000 m.
        udaljenostUpozorenje = 200 + (8 * sharedPref.getInt("udaljenost_upozorenje", 50));
        boolean svijetlaTema = sharedPref.getString("tema_aplikacije", "dark").equals("light");
        // Holds the localized label of the chosen theme, not the preference value itself.
        temaAplikacije = getString(svijetlaTema ? R.string.strLightMode : R.string.strDarkMode);
        setTheme(svijetlaTema ? R.style.Theme_Kamere_Light : R.style.Theme_Kamere);
        slanjePodataka = sharedPref.getBoolean("slanje_osobnih_podataka", true);

        super.onCreate(savedInstanceState);
        aktivnost = this;
        gv = new GlobalValues();
        // True only for debuggable builds; it gates the database export below.
        debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        tts = new TextToSpeech(this, status -> { });

        setContentView(R.layout.activity_kamere);
        tabLayout = findViewById(R.id.tabLayout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Kept in gv because prikaziFragment rebuilds the fragment on every fix and must
                // keep showing the chosen tab.
                gv.tabIndex = tab.getPosition();
                prikaziFragment();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        prikaziFragment();

        db = new DataBaseHelper(this, true);
        // The asset is parsed only while the database reports itself unloaded; later starts keep
        // whatever rows it holds, reported cameras included.
        if (!db.isLoaded())
            db.addRecords(ucitajKamere());
        cameraLocationList = db.selectAll();
        // Unlocks every camera at start, so a camera that warned in an earlier run warns again.
        db.clearRadar();
        if (debug)
            db.exportDatabase();

        // Without the permission, GPS starts only from onRequestPermissionsResult once the user
        // grants it; a denial leaves the app with no fixes and, as locationManager stays null, no
        // picture-in-picture.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            pokreniGps();
        else
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }

    /**
     * Reads the camera list that ships with the app: latitude,longitude,name,speed limit (0 when
     * unknown), one camera a line.
     */
    private ArrayList<LoadedLocation> ucitajKamere() {
        ArrayList<LoadedLocation> kamere = new ArrayList<>();
        // Read as UTF-8 so non-ASCII camera names come through intact.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open("kamere.csv"), StandardCharsets.UTF_8))) {
            String red;
            while ((red = reader.readLine()) != null) {
                // A plain comma split: a name holding a comma shifts the limit field, and a short
                // line or a non-number throws an unchecked exception that the IOException handler
                // below does not catch.
                String[] polja = red.split(",");
                LoadedLocation kamera = new LoadedLocation();
                kamera.latitude = Double.parseDouble(polja[0]);
                kamera.longitude = Double.parseDouble(polja[1]);
                kamera.location_name = polja[2];
                kamera.speed_limit = Integer.parseInt(polja[3]);
                kamere.add(kamera);
            }
        } catch (IOException e) {
            // On a read failure the rows read so far are still returned, possibly none.
            Log.e("KamereActivity", "kamere.csv", e);
        }
        return kamere;
    }

    private void pokreniGps() {
        locationManager = getSystemService(LocationManager.class);
        // Every 1000 ms with a minimum distance of 0, so fixes are not held back when the position
        // barely changes.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, matching the single permission asked for; the request
        // code is not compared.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            pokreniGps();
    }

    /**
     * Shows the nearest camera within the warning distance, warns once per camera and re-creates
     * the shown camera view.
     */
    @Override
    public void onLocationChanged(@NonNull Location fix) {
        lastLocation = fix;
        latitude = fix.getLatitude();
        longitude = fix.getLongitude();
        // Metres per second to km/h: 10 m/s gives 36.
        gv.brzina = fix.getSpeed() * 3.6;

        Location kamera = null;
        float udaljenost = 0;
        String naziv = null;
        int ogranicenje = 0;
        boolean zakljucana = false;
        // Cursor columns as read below: 0 latitude, 1 longitude, 2 name, 3 speed limit, 4 lock
        // flag (1 once warned). The distance test below, not the query, decides what is in range.
        try (Cursor cursor = db.findRadar(fix)) {
            while (cursor.moveToNext()) {
                Location tmpKamera = new Location("kamera");
                tmpKamera.setLatitude(cursor.getDouble(0));
                tmpKamera.setLongitude(cursor.getDouble(1));
                float tmpUdaljenost = fix.distanceTo(tmpKamera);
                // Keeps the nearest camera within the radius; a candidate beyond
                // udaljenostUpozorenje is skipped even if it is the only one returned.
                if (tmpUdaljenost <= udaljenostUpozorenje && (kamera == null || tmpUdaljenost < udaljenost)) {
                    kamera = tmpKamera;
                    udaljenost = tmpUdaljenost;
                    naziv = cursor.getString(2);
                    ogranicenje = cursor.getInt(3);
                    zakljucana = cursor.getInt(4) == 1;
                }
            }
        }

        if (kamera == null) {
            // Out of range: every camera may warn again.
            if (gv.lokacija != null)
                db.clearRadar();
            gv.udaljenost = null;
            gv.lokacija = null;
            gv.ogranicenje = 0;
            gv.postotak = 0;
            gv.kompas = null;
        } else {
            gv.udaljenost = "→" + Math.round(udaljenost) + " m";
            gv.lokacija = naziv;
            gv.ogranicenje = ogranicenje;
            // Fills as the camera nears: 200 m inside a 600 m radius gives round(100 × (1 −
            // 200/600)) = 67; 0 at the edge, 100 at the camera.
            gv.postotak = Math.round(100 * (1 - udaljenost / udaljenostUpozorenje));
            // The angle is the bearing to the camera minus the heading, so the arrow points
            // relative to the direction of travel; it pivots on the view centre, and setFillAfter
            // keeps it turned after the animation ends.
            gv.kompas = new RotateAnimation(0, fix.bearingTo(kamera) - fix.getBearing(),
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            gv.kompas.setFillAfter(true);
            // A locked camera is still shown but stays silent; locking right after speaking keeps
            // the next fixes, for example at 100 m, quiet until the locks are cleared.
            if (!zakljucana) {
                // The string's ### takes the rounded distance, then the camera name is appended.
                upozorenje(getString(R.string.strUpozorenje).replace("###", Integer.toString(Math.round(udaljenost))) + ", " + naziv);
                db.updateRadar(kamera.getLatitude(), kamera.getLongitude(), 1);
            }
        }

        // A new fragment, as a re-attached one would get its old progress back from the saved
        // view state.
        if (!(getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof PostavkeFragment))
            prikaziFragment();
        // A bound car session gets a start command with every fix, which refreshes its screen.
        if (bindedService)
            startService(new Intent(this, KamereService.class));
    }

    /**
     * Plays the warning as the settings choose: spoken, or nothing for "Bez zvuka"; louder and
     * over Bluetooth when those are on.
     */
    public void upozorenje(String tekst) {
        // Exact match on the spinner value; any other value is spoken.
        if (zvukUpozorenja.equals("Bez zvuka"))
            return;
        AudioManager audioManager = getSystemService(AudioManager.class);
        // Bluetooth SCO carries the voice-call stream, so that stream is used when Bluetooth is on
        // and the music stream otherwise.
        int stream = koristiBluetooth ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
        if (pojacanZvuk)
            audioManager.setStreamVolume(stream, audioManager.getStreamMaxVolume(stream), 0);
        if (koristiBluetooth) {
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        }
        Bundle params = new Bundle();
        params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, stream);
        // QUEUE_FLUSH drops a warning still being spoken, so the newest one plays at once.
        tts.speak(tekst, TextToSpeech.QUEUE_FLUSH, params, "upozorenje");
    }

    /** btnPlay of the settings tab. */
    public void onPlay(View view) {
        // Speaks the current radius, for example 800 in place of ###; it goes through upozorenje,
        // so "Bez zvuka" silences the preview too.
        upozorenje(getString(R.string.strUpozorenje).replace("###", Integer.toString(udaljenostUpozorenje)));
    }

    /** fabSubmitLocation: stores the current position as a camera. */
    public void onSubmitLocation(View view) {
        if (lastLocation == null) {
            Toast.makeText(this, R.string.strNemaLokacije, Toast.LENGTH_SHORT).show();
            return;
        }
        LoadedLocation kamera = new LoadedLocation();
        kamera.latitude = latitude;
        kamera.longitude = longitude;
        // The coordinates themselves serve as the name, for example "45.9, 15.9".
        kamera.location_name = latitude + ", " + longitude;
        try {
            // Locked, as the driver is at the camera already.
            db.addRecord(kamera.latitude, kamera.longitude, kamera.location_name, 0, 1);
        } catch (SQLiteConstraintException e) {
            // The insert is rejected for a camera already stored at this spot, as on a second tap
            // at the same fix, and the list is left unchanged.
            Toast.makeText(this, R.string.strKameraPostoji, Toast.LENGTH_SHORT).show();
            return;
        }
        cameraLocationList.add(kamera);
        Toast.makeText(this, R.string.strKameraDodana, Toast.LENGTH_SHORT).show();
    }

    private void prikaziFragment() {
        // Picture-in-picture takes precedence over the tab; otherwise tab 0 shows the camera view
        // and any other index shows the settings.
        Fragment fragment = pipMode ? new KamereFragmentPiP() : gv.tabIndex == 0 ? new KamereFragment() : new PostavkeFragment();
        // commitAllowingStateLoss lets the swap run from location callbacks after the state has
        // been saved, where commit would throw.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commitAllowingStateLoss();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Enters picture-in-picture only once GPS has been started, that is, after the permission
        // was granted.
        if (locationManager != null)
            enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, @NonNull Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        pipMode = isInPictureInPictureMode;
        // Tabs are hidden in the small window, and the fragment is swapped to match.
        tabLayout.setVisibility(pipMode ? View.GONE : View.VISIBLE);
        prikaziFragment();
    }

    /** Stops the banner shown now; the fragments load no new ones in Android Auto mode. */
    public static void stopMobileAds() {
        if (aktivnost == null)
            return;
        AdView adView = aktivnost.findViewById(R.id.adView);
        if (adView != null)
            adView.destroy();
    }

    @Override
    protected void onDestroy() {
        // Fixes are stopped first, so no later callback reaches the closed database or the
        // shut-down speech engine.
        if (locationManager != null)
            locationManager.removeUpdates(this);
        db.closeDB();
        tts.shutdown();
        // A newer instance may already have replaced the reference, so only this instance's own
        // entry is cleared.
        if (aktivnost == this)
            aktivnost = null;
        super.onDestroy();
    }
}
