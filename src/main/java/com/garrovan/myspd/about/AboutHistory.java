/*
 * Supplies the about web page with the history window title and history page URL from string
 * resources.
 */
package com.garrovan.myspd.about;

import com.garrovan.myspd.R;

public class AboutHistory
    extends AboutWeb
{
    @Override
    public String getTitleText()
    {
        return getString(R.string.about_history_window_title);
    }
    
    @Override
    public String getUrl()
    {
        return getString(R.string.about_history_url);
    }
}
