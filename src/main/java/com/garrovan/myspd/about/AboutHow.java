/*
 * Supplies the about web page with the how window title and how page URL from string resources.
 */
package com.garrovan.myspd.about;

import com.garrovan.myspd.R;

public class AboutHow
    extends AboutWeb
{
    @Override
    public String getTitleText()
    {
        return getString(R.string.about_how_window_title);
    }
    
    @Override
    public String getUrl()
    {
        return getString(R.string.about_how_url);
    }
}
