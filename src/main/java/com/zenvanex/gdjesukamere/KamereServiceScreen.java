/*
 * Builds the car templates that list the speed cameras nearest to the car, reading all of its
 * state from static fields on KamereActivity: position, camera list, demo and debug flags, and the
 * gv object. On each template request, onGetTemplate checks that a position and cameras are known
 * and otherwise shows a message. When they are, PlaceListMap ranks a copy of the camera list by
 * distance through LoadedLocation.topLocations, stores the nearest 100 in gv.locationList, picks
 * the map anchor and turns each camera into a row. Tapping a row pushes LocationDetailsScreen; the
 * refresh listener calls invalidate, which makes the host request a new template.
 */
package com.zenvanex.gdjesukamere;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.text.SpannableString;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.CarToast;
import androidx.car.app.HostException;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.CarLocation;
import androidx.car.app.model.Distance;
import androidx.car.app.model.DistanceSpan;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Metadata;
import androidx.car.app.model.Pane;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Place;
import androidx.car.app.model.PlaceListMapTemplate;
import androidx.car.app.model.PlaceMarker;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.MessageInfo;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.navigation.model.PlaceListNavigationTemplate;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.Comparator;

public class KamereServiceScreen extends Screen implements DefaultLifecycleObserver {

    /**
     * Counts template requests made while demo mode is on; the demo plus debug rows in
     * PlaceListNavigation and the NavigationMap message show its value.
     */
    public static int brojac = 0;

    //<editor-fold desc="Construction">
    public KamereServiceScreen(CarContext carContext) {
        super(carContext);
        // Registers this screen for its own lifecycle callbacks; onCreate and onStart are empty.
        getLifecycle().addObserver(this);
    }

    static KamereServiceScreen create(@NonNull CarContext carContext) {
        return new KamereServiceScreen(carContext);
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
    }

    @Override
    public @NonNull
    Template onGetTemplate() {
        try {
            // The else below pairs with the innermost if. Outside demo and debug mode, a missing
            // gv, position, coordinate or camera list gives the no-locations message when the
            // camera list is empty and the disconnected message otherwise. In demo or debug mode
            // the checks fall through to the map.
            if (KamereActivity.gv == null || KamereActivity.lastLocation == null || KamereActivity.latitude == 0 || KamereActivity.longitude == 0 || KamereActivity.cameraLocationList.isEmpty())
                if (!KamereActivity.demoMode && !KamereActivity.debug)
                    if (KamereActivity.cameraLocationList.isEmpty())
                        return new MessageTemplate.Builder(getCarContext().getString(R.string.strAndroidAutoNoLocations))
                                .setHeaderAction(Action.APP_ICON)
                                .setIcon(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), android.R.drawable.ic_dialog_info)).build())
                                .build();
                    else
                        return new MessageTemplate.Builder(getCarContext().getString(R.string.strAndroidAutoDisconnected))
                                .setHeaderAction(Action.APP_ICON)
                                .setIcon(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), android.R.drawable.ic_dialog_info)).build())
                                .build();
            // Incremented before the map is built, so the first demo template sees brojac at 1.
            if (KamereActivity.demoMode)
                brojac += 1;
            return PlaceListMap();
        } catch (Exception ex) {
        }
        // Any exception from the checks or from PlaceListMap is swallowed and this disconnected
        // message is returned instead.
        return new MessageTemplate.Builder(getCarContext().getString(R.string.strAndroidAutoDisconnected))
                .setHeaderAction(Action.APP_ICON)
                .setIcon(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), android.R.drawable.ic_dialog_info)).build())
                .build();
    }
    //</editor-fold>

    private Template RowsInPane() {
        // Builds a text pane. When the service is bound and gv exists, it adds a row with
        // gv.udaljenost if present, with its arrow replaced by text in picture-in-picture mode. It
        // then adds a row with gv.lokacija or the no-cameras label. Otherwise, or on any
        // exception, the pane holds a single disconnected row.
        Pane.Builder builder = new Pane.Builder();
        try {
            if (KamereActivity.bindedService && KamereActivity.gv != null) {
                if (KamereActivity.gv.udaljenost != null)
                    builder.addRow(new Row.Builder()
                            .setTitle(KamereActivity.pipMode ? KamereActivity.gv.udaljenost.replace("→", "kamera na ") : KamereActivity.gv.udaljenost).build());
                builder.addRow(new Row.Builder()
                        .setTitle(KamereActivity.gv.lokacija.isEmpty() ? getCarContext().getString(R.string.lblNemaKamera) : KamereActivity.gv.lokacija).build());
            } else
                builder.addRow(new Row.Builder().setTitle(getCarContext().getString(R.string.strAndroidAutoDisconnected)).build());
        } catch (Exception ignored) {
            builder.addRow(new Row.Builder().setTitle(getCarContext().getString(R.string.strAndroidAutoDisconnected)).build());
        }
        return new PaneTemplate.Builder(builder.build()).setHeaderAction(Action.APP_ICON).build();
    }

    private Template PlaceListMap() {
        PlaceListMapTemplate.Builder builder = new PlaceListMapTemplate.Builder();
        // Shows the device position on the map; the title is replaced below when no rows are
        // built.
        builder.setTitle(getCarContext().getString(R.string.lblListaKamera)).setHeaderAction(Action.APP_ICON).setCurrentLocationEnabled(true);
        // invalidate makes the host call onGetTemplate again, so a refresh reruns every check and
        // rebuilds the whole template.
        builder.setOnContentRefreshListener(() -> invalidate());
        LoadedLocation loadedLocation;

        // With no position in demo plus debug mode, a fixed position is written back into
        // KamereActivity's shared coordinates, so the checks below and later requests see a
        // position.
        if (KamereActivity.demoMode && KamereActivity.debug && KamereActivity.latitude == 0d && KamereActivity.longitude == 0d) {
            KamereActivity.latitude = 45.794525;
            KamereActivity.longitude = 15.972858;
            loadedLocation = new LoadedLocation();
            loadedLocation.latitude = KamereActivity.latitude;
            loadedLocation.longitude = KamereActivity.longitude;
            // ArrayList.clone is shallow: the copy holds the same LoadedLocation objects, so
            // topLocations writes distances into the entries of cameraLocationList too, while its
            // sorting and trimming affect only the copy. topLocations works on the static
            // LoadedLocation.locationList assigned here.
            loadedLocation.locationList = (ArrayList<LoadedLocation>) KamereActivity.cameraLocationList.clone();
            loadedLocation.topLocations(100);
            KamereActivity.gv.locationList = loadedLocation.locationList;
        }
        // The ranked list is rebuilt only while gv.locationList is empty; once filled, later
        // requests reuse it with the distances computed at that time.
        if(KamereActivity.latitude != 0d && KamereActivity.longitude !=0d && KamereActivity.gv.locationList.isEmpty()) {
            loadedLocation = new LoadedLocation();
            loadedLocation.latitude = KamereActivity.latitude;
            loadedLocation.longitude = KamereActivity.longitude;
            loadedLocation.locationList = (ArrayList<LoadedLocation>) KamereActivity.cameraLocationList.clone();
            // Keeps the 100 nearest; with 250 cameras, the sorted entries 100 to 249 are removed.
            loadedLocation.topLocations(100);
            KamereActivity.gv.locationList = loadedLocation.locationList;
        }

        // mapa
        Place place;
        // With gv.udaljenost set, the anchor is the current position with a red marker.
        if (KamereActivity.gv.udaljenost != null) {
            place = new Place.Builder(CarLocation.create(KamereActivity.latitude, KamereActivity.longitude))
                    .setMarker(new PlaceMarker.Builder().setColor(CarColor.RED).build())
                    .build();
        } else if ((KamereActivity.latitude < 42.42 || KamereActivity.latitude > 46.56 || KamereActivity.longitude < 13.49 || KamereActivity.longitude > 19.42)
                || (KamereActivity.latitude > 43.36 && KamereActivity.latitude < 44.84 && KamereActivity.longitude > 17.46 && KamereActivity.longitude < 19.42)
                || (KamereActivity.latitude > 44.13 && KamereActivity.latitude < 44.93 && KamereActivity.longitude > 16.34 && KamereActivity.longitude < 18.69)) {
            // izvan područja: zadana točka i kamere najbliže njoj
            loadedLocation = new LoadedLocation();
            // Reached when the position lies outside the box of latitudes 42.42 to 46.56 and
            // longitudes 13.49 to 19.42, or inside either of the two smaller boxes tested. For
            // example, latitude 44.0 and longitude 18.0 match the second box. The fixed point then
            // replaces the position as both anchor and ranking origin, and this branch reranks
            // even when gv.locationList is already filled.
            loadedLocation.latitude = 45.700000;
            loadedLocation.longitude = 16.000000;
            place = new Place.Builder(CarLocation.create(loadedLocation.latitude, loadedLocation.longitude))
                    .build();
            loadedLocation.locationList = (ArrayList<LoadedLocation>) KamereActivity.cameraLocationList.clone();
            loadedLocation.topLocations(100);
            KamereActivity.gv.locationList = loadedLocation.locationList;
        }
        else if (KamereActivity.demoMode && KamereActivity.debug)
            place = new Place.Builder(CarLocation.create(KamereActivity.latitude, KamereActivity.longitude))
                    .setMarker(new PlaceMarker.Builder().setColor(CarColor.BLUE).build())
                    .build();
        else
            place = new Place.Builder(CarLocation.create(KamereActivity.latitude, KamereActivity.longitude))
                    .build();
        // The anchor centres the map: red when a distance text exists, blue in demo plus debug
        // mode, and with no marker set here otherwise.
        builder.setAnchor(place);

        // Lista
        ItemList.Builder ListRBuilder = new ItemList.Builder();
        try {
            // Each camera gets its own try, so a failing entry is skipped without dropping the
            // rest; the outer try covers a null gv or list.
            KamereActivity.gv.locationList.forEach(location -> {
                try {
                    // The single space is a placeholder: the DistanceSpan over character 0 lets
                    // the host render location.distance in kilometres with one decimal, such as
                    // 12.3 km.
                    SpannableString panelDetails = new SpannableString(" ");
                    panelDetails.setSpan(DistanceSpan.create(Distance.create(location.distance, Distance.UNIT_KILOMETERS_P1)), 0, 1, SpannableString.SPAN_INCLUSIVE_INCLUSIVE);

                    // The metadata place puts a default marker for this camera on the map, and a
                    // click opens its details screen.
                    ListRBuilder.addItem(new Row.Builder()
                            .setTitle(location.location_name)
                            .addText(panelDetails)
                            .setOnClickListener(() -> onClickLocation(location))
                            .setMetadata(new Metadata.Builder()
                                    .setPlace(new Place.Builder(CarLocation.create(location.latitude, location.longitude))
                                            .setMarker(new PlaceMarker.Builder().build())
                                            .build())
                                    .build())
                            .build());
                } catch (Exception e) {
                }
            });
        } catch (Exception e) {
        }
        // Builds the list once just to count its rows. With none, the title switches to the
        // no-cameras label and the template is put in a loading state instead of receiving a list.
        if (ListRBuilder.build().getItems().size() == 0) {
            builder.setTitle(getCarContext().getString(R.string.lblNemaKamera)).setHeaderAction(Action.APP_ICON).setCurrentLocationEnabled(true);
            // dakle ne bude ni mape onda
            builder.setLoading(true);
        } else
            builder.setItemList(ListRBuilder.build());
        return builder.build();
    }

    private Template PlaceListNavigation() {
        // Shows the same camera list as a navigation template. Unlike PlaceListMap, it recomputes
        // distances from the current position on every call and sorts gv.locationList in place,
        // which changes the order PlaceListMap reuses.
        PlaceListNavigationTemplate.Builder builder = new PlaceListNavigationTemplate.Builder();
        builder.setTitle(getCarContext().getString(R.string.lblListaKamera)).setHeaderAction(Action.APP_ICON);
        if (KamereActivity.demoMode && KamereActivity.debug && KamereActivity.latitude == 0 && KamereActivity.longitude == 0) {
            KamereActivity.latitude = 45.794525;
            KamereActivity.longitude = 15.972858;
        }

        Location myLocation = new Location("tmpLoc");
        myLocation.setLatitude(KamereActivity.latitude);
        myLocation.setLongitude(KamereActivity.longitude);
        ArrayList<LoadedLocation> cameraList = KamereActivity.gv.locationList;
        cameraList.forEach(loc -> {
            Location tmpLK = new Location("tmpLocK");
            tmpLK.setLatitude(loc.latitude);
            tmpLK.setLongitude(loc.longitude);
            // distanceTo gives metres; dividing by 100, rounding and dividing by 10 yields
            // kilometres to one decimal. For example, 12345 m becomes 123.45, then 123, then 12.3.
            loc.distance = (double) Math.round(Math.abs(myLocation.distanceTo(tmpLK)) / 100) / 10;  // u km, zaokruženo na desetinke
        });
        // Sorted by ascending distance, so the nearest camera is the first row.
        cameraList.sort((location, t1) -> Double.valueOf(location.distance).compareTo(t1.distance));
        //row
        ItemList.Builder ListNBuilder = new ItemList.Builder();
        try {
            cameraList.forEach(location -> {
                try {
                    SpannableString panelDetails;
                    // In demo plus debug mode, the row text also carries brojac after the span
                    // character.
                    if (KamereActivity.demoMode && KamereActivity.debug)
                        panelDetails = new SpannableString("   · " + brojac);
                    else
                        panelDetails = new SpannableString(" ");
                    panelDetails.setSpan(DistanceSpan.create(Distance.create(location.distance, Distance.UNIT_KILOMETERS_P1)), 0, 1, SpannableString.SPAN_INCLUSIVE_INCLUSIVE);

                    // Rows have a no-op click handler, so tapping one does not leave this screen.
                    ListNBuilder.addItem(new Row.Builder()
                            .setTitle(location.location_name)
                            .addText(panelDetails)
                            .setOnClickListener(() -> doNothing())
                            .setMetadata(new Metadata.Builder()
                                    .setPlace(new Place.Builder(CarLocation.create(location.latitude, location.longitude))
                                            .setMarker(new PlaceMarker.Builder().build())
                                            .build())
                                    .build())
                            .build());
                } catch (Exception e) {
                }
            });
        } catch (Exception e) {
        }
        if (ListNBuilder.build().getItems().size() == 0) {
            builder.setTitle(getCarContext().getString(R.string.lblNemaKamera)).setHeaderAction(Action.APP_ICON);
            // dakle ne bude ni mape onda
            builder.setLoading(true);
        } else
            builder.setItemList(ListNBuilder.build());
        return builder.build();
    }

    private Template NavigationMap() {
        // Builds a navigation template with an action strip holding the app icon and a
        // blank-titled action; when gv.lokacija is non-empty it shows brojac as the message text.
        NavigationTemplate.Builder builder = new NavigationTemplate.Builder();
        builder.setBackgroundColor(CarColor.DEFAULT);
        ActionStrip.Builder actionBuilder = new ActionStrip.Builder();
        actionBuilder.addAction(Action.APP_ICON).build();
        actionBuilder.addAction(new Action.Builder()
                .setTitle(getCarContext().getString(R.string.strAndroidAutoBlankAction))
                .build());
        builder.setActionStrip(actionBuilder.build());

        if (!KamereActivity.gv.lokacija.isEmpty())
            builder.setNavigationInfo(
                    new MessageInfo.Builder("Test!")
                            .setText(String.valueOf(brojac))
                            .setImage(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), R.drawable.ikona)).build())
                            .build());
        // Only when brojac is exactly 1, the first demo template, does it ask the host to navigate
        // to the fixed geo URI; a HostException is reported with a car toast.
        if (brojac == 1) {
            Uri mapUri = Uri.parse("geo:45.89815, 16.849164");
            Intent mapIntent = new Intent(CarContext.ACTION_NAVIGATE, mapUri);
            try {
                getCarContext().startCarApp(mapIntent);
            } catch (HostException e) {
                CarToast.makeText(getCarContext(), "Greška u navigaciji", CarToast.LENGTH_LONG).show();
            }
        }

        return builder.build();
    }

    private void onClickLocation(@NonNull LoadedLocation location) {
        // Pushes a details screen for the tapped camera; the back action there returns to this
        // list.
        getScreenManager().push(LocationDetailsScreen.create(getCarContext(), location));
    }

    public void doNothing() {
    }
}
