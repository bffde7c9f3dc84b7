// Stand-in for the hlidskialf SeekBarPreference: not the real library; a small DialogPreference
// with a SeekBar (built in code, no layout resources) that stores an int percentage 0..100.
// Every move of the bar is stored, then reported to the change listener, which so hears the new value.
package com.hlidskialf.android.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

public class SeekBarPreference extends DialogPreference {

    /**
     * The bar's range is fixed at 0..100 in this stub, unlike the hlidskialf preference, which
     * reads its maximum from the android:max attribute.
     */
    private static final int MAX = 100;

    private int mValue;
    private DialogInterface.OnDismissListener mOnDismissListener;

    public SeekBarPreference(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray pArray, int pIndex) {
        return pArray.getInt(pIndex, 0);
    }

    @Override
    protected void onSetInitialValue(boolean pRestorePersistedValue, Object pDefaultValue) {
        if (pRestorePersistedValue) {
            mValue = clamp(getPersistedInt(mValue));
        } else {
            mValue = clamp(pDefaultValue == null ? 0 : (Integer) pDefaultValue);
            persistInt(mValue);
        }
    }

    @Override
    protected View onCreateDialogView() {
        final SeekBar seekBar = new SeekBar(getContext());
        seekBar.setMax(MAX);
        seekBar.setProgress(mValue);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar pSeekBar, int pProgress, boolean pFromUser) {
                mValue = pProgress;
                persistInt(pProgress);
                callChangeListener(pProgress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar pSeekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar pSeekBar) {
            }
        });
        return seekBar;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener pOnDismissListener) {
        mOnDismissListener = pOnDismissListener;
    }

    @Override
    public void onDismiss(DialogInterface pDialog) {
        super.onDismiss(pDialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(pDialog);
        }
    }

    private static int clamp(int pValue) {
        return Math.max(0, Math.min(MAX, pValue));
    }
}
