/*
 * Supplies the about web page with the terms window title and terms page URL from string
 * resources.
 */
package com.garrovan.myspd.about;

import com.garrovan.myspd.R;

public class AboutTerms
    extends AboutWeb
{
    @Override
    public String getTitleText()
    {
        return getString(R.string.about_terms_window_title);
    }
    
    @Override
    public String getUrl()
    {
        return getString(R.string.about_terms_url);
    }
}
