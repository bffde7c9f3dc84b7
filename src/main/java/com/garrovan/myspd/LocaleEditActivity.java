/*
 * Edits a plug-in setting made of a start or stop choice and a destination. On a fresh create it
 * fills the radio group and the destination from the forwarded bundle. finish always packs the
 * current choice into a new bundle with a blurb and returns RESULT_OK. The LOCALE_EXTRA keys
 * written here are the ones LocaleReceiver reads.
 */
package com.garrovan.myspd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.inject.Inject;
import com.garrovan.myspd.data.IDataService;
import com.garrovan.myspd.routing.RoutingSearchTextView;
import com.twofortyfouram.locale.BreadCrumber;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocaleEditActivity extends BaseActivity implements MySpeedConstants {
	
	private static final Logger logger = LoggerFactory.getLogger(LocaleEditActivity.class);
	
	@Inject private IDataService mDataService;
	
	private RoutingSearchTextView mDestView;
	private RadioButton mStartButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(BreadCrumber.generateBreadcrumb(getApplicationContext(), getIntent(), getString(R.string.app_name)));
		setContentView(R.layout.locale_edit);
		initializeAdView();
		
		mDestView = (RoutingSearchTextView) findViewById(R.id.locale_edit_destination);
		mDestView.setDataService(mDataService);
		
		mStartButton = (RadioButton) findViewById(R.id.locale_edit_start);
		mStartButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The destination can be edited only while start is checked; the listener also
				// fires when the radio group unchecks start, so choosing stop disables the field.
				mDestView.setEnabled(mStartButton.isChecked());
			}
		});
		
		
		// This runs only on first creation, so a recreated activity keeps the user's current edits
		// instead of the forwarded values.
		if (savedInstanceState == null) {
			Bundle forwardedBundle = getIntent().getBundleExtra(com.twofortyfouram.locale.Intent.EXTRA_BUNDLE);
			if (forwardedBundle != null) {
				String startStop = forwardedBundle.getString("LOCALE_EXTRA_START_STOP");
				RadioGroup rg = (RadioGroup) findViewById(R.id.locale_edit_start_stop);
				// Any value other than "stop", including a missing one, selects start.
				if ("stop".equals(startStop)) {
					rg.check(R.id.locale_edit_stop);
				} else {
					rg.check(R.id.locale_edit_start);
				}
				String dest = forwardedBundle.getString("LOCALE_EXTRA_DESTINATION");
				mDestView.setText(dest);
			}
		}
	}
	

	@Override
	public void finish() {
        final Intent returnIntent = new Intent();
        Bundle storeAndForwardExtras = new Bundle();
        // The destination is stored even when stop is chosen.
        String destination = mDestView.getText().toString();
        storeAndForwardExtras.putString("LOCALE_EXTRA_DESTINATION", destination);
        if (mStartButton.isChecked()) {
            storeAndForwardExtras.putString("LOCALE_EXTRA_START_STOP", "start");
            returnIntent.putExtra(com.twofortyfouram.locale.Intent.EXTRA_BLURB, getString(R.string.locale_edit_start));
        } else {
            storeAndForwardExtras.putString("LOCALE_EXTRA_START_STOP", "stop");
            returnIntent.putExtra(com.twofortyfouram.locale.Intent.EXTRA_BLURB, getString(R.string.locale_edit_stop));
	    }
        returnIntent.putExtra(com.twofortyfouram.locale.Intent.EXTRA_BUNDLE, storeAndForwardExtras);
        setResult(Activity.RESULT_OK, returnIntent);
		super.finish();
	}
}
