/*
 * Shows one camera as a pane: a row with its name and icon, plus a speed limit row with a traffic
 * sign icon when the limit is above zero. A null camera gives a loading pane instead. The header's
 * back action pops the screen off the stack. Instances come only from create, which the camera
 * list calls when a row is tapped.
 */
package com.zenvanex.gdjesukamere;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.Pane;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public class LocationDetailsScreen extends Screen implements DefaultLifecycleObserver {

    @Nullable
    private final LoadedLocation mLocation;

    static LocationDetailsScreen create(@NonNull CarContext carContext, @Nullable LoadedLocation location) {
        return new LocationDetailsScreen(carContext, location);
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
        Pane.Builder builder = new Pane.Builder();
        // create accepts null; the pane then shows a loading state and no rows.
        if (mLocation == null) {
            builder.setLoading(true);
        } else {
            Row.Builder rowBuilder = new Row.Builder().setTitle("Pozicija kamere");
            rowBuilder.addText(mLocation.location_name);
            rowBuilder.setImage(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), R.drawable.ikona)).build())
                    .build();
            builder.addRow(rowBuilder.build());

            // A speed_limit of 0, the LoadedLocation default, hides this row; a limit of 50 shows
            // "50 km/h".
            if(mLocation.speed_limit > 0) {
                Row.Builder rowBuilder2 = new Row.Builder().setTitle("Ograničenje brzine");
                rowBuilder2.addText(mLocation.speed_limit + " km/h");
                rowBuilder2.setImage(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), R.drawable.znak)).build())
                        .build();
                builder.addRow(rowBuilder2.build());
            }
        }
        return new PaneTemplate.Builder(builder.build())
                .setTitle("Kamera").setHeaderAction(Action.BACK)
                .build();
    }

    private LocationDetailsScreen(@NonNull CarContext carContext, @Nullable LoadedLocation location) {
        super(carContext);
        mLocation = location;
        // Registers this screen as its own lifecycle observer; both callbacks are empty.
        getLifecycle().addObserver(this);
    }
}
