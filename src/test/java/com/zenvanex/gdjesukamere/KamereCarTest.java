/*
 * Tests the car screens against the static state that KamereActivity leaves behind. Each test
 * resets those statics, plants cameras and a position, and builds the screens with a test car
 * context. KamereServiceScreen is expected to show a message when there are no cameras or no fix,
 * and otherwise a map anchored at the position with the nearest cameras first. A row opens
 * LocationDetailsScreen. The last test runs the real activity and car session together, checking
 * that the session stops ads and that each fix restarts KamereService, whose start command
 * refreshes the map.
 */
package com.zenvanex.gdjesukamere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.text.Spanned;

import androidx.car.app.OnDoneCallback;
import androidx.car.app.Screen;
import androidx.car.app.model.CarLocation;
import androidx.car.app.model.DistanceSpan;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.PlaceListMapTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.testing.ScreenController;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestAppManager;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KamereCarTest {
    private TestCarContext carContext;

    @Before
    public void noPhoneStateYet() {
        carContext = TestCarContext.createCarContext(RuntimeEnvironment.getApplication());
        // The screens read these statics directly, and the statics outlive a test, so each is
        // reset to its no-fix value.
        KamereActivity.gv = new GlobalValues();
        GlobalValues.locationList = new ArrayList<>();
        KamereActivity.cameraLocationList = new ArrayList<>();
        KamereActivity.lastLocation = null;
        KamereActivity.latitude = 0;
        KamereActivity.longitude = 0;
        KamereActivity.androidAutoMode = false;
        KamereActivity.bindedService = false;
    }

    private static void camera(String name, double latitude, double longitude, int limit) {
        // Adds straight to the activity's shared list; no database is involved.
        LoadedLocation camera = new LoadedLocation();
        camera.location_name = name;
        camera.latitude = latitude;
        camera.longitude = longitude;
        camera.speed_limit = limit;
        KamereActivity.cameraLocationList.add(camera);
    }

    private static void position(double latitude, double longitude) {
        // Only marks that a fix exists: the Location itself stays at 0, 0, while the anchor test
        // shows that the screen reads the separate latitude and longitude fields.
        KamereActivity.lastLocation = new Location("test");
        KamereActivity.latitude = latitude;
        KamereActivity.longitude = longitude;
    }

    private PlaceListMapTemplate map() {
        return (PlaceListMapTemplate) new KamereServiceScreen(carContext).onGetTemplate();
    }

    static double distance(Row row) {
        // The first row text carries a DistanceSpan; its display distance is the number shown, in
        // the unit the screen chose.
        Spanned text = (Spanned) row.getTexts().get(0).toCharSequence();
        return text.getSpans(0, text.length(), DistanceSpan.class)[0].getDistance().getDisplayDistance();
    }

    @Test
    public void messageWithoutCamerasOrWithoutFix() {
        MessageTemplate noCameras = (MessageTemplate) new KamereServiceScreen(carContext).onGetTemplate();
        // An empty camera list gives the no-locations message even before any fix.
        assertEquals(carContext.getString(R.string.strAndroidAutoNoLocations), noCameras.getMessage().toString());
        camera("Ilica", 45.8131, 15.9522, 50);
        MessageTemplate noFix = (MessageTemplate) new KamereServiceScreen(carContext).onGetTemplate();
        // With cameras but lastLocation still null, the screen shows the disconnected message.
        assertEquals(carContext.getString(R.string.strAndroidAutoDisconnected), noFix.getMessage().toString());
    }

    @Test
    public void mapListsNearestCamerasFirstInKm() {
        camera("Daleka", 45.8500, 15.9700, 0);
        camera("Bliza", 45.8000, 15.9700, 0);
        camera("Srednja", 45.8100, 15.9700, 0);
        // The cameras lie 0.01, 0.02 and 0.06 degrees north of this position.
        position(45.7900, 15.9700);
        PlaceListMapTemplate map = map();
        assertEquals(45.79, map.getAnchor().getLocation().getLatitude(), 1e-9);
        List<String> names = new ArrayList<>();
        for (Object item : map.getItemList().getItems())
            names.add(((Row) item).getTitle().toString());
        assertEquals(List.of("Bliza", "Srednja", "Daleka"), names);
        // 0.01 degrees of latitude is about 1.11 km, shown as 1.1.
        assertEquals(1.1, distance((Row) map.getItemList().getItems().get(0)), 1e-9);
    }

    @Test
    public void newPointKeepsTheSharedListForTopLocations() {
        camera("Daleka", 45.8500, 15.9700, 0);
        camera("Bliza", 45.8000, 15.9700, 0);
        // Copies the cameras into LoadedLocation's own static list, which topLocations works on.
        LoadedLocation.locationList = new ArrayList<>(KamereActivity.cameraLocationList);
        LoadedLocation here = new LoadedLocation();
        here.latitude = 45.7900;
        here.longitude = 15.9700;
        // Keeps the single nearest camera; the assertion checks that the shared static list itself
        // was trimmed, not a copy held by the new point.
        here.topLocations(1);
        assertEquals(1, LoadedLocation.locationList.size());
        assertEquals("Bliza", LoadedLocation.locationList.get(0).location_name);
    }

    @Test
    public void fixOutsideCoveredAreaAnchorsAtDefaultPoint() {
        camera("Ilica", 45.8131, 15.9522, 50);
        // A fix outside the area the screen covers; the anchor is expected at the default point
        // 45.7, 16.0 instead.
        position(48.2000, 16.3700);
        CarLocation anchor = map().getAnchor().getLocation();
        assertEquals(45.7, anchor.getLatitude(), 1e-9);
        assertEquals(16.0, anchor.getLongitude(), 1e-9);
    }

    @Test
    public void rowOpensDetailsWithLimitOnlyAboveZero() {
        camera("Ilica", 45.8131, 15.9522, 50);
        position(45.8100, 15.9522);
        KamereServiceScreen screen = new KamereServiceScreen(carContext);
        new ScreenController(screen).moveToState(Lifecycle.State.RESUMED);
        Row row = (Row) ((PlaceListMapTemplate) screen.onGetTemplate()).getItemList().getItems().get(0);
        // The click goes through the delegate like a host tap; the looper then runs the handler
        // that pushes the details screen.
        row.getOnClickDelegate().sendClick(new OnDoneCallback() { });
        shadowOf(Looper.getMainLooper()).idle();

        Screen top = carContext.getCarService(TestScreenManager.class).getTop();
        assertTrue(top instanceof LocationDetailsScreen);
        PaneTemplate details = (PaneTemplate) top.onGetTemplate();
        // Name and speed limit rows, with the name first.
        assertEquals(2, details.getPane().getRows().size());
        assertEquals("Ilica", details.getPane().getRows().get(0).getTexts().get(0).toString());

        KamereActivity.cameraLocationList.get(0).speed_limit = 0;
        // A limit of 0 means unknown, so the limit row is left out.
        PaneTemplate noLimit = (PaneTemplate) LocationDetailsScreen.create(carContext, KamereActivity.cameraLocationList.get(0)).onGetTemplate();
        assertEquals(1, noLimit.getPane().getRows().size());
    }

    @Test
    public void sessionStopsAdsAndEachFixRefreshesTheCarScreen() {
        ActivityController<KamereActivity> controller = KamereActivityTest.start();
        AdView adView = controller.get().findViewById(R.id.adView);
        // The banner has a background before the session starts; once the session has destroyed
        // the view, it has none.
        assertNotNull(adView.getBackground());

        KamereService service = Robolectric.setupService(KamereService.class);
        // Resuming the session is expected to switch Android Auto mode on and to call
        // stopMobileAds on the running activity.
        new SessionController(service.onCreateSession(), carContext, new Intent()).moveToState(Lifecycle.State.RESUMED);
        assertTrue(KamereActivity.androidAutoMode);
        assertNull(adView.getBackground());
        Screen screen = carContext.getCarService(TestScreenManager.class).getTop();
        assertTrue(screen instanceof KamereServiceScreen);
        new ScreenController(screen).moveToState(Lifecycle.State.RESUMED);

        KamereActivityTest.fix(45.8113, 15.9522);
        // The fix restarted KamereService, which onLocationChanged does only while bindedService
        // is set, so the session must have set it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(KamereService.class.getName(), started.getComponent().getClassName());
        // Run by hand, as the shadow application only records the start; the last template the app
        // manager received must then show the new fix.
        service.onStartCommand(started, 0, 1);
        List<android.util.Pair<Screen, Template>> shown = carContext.getCarService(TestAppManager.class).getTemplatesReturned();
        PlaceListMapTemplate map = (PlaceListMapTemplate) shown.get(shown.size() - 1).second;
        assertEquals(45.8113, map.getAnchor().getLocation().getLatitude(), 1e-9);
        assertEquals("Zagreb Ilica", ((Row) map.getItemList().getItems().get(0)).getTitle().toString());
        controller.pause().stop().destroy();
    }
}
