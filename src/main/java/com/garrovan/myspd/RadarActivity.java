/*
 * Shows the radar view as a map screen driven by the same injected MapActivityController as the
 * osmdroid screen. onCreate binds the controller; each onResume reapplies the unit and
 * keep-screen-on settings before handing over. Menus, geocoding and pause go straight to the
 * controller, the map comes from the RadarView, and zoom requests are ignored.
 */
package com.garrovan.myspd;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.inject.Inject;
import com.garrovan.myspd.controllers.MapActivityController;
import com.garrovan.myspd.views.IRotatingView;
import com.garrovan.myspd.views.RadarView;

import org.osmdroid.api.IMap;

public class RadarActivity
    extends BaseActivity
    implements IMapActivity
{
    private RadarView mRadarView;
    
    @Inject private MapActivityController mController;
    
    @Override
    protected void onCreate(Bundle pSavedInstanceState)
    {
        super.onCreate(pSavedInstanceState);
        
        setContentView(R.layout.radar);
        
        initializeAdView();
        
        mRadarView = (RadarView)findViewById(R.id.map_view);
        
        // Bound in onCreate, so the controller knows this activity before its first onResume.
        mController.setMapActivity(this);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // On a rejected intent the activity finishes and skips both the settings and the
        // controller's resume.
        if (!mController.shouldResume(getIntent()))
        {
            finish();
        }
        else
        {
            // Units are read from the metric setting on every resume, so a change made in settings
            // shows on return.
            mRadarView.setMetric(mSettings.getMetric());
            
            boolean keepScreenOn = mSettings.getKeepScreenOn();
            mRadarView.setKeepScreenOn(keepScreenOn);
            
            // Runs after the view settings are applied; the intent's MIME type is passed on.
            mController.onResume(getIntent().getType());
        }
    }
    
    @Override
    protected void onPause()
    {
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
    
    public static boolean IsMyView(Context pContext, String pView)
    {
        // pView must not be null, since equals is called on it; the match is exact against the
        // radar key string.
        return pView.equals(pContext.getString(R.string.radar_key));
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
        // The IMap lives inside RadarView rather than in a field here.
        return mRadarView.getMap();
    }
    
    @Override
    public IRotatingView getCompassView()
    {
        // The cast needs the compass element of the radar layout to implement IRotatingView.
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
        // can't zoom in Radar mode
    }
    
    @Override
    public void forceDraw()
    {
        // Redrawing is left to the radar view itself.
        mRadarView.forceDraw();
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
