/*
 * Drives KamereActivity in Robolectric the way a user and the location service would. start grants
 * the location permission and builds the activity; fix feeds a GPS fix and runs the main looper so
 * the location callback and the fragment swap it commits both complete. Assertions read the shown
 * views, the static fields and the texts given to the shadow speech engine. Several tests destroy
 * and restart the activity to check what survives in preferences and the database. KamereCarTest
 * also uses start and fix.
 */
package com.zenvanex.gdjesukamere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KamereActivityTest {
    private ActivityController<KamereActivity> controller;

    /** Starts the activity as Android does, with the location permission granted. */
    static ActivityController<KamereActivity> start() {
        Application app = RuntimeEnvironment.getApplication();
        // With the permission granted before creation, onCreate starts GPS itself instead of
        // asking for it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // setup runs the activity through create, start, resume and becoming visible.
        return Robolectric.buildActivity(KamereActivity.class).setup();
    }

    static void fix(double latitude, double longitude) {
        // 10 m/s heading north: the speed label then reads 36 (10 × 3.6).
        fix(latitude, longitude, 10f, 0f);
    }

    /** A GPS fix, as the location service delivers it a second after the one before. */
    static void fix(double latitude, double longitude, float speed, float bearing) {
        // The clock is moved on a second first, so fixes stay the 1000 ms apart that the
        // activity's update request asks for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setSpeed(speed);
        fix.setBearing(bearing);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The idle that follows runs whatever the delivery queued on the main thread, including
        // the fragment transaction.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void noFixYet() {
        // lastLocation is static and outlives an activity; resetting it keeps the no-fix case of
        // reportStoresCameraOnceAndNeedsFix from seeing an earlier test's fix.
        KamereActivity.lastLocation = null;
    }

    @After
    public void tearDown() {
        // Destroying removes the location updates and closes the database and speech engine before
        // the next test.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    private View view(int id) {
        return controller.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private List<String> spoken() {
        // The last engine created is the one the current activity made in onCreate.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    private void selectTab(int index) {
        TabLayout tabLayout = (TabLayout) view(R.id.tabLayout);
        tabLayout.getTabAt(index).select();
        // Runs the fragment replacement that the tab listener committed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shownFragment() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void startsWithCameraTabThenSettingsTab() {
        controller = start();
        assertTrue(shownFragment() instanceof KamereFragment);
        assertEquals("0", text(R.id.lblBrzina));
        assertEquals(controller.get().getString(R.string.lblNemaKamera), text(R.id.lblLokacija));
        assertEquals(View.VISIBLE, view(R.id.fabSubmitLocation).getVisibility());

        selectTab(1);
        assertTrue(shownFragment() instanceof PostavkeFragment);
        assertEquals(1, KamereActivity.gv.tabIndex);
        // Default slider 50: 200 + 8 × 50 = 600.
        assertEquals("Udaljenost upozorenja: 600 m", text(R.id.lblOdabirUdaljenosti));
    }

    @Test
    public void camerasLoadOnlyOnFirstStart() {
        controller = start();
        // Twelve rows come from the bundled kamere.csv on the first start.
        assertEquals(12, KamereActivity.cameraLocationList.size());
        controller.pause().stop().destroy();
        DataBaseHelper db = new DataBaseHelper(RuntimeEnvironment.getApplication(), true);
        // Replaces the rows with a single camera; the second start finds the database loaded and
        // keeps it rather than reading the asset again, hence a size of 1.
        db.deleteAll();
        db.addRecord(45.0, 16.0, "Test", 0, 0);

        controller = start();
        assertEquals(1, KamereActivity.cameraLocationList.size());
    }

    @Test
    public void nearCameraShowsItAndWarnsOnceUntilOutOfRange() {
        controller = start();
        // Within the 600 m radius at 200 m: progress is round(100 × (1 − 200/600)) = 67, 10 m/s
        // shows as 36, and one warning is spoken that ends with the name.
        fix(45.8113, 15.9522); // 200 m south of Zagreb Ilica
        assertTrue(text(R.id.lblUdaljenost).matches("→\\d+ m"));
        assertEquals(View.VISIBLE, view(R.id.lblUdaljenost).getVisibility());
        assertEquals("Zagreb Ilica", text(R.id.lblLokacija));
        assertEquals("50", text(R.id.lblOgranicenje));
        assertEquals("36", text(R.id.lblBrzina));
        assertEquals(67, ((ProgressBar) view(R.id.circularProgressbar)).getProgress());
        assertEquals(View.VISIBLE, view(R.id.imgCompass).getVisibility());
        assertEquals(1, spoken().size());
        assertTrue(spoken().get(0).endsWith("Zagreb Ilica"));

        // 0.0009 degrees further north, about 100 m from the camera: the display updates, but the
        // lock keeps it silent.
        fix(45.8122, 15.9522);
        assertEquals("→100 m", text(R.id.lblUdaljenost));
        assertEquals(1, spoken().size());

        // Far outside the radius: the view empties and, as a camera was shown, every lock is
        // cleared.
        fix(45.7000, 15.9522);
        assertEquals(controller.get().getString(R.string.lblNemaKamera), text(R.id.lblLokacija));
        assertEquals(View.INVISIBLE, view(R.id.lblUdaljenost).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.imgCompass).getVisibility());

        // Back in range, the now unlocked camera warns a second time.
        fix(45.8113, 15.9522);
        assertEquals(2, spoken().size());
    }

    @Test
    public void silentSoundShowsButDoesNotSpeak() {
        controller = start();
        // Set after start; upozorenje reads the static on every call, so it applies to the next
        // fix.
        KamereActivity.zvukUpozorenja = "Bez zvuka";
        fix(45.8113, 15.9522);
        assertEquals("Zagreb Ilica", text(R.id.lblLokacija));
        assertTrue(spoken().isEmpty());
    }

    @Test
    public void reportStoresCameraOnceAndNeedsFix() {
        controller = start();
        // No fix yet, so nothing is stored.
        view(R.id.fabSubmitLocation).performClick();
        assertEquals(controller.get().getString(R.string.strNemaLokacije), ShadowToast.getTextOfLatestToast());

        fix(45.9000, 15.9000);
        view(R.id.fabSubmitLocation).performClick();
        assertEquals(controller.get().getString(R.string.strKameraDodana), ShadowToast.getTextOfLatestToast());
        // 12 bundled cameras plus the reported one.
        assertEquals(13, KamereActivity.cameraLocationList.size());
        // Same fix again: the database rejects the duplicate, and the list stays at 13.
        view(R.id.fabSubmitLocation).performClick();
        assertEquals(controller.get().getString(R.string.strKameraPostoji), ShadowToast.getTextOfLatestToast());
        assertEquals(13, KamereActivity.cameraLocationList.size());

        // The stored camera is locked; the database still takes the next camera's lock.
        fix(45.9000, 15.9001);
        assertTrue(spoken().isEmpty());
        fix(45.8113, 15.9522);
        assertEquals(1, spoken().size());
    }

    @Test
    public void settingsAreInForceAfterRestart() {
        controller = start();
        selectTab(1);
        ((Switch) view(R.id.swBluetoothZvuk)).setChecked(true);
        ((Switch) view(R.id.swPojacanZvuk)).setChecked(true);
        ((Switch) view(R.id.swSlanjaPodataka)).setChecked(false);
        ((SeekBar) view(R.id.sbOdabirUdaljenosti)).setProgress(100);
        Spinner spinner = (Spinner) view(R.id.spZvukUpozorenja);
        // Position 1 is the silent choice, "Bez zvuka", as the assertions after the restart show.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 1, 1);
        controller.pause().stop().destroy();
        // The statics are scrambled, so the values asserted after the restart can only come from
        // the saved preferences.
        KamereActivity.koristiBluetooth = false;
        KamereActivity.pojacanZvuk = false;
        KamereActivity.udaljenostUpozorenje = 0;
        KamereActivity.zvukUpozorenja = "";

        controller = start();
        assertTrue(KamereActivity.koristiBluetooth);
        assertTrue(KamereActivity.pojacanZvuk);
        // Slider 100: 200 + 8 × 100 = 1000 m.
        assertEquals(1000, KamereActivity.udaljenostUpozorenje);
        assertEquals("Bez zvuka", KamereActivity.zvukUpozorenja);
        // With data sending switched off, the report button is expected to be hidden.
        assertEquals(View.INVISIBLE, view(R.id.fabSubmitLocation).getVisibility());
        selectTab(1);
        assertEquals("Udaljenost upozorenja: 1000 m", text(R.id.lblOdabirUdaljenosti));
        // A silent sound leaves nothing to preview, so play is not clickable.
        assertFalse(view(R.id.btnPlay).isClickable());
    }

    @Test
    public void sliderSnapsAndPlayButtonFollowsSound() {
        controller = start();
        selectTab(1);
        SeekBar seekBar = (SeekBar) view(R.id.sbOdabirUdaljenosti);
        seekBar.setProgress(87);
        // 87 is expected to snap down to 75, which maps to 200 + 8 × 75 = 800 m.
        assertEquals(75, seekBar.getProgress());
        assertEquals("Udaljenost upozorenja: 800 m", text(R.id.lblOdabirUdaljenosti));

        Spinner spinner = (Spinner) view(R.id.spZvukUpozorenja);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 1, 1);
        assertFalse(view(R.id.btnPlay).isClickable());
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 0, 0);
        assertTrue(view(R.id.btnPlay).isClickable());
        view(R.id.btnPlay).performClick();
        // The preview puts the 800 m radius in place of ###.
        assertEquals(List.of("Kamera na 800 metara"), spoken());
    }

    @Test
    public void louderBluetoothWarningUsesMaximumVolumeOverSco() {
        controller = start();
        // Both flags are set after start; upozorenje reads them at speaking time.
        KamereActivity.pojacanZvuk = true;
        KamereActivity.koristiBluetooth = true;
        fix(45.8113, 15.9522);
        AudioManager audioManager = controller.get().getSystemService(AudioManager.class);
        assertTrue(audioManager.isBluetoothScoOn());
        // Bluetooth picks the voice-call stream, and the louder option drives that stream to its
        // maximum; the same stream is passed to the speech engine in its params.
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals(AudioManager.STREAM_VOICE_CALL, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
    }

    @Test
    public void lightThemeAppliesAtNextStart() {
        controller = start();
        selectTab(1);
        ((Switch) view(R.id.swTemaAplikacije)).setChecked(true);
        // The switch only shows a notice; the theme applies on the next onCreate, where setTheme
        // runs before super.onCreate.
        assertEquals(controller.get().getString(R.string.strPromjenaTeme), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();

        controller = start();
        TypedValue light = new TypedValue();
        controller.get().getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, light, true);
        // A non-zero isLightTheme shows that the light style was applied.
        assertTrue(light.data != 0);
        assertEquals("svijetla", KamereActivity.temaAplikacije);
    }

    @Test
    public void pictureInPictureShowsCompactViewUntilLeft() {
        controller = start();
        fix(45.8113, 15.9522);
        // userLeaving triggers onUserLeaveHint, which enters picture-in-picture because GPS is
        // running.
        controller.userLeaving();
        assertTrue(controller.get().isInPictureInPictureMode());
        // The mode change is delivered by hand here, then the looper runs the fragment swap.
        controller.get().onPictureInPictureModeChanged(true, new Configuration());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownFragment() instanceof KamereFragmentPiP);
        assertEquals(View.GONE, view(R.id.tabLayout).getVisibility());
        // The compact view draws from the static gv that the earlier fix filled, so it shows the
        // same 36 km/h and limit 50 as the full view.
        assertEquals("36", text(R.id.lblBrzina));
        assertEquals("50", text(R.id.lblOgranicenje));
        assertTrue(text(R.id.lblUdaljenost).startsWith("→"));
        ProgressBar ring = (ProgressBar) view(R.id.circularProgressbar);
        assertTrue(ring.getProgressDrawable() instanceof SeperatedProgressbar);
        assertEquals(KamereActivity.gv.postotak, ring.getProgress());

        // Leaving picture-in-picture brings back the tabs and the full camera fragment.
        controller.get().onPictureInPictureModeChanged(false, new Configuration());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownFragment() instanceof KamereFragment);
        assertEquals(View.VISIBLE, view(R.id.tabLayout).getVisibility());
    }
}
