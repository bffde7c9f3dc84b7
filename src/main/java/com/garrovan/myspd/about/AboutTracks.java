/*
 * Supplies the about web page with the tracks window title and tracks page URL from string
 * resources.
 */
package com.garrovan.myspd.about;

import com.garrovan.myspd.R;

public class AboutTracks
    extends AboutWeb
{
    @Override
    public String getTitleText()
    {
        return getString(R.string.about_tracks_window_title);
    }
    
    @Override
    public String getUrl()
    {
        return getString(R.string.about_tracks_url);
    }
}
