/*
 * Application subclass that, at process start, keeps the application context in a static field,
 * starts the stats provider and begins fetching every section's default thumbnail images.
 */
package com.obvizo.v2;

import android.app.Application;
import android.content.Context;

import com.obvizo.v2.core.data.images.cache.ImageCacheManager;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.externalstats.core.providers.FirebaseStatsManager;

public class GBApplication extends Application {

    /**
     * Set in onCreate, so it stays null until the Application has been created.
     */
    private static Context sAppContext;

    public static Context getAppContext() {
        return sAppContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
        FirebaseStatsManager.INSTANCE.initProvider();
        ImageCacheManager.downloadSettingsImages(Settings.getGbsettingsSectionsDefaultthumbImageUrls());
    }
}
