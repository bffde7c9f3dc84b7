/*
 * Supplies the about web page with the data window title and data page URL from string resources.
 */
package com.garrovan.myspd.about;

import com.garrovan.myspd.R;

public class AboutData
    extends AboutWeb
{
    @Override
    public String getTitleText()
    {
        return getString(R.string.about_data_window_title);
    }
    
    @Override
    public String getUrl()
    {
        return getString(R.string.about_data_url);
    }
}
