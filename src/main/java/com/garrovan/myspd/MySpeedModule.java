/*
 * Tells RoboGuice which class to create for each interface the app injects. Only EventBus is made
 * a singleton here; other bindings give a new instance per injection unless the class itself is
 * marked, as DataService is with @Singleton.
 */
package com.garrovan.myspd;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.garrovan.myspd.controllers.CameraNotificationController;
import com.garrovan.myspd.controllers.CameraNotificationSoundController;
import com.garrovan.myspd.controllers.ICameraNotificationController;
import com.garrovan.myspd.controllers.ICameraNotificationSoundController;
import com.garrovan.myspd.data.CameraDatabaseReader;
import com.garrovan.myspd.data.DataService;
import com.garrovan.myspd.data.ICameraDatabaseReader;
import com.garrovan.myspd.data.IDataService;
import com.garrovan.myspd.data.IRoutingService;
import com.garrovan.myspd.data.RoutingService;
import com.garrovan.myspd.routing.DefaultGeocoder;
import com.garrovan.myspd.routing.IGeocoder;
import com.garrovan.myspd.settings.ISettings;
import com.garrovan.myspd.settings.Settings;
import com.garrovan.myspd.utilities.DistanceUtil;
import com.garrovan.myspd.utilities.EventTracker;
import com.garrovan.myspd.utilities.GeocoderChecker;
import com.garrovan.myspd.utilities.GoogleChecker;
import com.garrovan.myspd.utilities.IDistanceUtil;
import com.garrovan.myspd.utilities.IEventTracker;
import com.garrovan.myspd.utilities.IGeocoderChecker;
import com.garrovan.myspd.utilities.IGoogleChecker;
import com.garrovan.myspd.utilities.ITileHelper;
import com.garrovan.myspd.utilities.IToaster;
import com.garrovan.myspd.utilities.TileHelper;
import com.garrovan.myspd.utilities.Toaster;

import de.greenrobot.event.EventBus;

/**
 * Binds each interface to the class that implements it, and one event bus for the whole app.
 * Named in the string-array resource roboguice_modules.
 */
public class MySpeedModule extends AbstractModule {
    @Override
    protected void configure() {
        // One bus for the app lets the service's posts reach the map controllers'
        // onEventMainThread handlers; unscoped, each injected class would get a bus of its own.
        bind(EventBus.class).in(Singleton.class);
        bind(ISettings.class).to(Settings.class);
        bind(IEventTracker.class).to(EventTracker.class);
        bind(IGoogleChecker.class).to(GoogleChecker.class);
        bind(IGeocoderChecker.class).to(GeocoderChecker.class);
        bind(IGeocoder.class).to(DefaultGeocoder.class);
        bind(ITileHelper.class).to(TileHelper.class);
        bind(IDistanceUtil.class).to(DistanceUtil.class);
        bind(IToaster.class).to(Toaster.class);
        // DataService's own @Singleton makes all classes share one instance and its database
        // helper.
        bind(IDataService.class).to(DataService.class);
        bind(IRoutingService.class).to(RoutingService.class);
        bind(ICameraDatabaseReader.class).to(CameraDatabaseReader.class);
        bind(ICameraNotificationController.class).to(CameraNotificationController.class);
        // Changing a target here changes it for every injection point, the location service's
        // fields included.
        bind(ICameraNotificationSoundController.class).to(CameraNotificationSoundController.class);
    }
}
