/*
 * Shows a dialog around a web view that loads the initial settings page. When OK is pressed, the
 * background and track flags gathered by MyWebViewClient are copied into the settings, a funnel
 * step may be tracked, and MySpeed is started. Any dismissal, OK included, finishes the activity.
 * The mDialog check keeps later resumes from building a second dialog.
 */
package com.garrovan.myspd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.garrovan.myspd.utilities.MyWebViewClient;

import roboguice.util.Ln;

public class InitialSettingsDialog extends BaseActivity implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, MySpeedConstants {
	/**
	 * The client's background and track fields are read only when OK is pressed, so they hold
	 * whatever the page left in them by then.
	 */
	private final MyWebViewClient mMyWebViewClient = new MyWebViewClient();
	/** The dialog once shown; it stays up across a pause. */
	private AlertDialog mDialog;

	@Override
	protected void onResume() {
		super.onResume();
		if (mDialog != null) {
			return;
		}

		// The web view and dialog are built on the first resume only.
		WebView view = new WebView(this);
        view.setHorizontalScrollBarEnabled(true);
        view.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        view.setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        view.setWebViewClient(mMyWebViewClient);
        view.loadUrl(getString(R.string.initial_settings_dialog_url));
        
        
        AlertDialog ad = new AlertDialog.Builder(this)
        	.setTitle(R.string.initial_settings_dialog_title)
        	.setIcon(R.drawable.myspeed_32_32)
        	.setView(view)
        	.setPositiveButton(android.R.string.ok, this)
        	.create();
        // A positive button dismisses the dialog, so onDismiss also runs after OK and finishes
        // this activity once MySpeed has been started.
        ad.setOnDismissListener(this);
        ad.show();	
        mDialog = ad;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Ln.v("onClick(%d)", which);
		if (which == Dialog.BUTTON_POSITIVE) { // OK
			// save settings
			mSettings.setRunInBackground(mMyWebViewClient.background);
			mSettings.setRecordTrack(mMyWebViewClient.track);
			// track the "funnel" step
			String step = mSettings.setFunnelStepIfGreaterThan(3);
			if (step != null) {
				mEventTracker.trackEvent("funnel", "step", step, 3);
			}
			// start MySpeed
			Intent intent = new Intent(this, MySpeed.class);
			startActivity(intent);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Ln.v("onDismiss");
		finish();
	}
}
