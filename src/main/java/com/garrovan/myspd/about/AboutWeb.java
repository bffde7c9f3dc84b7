/*
 * Base fragment for the about pages: it inflates a web view, loads the subclass's URL and sets the
 * subclass's title once the page finishes loading. Plain http links open in an external viewer and
 * mailto links in an email app, while other links load in place. The time between resume and pause
 * is reported, in seconds, under the page title.
 */
package com.garrovan.myspd.about;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.garrovan.myspd.BaseFragment;
import com.garrovan.myspd.R;

import roboguice.util.Ln;

public abstract class AboutWeb
    extends BaseFragment
{
    /**
     * Set on resume and read on pause; it stays zero if pause runs without a resume before it.
     */
    private long mActiveTime;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.about_web, container, false);
        WebView wv = (WebView)v.findViewById(R.id.about_web);
        wv.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView pView, String pUrl)
            {
                try
                {
                    TextView tv = (TextView)v.findViewById(R.id.about_title);
                    // getTitleText reads the fragment's resources, which throws
                    // IllegalStateException once the fragment is detached; that case is logged
                    // instead of crashing.
                    tv.setText(getTitleText());
                }
                catch (IllegalStateException e)
                {
                    Ln.w(e, "Error finishing page");
                }
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView pView, String pUrl)
            {
                boolean overridden = true;
                if (pUrl != null && pUrl.startsWith("http://"))
                {
                    try
                    {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pUrl)));
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Ln.w(e, "Error starting browser");
                    }
                }
                else if (MailTo.isMailTo(pUrl))
                {
                    MailTo mt = MailTo.parse(pUrl);
                    // The parsed recipient and subject fill a send intent.
                    Intent intent = newEmailIntent(mt.getTo(), mt.getSubject());
                    try
                    {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Ln.w(e, "Error starting email app");
                    }
                }
                else
                {
                    overridden = false;
                }
                return overridden;
            }
        });
        wv.loadUrl(getUrl());
        
        return v;
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        mActiveTime = System.currentTimeMillis();
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        long time = System.currentTimeMillis() - mActiveTime;
        // Seconds are rounded, so 12600 ms is reported as 13.
        mEventTracker.trackEvent("about", "time", getTitleText(), Math.round(time / 1000f));
    }
    
    public abstract String getTitleText();
    public abstract String getUrl();
    
    private static Intent newEmailIntent(String address, String subject)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The message/rfc822 type aims the send intent at apps that handle email messages.
        intent.setType("message/rfc822");
        
        return intent;
    }
}
