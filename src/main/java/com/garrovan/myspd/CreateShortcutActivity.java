/*
 * Form that builds a home-screen shortcut launching MySpeed with a destination and a
 * start-in-background flag. Two text watchers and the checkbox listener keep the error markers on
 * the name and destination fields current. The OK button applies the same rule before returning
 * the shortcut intent as the result. A destination is required only while background start is
 * unchecked. Cancel returns RESULT_CANCELED.
 */
package com.garrovan.myspd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.google.inject.Inject;
import com.garrovan.myspd.data.IDataService;
import com.garrovan.myspd.routing.RoutingSearchTextView;
import com.garrovan.myspd.settings.ISettings;

public class CreateShortcutActivity extends BaseActivity implements MySpeedConstants
{
    @Inject
    private IDataService mDataService;

    @Inject
    private ISettings mSettings;

    private EditText mNameView;

    private RoutingSearchTextView mDestView;

    private CheckBox mStartInBackgroundCheckBox;

    /**
     * The name is always required: its error clears once a character is typed and comes back when
     * the field is emptied.
     */
    private final TextWatcher mNameTextChangedListener = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            if (mNameView.length() == 0)
            {
                mNameView.setError(getText(R.string.shortcut_no_text_error));
            }
            else
            {
                mNameView.setError(null);
            }
        }
    };

    /**
     * An empty destination is an error only while background start is off, the same rule the OK
     * handler applies.
     */
    private final TextWatcher mDestinationTextChangedListener = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            if (!mStartInBackgroundCheckBox.isChecked() && mDestView.length() == 0)
            {
                mDestView.setError(getText(R.string.shortcut_no_text_error));
            }
            else
            {
                mDestView.setError(null);
            }
        }
    };

    private final View.OnClickListener mOkClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Invalid input leaves the form open with its error markers and returns nothing. For
            // example, name "Work" with the checkbox off and no destination is ignored.
            if (mNameView.length() != 0 && (mStartInBackgroundCheckBox.isChecked() || mDestView.length() != 0))
            {
                final Intent intent = createShortcutIntent();
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    };

    private final View.OnClickListener mCancelClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    };

    /**
     * Toggling the checkbox changes whether an empty destination is allowed, so the destination
     * error is re-evaluated here rather than waiting for the next edit.
     */
    private final CompoundButton.OnCheckedChangeListener mStartInBackgroundChangeListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if (!isChecked && mDestView.length() == 0)
            {
                mDestView.setError(getText(R.string.shortcut_no_text_error));
            }
            else
            {
                mDestView.setError(null);
            }
        }
    };

    @Override
    public void onCreate(Bundle pSavedInstanceState)
    {
        super.onCreate(pSavedInstanceState);

        setContentView(R.layout.shortcut);

        mNameView = (EditText) findViewById(R.id.shortcut_name);
        // Both fields start empty, so their errors are shown up front, before any typing triggers
        // a watcher.
        mNameView.setError(getText(R.string.shortcut_no_text_error));
        mNameView.addTextChangedListener(mNameTextChangedListener);

        findViewById(R.id.shortcut_ok).setOnClickListener(mOkClickListener);
        findViewById(R.id.shortcut_cancel).setOnClickListener(mCancelClickListener);

        mDestView = (RoutingSearchTextView) findViewById(R.id.shortcut_destination);
        mDestView.setError(getText(R.string.shortcut_no_text_error));
        mDestView.addTextChangedListener(mDestinationTextChangedListener);
        mDestView.setDataService(mDataService);

        mStartInBackgroundCheckBox = (CheckBox) findViewById(R.id.shortcut_start_in_background);
        mStartInBackgroundCheckBox.setOnCheckedChangeListener(mStartInBackgroundChangeListener);
    }

    /**
     * Wraps a MySpeed launch intent in the shortcut intent, together with the icon and name. The
     * background flag goes in as a boolean extra. When text is present, the destination is stored
     * twice, as the intent type and as an extra, even if it is empty.
     */
    private Intent createShortcutIntent()
    {
        final Intent intent = new Intent(this, MySpeed.class);
        intent.putExtra("start_in_background", mStartInBackgroundCheckBox.isChecked());
        final CharSequence text = mDestView.getText();
        if (text != null)
        {
            final String destination = text.toString();
            // The type slot is part of intent equality, so shortcuts with different destinations
            // stay distinct intents.
            intent.setType(destination);
            intent.putExtra("LOCALE_EXTRA_DESTINATION", destination);
        }
        final Intent shortcut = new Intent();
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.myspeed));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, mNameView.getText().toString());
        return shortcut;
    }
}
