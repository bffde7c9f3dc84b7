/*
 * Shows the terms as a web page inside an alert dialog and closes the activity when that dialog
 * goes away. Accepting stores acceptance, may record a funnel step and opens
 * InitialSettingsDialog; declining only dismisses. Either way onDismiss ends this activity.
 */
package com.garrovan.myspd;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.webkit.WebView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TermsDialog
    extends BaseActivity
    implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, MySpeedConstants
{
    private static final Logger logger = LoggerFactory.getLogger(TermsDialog.class);
    /** The dialog once shown; it stays up across a pause. */
    private AlertDialog mDialog;
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Later resumes return here, so a second dialog is never stacked on the first.
        if (mDialog != null)
        {
            return;
        }
        
        // The dialog and web view are built on the first resume only.
        WebView view = new WebView(this);
        view.loadUrl(getString(R.string.terms_dialog_url));
        view.setHorizontalScrollBarEnabled(true);
        view.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        view.setBackgroundColor(Color.TRANSPARENT);
        
        AlertDialog ad = new AlertDialog.Builder(this)
            .setTitle(R.string.terms_dialog_title)
            .setIcon(R.drawable.myspeed_32_32)
            .setView(view)
            .setPositiveButton(R.string.accept_button_text, this)
            .setNegativeButton(R.string.decline_button_text, this)
            .create();
        // Dismissal by either button or by cancelling reaches onDismiss, which finishes this
        // activity.
        ad.setOnDismissListener(this);
        ad.show();
        mDialog = ad;
    }
    
    @Override
    public void onClick(DialogInterface pDialog, int pWhich)
    {
        logger.trace("onClick(" + pWhich + ")");
        if (pWhich == AlertDialog.BUTTON_POSITIVE)
        {
            mSettings.setTermsAccepted();
            // Only a non-null result is tracked, with the event value 2.
            String funnel = mSettings.setFunnelStepIfGreaterThan(2);
            if (funnel != null)
                mEventTracker.trackEvent("funnel", "step", funnel, 2L);
            
            Intent intent = new Intent(this, InitialSettingsDialog.class);
            // The next activity starts before the dialog dismisses and this activity finishes.
            startActivity(intent);
        }
    }
    
    @Override
    public void onDismiss(DialogInterface pDialog)
    {
        logger.trace("onDismiss");
        finish();
    }
}
