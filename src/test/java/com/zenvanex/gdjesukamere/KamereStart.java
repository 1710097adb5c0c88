/*
 * Drives a scripted drive through the activity and, when the car property is set, through a car
 * session as well. Each CSV row becomes one location fix. After each fix it prints the visible
 * labels, any phrases spoken since the previous fix and the car template the service produced. The
 * same activity and carContext are reused across all fixes, so the output reflects accumulated
 * state. service stays null without the car property, which skips every car step. At the end it
 * taps the first row if the last car template is a map, and renders the window to a PNG.
 */
package com.zenvanex.gdjesukamere;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.car.app.OnDoneCallback;
import androidx.car.app.Screen;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The start example, not a test (the plain test run skips it): Robolectric plays Android, and
 * with -Dcar=true androidx.car.app:app-testing plays the Android Auto host. It starts
 * KamereActivity with the location permission granted, feeds each GPS fix of -Dfixes=FILE (CSV:
 * latitude, longitude, speed m/s, bearing; by default kamere-start.csv), prints what the main
 * screen shows and what was spoken (and the car screen), and writes target/kamere-start.png.
 * Run: mvn test -Dtest=KamereStart [-Dfixes=FILE] [-Dcar=true]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KamereStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This is the single activity instance whose labels are read after every fix.
        KamereActivity activity = KamereActivityTest.start().get();
        printScreen(activity);

        // The car context is created in every run, but it is only read when service is non-null.
        TestCarContext carContext = TestCarContext.createCarContext(app);
        KamereService service = null;
        // Boolean.getBoolean reads a system property, so only -Dcar=true enables the car part; any
        // other value, or none, leaves service null.
        if (Boolean.getBoolean("car")) {
            service = Robolectric.setupService(KamereService.class);
            // Moving the session to RESUMED makes it push its first screen onto the test screen
            // manager, which getTop then reads.
            new SessionController(service.onCreateSession(), carContext, new Intent()).moveToState(Lifecycle.State.RESUMED);
            Screen screen = carContext.getCarService(TestScreenManager.class).getTop();
            new ScreenController(screen).moveToState(Lifecycle.State.RESUMED);
            printCar(screen.onGetTemplate());
        }

        String fixes = System.getProperty("fixes");
        // Every line must hold four comma-separated numbers, and a blank or short line throws. A
        // trailing \r left by splitting on \n is harmless because parseFloat trims whitespace.
        List<String> lines = fixes != null ? Files.readAllLines(Paths.get(fixes))
                : List.of(new String(getClass().getResourceAsStream("/kamere-start.csv").readAllBytes(), StandardCharsets.UTF_8).split("\n"));
        // spoken counts the phrases already printed, so each pass prints only what the shadow's
        // growing list gained since the previous fix.
        int spoken = 0;
        for (String line : lines) {
            String[] fields = line.split(",");
            KamereActivityTest.fix(Double.parseDouble(fields[0]), Double.parseDouble(fields[1]),
                    Float.parseFloat(fields[2]), Float.parseFloat(fields[3]));

            System.out.println("GPS " + line);
            printScreen(activity);
            List<String> said = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
            for (; spoken < said.size(); spoken++)
                System.out.println("  izgovoreno: " + said.get(spoken));
            // Robolectric only records service starts, so the queued intent is replayed by hand
            // through onStartCommand. One intent is taken per fix; any extra intents wait for
            // later fixes.
            Intent started = shadowOf(app).getNextStartedService();
            if (service != null && started != null) {
                service.onStartCommand(started, 0, 1);
                // The last returned template is what the car showed after this fix. The code
                // assumes onStartCommand returned at least one template.
                List<Pair<Screen, Template>> shown = carContext.getCarService(TestAppManager.class).getTemplatesReturned();
                printCar(shown.get(shown.size() - 1).second);
            }
        }

        // The service's static carScreen field holds the screen it last used, and that screen is
        // asked for a fresh template.
        Template last = service != null ? KamereService.carScreen.onGetTemplate() : null;
        // The tap goes through the first row's click delegate with an empty callback.
        if (last instanceof PlaceListMapTemplate) {
            ((Row) ((PlaceListMapTemplate) last).getItemList().getItems().get(0)).getOnClickDelegate().sendClick(new OnDoneCallback() { });
            // Idling the main looper runs the posted click handling before the new top screen is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("AUTO dodir prvog reda:");
            printCar(carContext.getCarService(TestScreenManager.class).getTop().onGetTemplate());
        }

        View root = activity.getWindow().getDecorView();
        // Measuring and laying out at exactly 480 by 800 gives the views real sizes matching the
        // bitmap; without this, draw would paint zero-sized views.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the stream throws if target does not
        // exist.
        File png = new File("target/kamere-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Snimka zaslona: " + png.getAbsolutePath());
    }

    /**
     * A label that is not VISIBLE prints as "-", so invisible and gone labels look the same.
     */
    private static String shown(KamereActivity activity, int id) {
        TextView view = activity.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    private static void printScreen(KamereActivity activity) {
        System.out.println("  brzina: " + shown(activity, R.id.lblBrzina) + " km/h | ograničenje: " + shown(activity, R.id.lblOgranicenje)
                + " | udaljenost: " + shown(activity, R.id.lblUdaljenost) + " | kamera: " + shown(activity, R.id.lblLokacija)
                + " | gumb za prijavu: " + (activity.findViewById(R.id.fabSubmitLocation).getVisibility() == View.VISIBLE ? "prikazan" : "skriven"));
    }

    /**
     * Any other template type prints nothing.
     */
    private static void printCar(Template template) {
        if (template instanceof MessageTemplate) {
            System.out.println("  AUTO poruka: " + ((MessageTemplate) template).getMessage());
        } else if (template instanceof PlaceListMapTemplate) {
            PlaceListMapTemplate map = (PlaceListMapTemplate) template;
            System.out.println("  AUTO karta: " + map.getTitle() + " @ " + map.getAnchor().getLocation());
            // A map template can carry no item list, and then only its title and anchor are
            // printed.
            if (map.getItemList() != null)
                for (Object item : map.getItemList().getItems())
                    System.out.println("    " + ((Row) item).getTitle() + " - " + KamereCarTest.distance((Row) item) + " km");
        } else if (template instanceof PaneTemplate) {
            System.out.println("  AUTO " + ((PaneTemplate) template).getTitle() + ":");
            for (Row row : ((PaneTemplate) template).getPane().getRows())
                System.out.println("    " + row.getTitle() + ": " + row.getTexts().get(0));
        }
    }
}
