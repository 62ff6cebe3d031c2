package fr.NortaLia.learn.france;

import android.app.Application;
import android.content.Context;

/**
 * The application. It keeps the application context for the classes that are given none
 * (NetworkUtils, AudioCacheMap).
 */
public class LearnFranceApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
