/*
 * Supplies the about web page with the license window title and license page URL from string
 * resources.
 */
package com.garrovan.myspd.about;

import com.garrovan.myspd.R;

public class AboutLicense
    extends AboutWeb
{
    @Override
    public String getTitleText()
    {
        return getString(R.string.about_license_window_title);
    }
    
    @Override
    public String getUrl()
    {
        return getString(R.string.about_license_url);
    }
}
