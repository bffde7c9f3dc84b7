/*
 * Supplies the about web page with the routing window title and routing page URL from string
 * resources.
 */
package com.garrovan.myspd.about;

import com.garrovan.myspd.R;

public class AboutRouting
    extends AboutWeb
{
    @Override
    public String getTitleText()
    {
        return getString(R.string.about_routing_window_title);
    }
    
    
    @Override
    public String getUrl()
    {
        return getString(R.string.about_routing_url);
    }
}
