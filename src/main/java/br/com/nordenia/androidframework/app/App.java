package br.com.nordenia.androidframework.app;

import android.app.Application;
import android.content.Context;

/**
 * Application registered in the manifest; keeps the application context for the classes that have
 * none of their own (DAOs, web services, utilities).
 */
public class App extends Application {

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
