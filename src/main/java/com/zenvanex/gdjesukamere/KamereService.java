/*
 * Hosts the app on car screens: it decides which hosts may connect, and for each session builds
 * one KamereServiceScreen. While doing so it raises the Android Auto and bound flags on
 * KamereActivity and stops that activity's mobile ads. The current car context and screen are kept
 * in static fields, so a later start command can invalidate the screen and make the host ask for a
 * fresh template. Destroying the service or unbinding it lowers both flags again; only destruction
 * also clears the static references.
 */
package com.zenvanex.gdjesukamere;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.car.app.CarAppService;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.ScreenManager;
import androidx.car.app.Session;
import androidx.car.app.validation.HostValidator;

public class KamereService extends CarAppService {

    public static ScreenManager screenManager;
    public static Screen carScreen;
    public static CarContext carContext;

    @Override
    public @NonNull
    HostValidator createHostValidator() {
        // Debuggable builds accept every host; other builds accept only the hosts listed in the
        // hosts_allowlist_sample array resource.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
        } else {
            return new HostValidator.Builder(getApplicationContext())
                    .addAllowedHosts(R.array.hosts_allowlist_sample)
                    .build();
        }
    }

    @Override()
    public @NonNull
    Session onCreateSession() {
        return new Session() {
            @Override
            public @NonNull Screen onCreateScreen(@NonNull Intent intent) {
                // Exceptions while touching KamereActivity are swallowed so that a screen is still
                // returned to the host.
                try {
                    KamereActivity.androidAutoMode = true;
                    KamereActivity.bindedService = true;
                    KamereActivity.stopMobileAds();
                } catch (Exception ignored) { }
                // Stored statically so onStartCommand can reach the live screen; each new session
                // overwrites both fields.
                carContext = getCarContext();
                carScreen = new KamereServiceScreen(carContext);
                return carScreen;
            }
        };
    }

    @Override
    public int onStartCommand(@NonNull Intent intent, int flags, int startId) {
        try{
            // carScreen is null until a session creates it and after the service is destroyed; that
            // exception is only logged, and only in debug mode.
            carScreen.invalidate();
        }
        catch(Exception e)
        {
            if (KamereActivity.debug) {
                Log.e("Exception KamereService.onStartCommand", e.getMessage());
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            KamereActivity.androidAutoMode = false;
            KamereActivity.bindedService = false;
        } catch (Exception ignored) { }
        carScreen = null;
        carContext = null;
    }

    @Override
    public void unbindService(@NonNull ServiceConnection conn) {
        super.unbindService(conn);
        try {
            KamereActivity.androidAutoMode = false;
            KamereActivity.bindedService = false;
        } catch (Exception ignored) { }
    }

}
