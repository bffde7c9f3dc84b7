/*
 * Runs Parse.initialize once per process, before any activity or service starts, so later Parse
 * calls find it configured; the id, key and server address are read from string resources as they
 * are.
 */
package com.garrovan.myspd;

import android.app.Application;

import com.parse.Parse;

/**
 * The app's Application: points the Parse SDK at the server named in the string resources.
 * RoboGuice reads its modules from the string-array roboguice_modules.
 */
public class MySpeedApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
    }
}
