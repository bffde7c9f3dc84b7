/*
 * Shows an osmdroid map as one of the app's map screens and hands most behaviour to an injected
 * MapActivityController. onCreate registers the Bing tile source, wraps the layout's OsmMapView in
 * an IMap and binds the controller to this activity. Each onResume then reapplies the tile source,
 * Bing style and keep-screen-on setting from mSettings before calling the controller. Menus,
 * geocoding and pause go straight to the controller, and the IMapActivity getters let it reach the
 * map, compass and zoom buttons in the inflated layout.
 */
package com.garrovan.myspd;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.inject.Inject;
import com.garrovan.myspd.controllers.MapActivityController;
import com.garrovan.myspd.settings.SettingsActivity;
import com.garrovan.myspd.views.IRotatingView;
import com.garrovan.myspd.views.OsmMapView;

import org.osmdroid.api.IMap;
import org.osmdroid.google.wrapper.v2.MapFactory;
import org.osmdroid.tileprovider.tilesource.IStyledTileSource;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.bing.BingMapTileSource;

public class OsmActivity
    extends BaseActivity
    implements IMapActivity, MySpeedConstants
{
    /**
     * Wrapper over mMapView, built once in onCreate; getMap hands it to the controller.
     */
    private IMap mMap;
    private OsmMapView mMapView;
    
    /**
     * Filled by the injection framework rather than created here; it learns about this activity
     * only through setMapActivity.
     */
    @Inject private MapActivityController mController;
    
    @Override
    protected void onCreate(Bundle pSavedInstanceState)
    {
        super.onCreate(pSavedInstanceState);
        
        setContentView(R.layout.osm);
        
        initializeAdView();
        
        // When no Bing key is held yet, it is fetched through the application context before the
        // tile source is built.
        if ((BingMapTileSource.getBingKey().length() == 0))
        {
            BingMapTileSource.retrieveBingKey(getApplicationContext());
        }
        BingMapTileSource bmts = new BingMapTileSource(null);

        // Registering only when the name is absent keeps a repeated onCreate from adding a second
        // Bing entry to the factory.
        if (!TileSourceFactory.containsTileSource(bmts.name()))
        {
            TileSourceFactory.addTileSource(bmts);
        }
        
        mMapView = (OsmMapView)findViewById(R.id.map_view);
        mMap = MapFactory.getMap(mMapView);
        
        mMapView.setClickable(false);
        
        // Runs in onCreate, so the controller is bound before any onResume, onPause or menu
        // callback reaches it.
        mController.setMapActivity(this);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // When the controller rejects the launching intent, the activity closes without touching
        // the map or resuming the controller.
        if (!mController.shouldResume(getIntent()))
        {
            finish();
        }
        else
        {
            String tileSourcePreference = mSettings.getTileSource();
            ITileSource tileSource = TileSourceFactory.getTileSource(tileSourcePreference);
            boolean satellite = mSettings.getShowSatellite();
            // Only the Bing source is cast to IStyledTileSource, so the entry registered under the
            // Bing key must implement it or the cast throws; the satellite setting picks the
            // aerial-with-labels style, otherwise the road style is used.
            if (getString(R.string.bing_tile_source_key).equals(tileSourcePreference))
            {
                IStyledTileSource<?> styledTileSource = (IStyledTileSource<?>)tileSource;
                styledTileSource.setStyle(satellite ? "AerialWithLabels" : "Road");
            }
            mMapView.setTileSource(tileSource);
            // postInvalidate queues a redraw so the newly chosen tiles are drawn.
            mMapView.postInvalidate();            
            
            boolean keepScreenOn = mSettings.getKeepScreenOn();
            mMapView.setKeepScreenOn(keepScreenOn);
            
            // Called last so the controller resumes with the tile source and screen setting
            // already applied; it receives the intent's MIME type.
            mController.onResume(getIntent().getType());
        }
    }
    
    @Override
    protected void onPause()
    {
        // The controller pauses before the superclass does.
        mController.onPause();
        
        super.onPause();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu pMenu)
    {
        return mController.onCreateOptionsMenu(getMenuInflater(), pMenu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu pMenu)
    {
        mController.onPrepareOptionsMenu(pMenu);
        
        return super.onPrepareOptionsMenu(pMenu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem pItem)
    {
        return mController.onOptionsItemSelected(pItem);
    }
    
    /**
     * Static so a caller without an instance can test a view key; the decision itself belongs to
     * SettingsActivity.isOsmView.
     */
    public static boolean IsMyView(Context pContext, String pView)
    {
        return SettingsActivity.isOsmView(pContext, pView);
    }
    
    @Override
    public boolean isMyView(String pView)
    {
        return IsMyView(this, pView);
    }
    
    @Override
    public Context getContext()
    {
        return this;
    }
    
    @Override
    public boolean isLauncher()
    {
        return false;
    }
    
    @Override
    public IMap getMap()
    {
        return mMap;
    }
    
    @Override
    public IRotatingView getCompassView()
    {
        return (IRotatingView)findViewById(R.id.compass);
    }
    
    @Override
    public View getZoomInView()
    {
        return findViewById(R.id.zoom_in);
    }
    
    @Override
    public View getZoomOutView()
    {
        return findViewById(R.id.zoom_out);
    }
    
    @Override
    public void setZoom(int pZoomLevel)
    {
        // Zoom goes through the osmdroid view's own controller, not the injected one.
        mMapView.getController().setZoom(pZoomLevel);
    }
    
    @Override
    public void forceDraw()
    {
        // invalidate has to run on the UI thread, unlike the postInvalidate used in onResume.
        mMapView.invalidate();
    }
    
    @Override
    public void getLocationFromName(String pText)
    {
        mController.getLocationFromName(pText);
    }
    
    @Override
    public void showGeocodingResultsDialog()
    {
        mController.showGeocodingResultsDialog();
    }
}
