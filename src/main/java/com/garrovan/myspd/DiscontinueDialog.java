package com.garrovan.myspd;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * On its first resume this shows a web page in a dialog. OK records that the dialog was shown and
 * opens MySpeed. Any dismissal finishes this activity.
 */
public class DiscontinueDialog extends BaseActivity implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, MySpeedConstants
{
    private static final Logger logger = LoggerFactory.getLogger(DiscontinueDialog.class);
    /** The dialog once shown; it stays up across a pause. */
    private AlertDialog mDialog;

    @Override
    protected void onResume()
    {
        super.onResume();
        if (mDialog != null)
        {
            return;
        }
        // The WebView and dialog are built on the first resume only.
        final WebView view = new WebView(this);
        view.loadUrl(getString(R.string.discontinue_dialog_url));
        view.setHorizontalScrollBarEnabled(true);
        view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        view.setBackgroundColor(Color.TRANSPARENT);
        final AlertDialog ad = new AlertDialog.Builder(this)
            .setTitle(R.string.discontinue_dialog_title)
            .setIcon(R.drawable.myspeed_32_32)
            .setView(view)
            .setPositiveButton(android.R.string.ok, this)
            .create();
        ad.setOnDismissListener(this);
        ad.show();
        mDialog = ad;
    }

    @Override
    public void onClick(DialogInterface pDialog, int pWhich)
    {
        logger.trace("onClick(" + pWhich + ")");
        // Only OK records the flag. Dismissing by other means finishes without recording it.
        mSettings.setShownDiscontinueDialog();
        final Intent intent = new Intent(this, MySpeed.class);
        startActivity(intent);
    }

    @Override
    public void onDismiss(DialogInterface pDialog)
    {
        logger.trace("onDismiss");
        finish();
    }
}
