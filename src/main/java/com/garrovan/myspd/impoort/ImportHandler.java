/*
 * Base Handler that turns import progress messages into updates of a progress bar and a status
 * line; subclasses supply the two views and the Context used for string formatting through the
 * abstract getters.
 */
package com.garrovan.myspd.impoort;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrovan.myspd.R;

import roboguice.util.Ln;

abstract class ImportHandler extends Handler {

    public static final int WHAT_PROGRESS = 1;
    public static final int WHAT_DELETE_START = 7;
    public static final int WHAT_DELETE_COMPLETE = 8;
    public static final int WHAT_IMPORT_FILE_START = 9;
    public static final int WHAT_IMPORT_FILE_FINISHED = 10;
    public static final int WHAT_IMPORT_FINISHED = 11;

    protected abstract ProgressBar getProgressBar();

    protected abstract TextView getStatusText();

    protected abstract Context getContext();

    @Override
    public void handleMessage(Message pMsg) {
        // Only the progress, delete start and file start codes change the views;
        // WHAT_DELETE_COMPLETE, WHAT_IMPORT_FILE_FINISHED, WHAT_IMPORT_FINISHED and any other code
        // reach the default branch.
        switch (pMsg.what) {
            case WHAT_PROGRESS:
                int progress = pMsg.arg1;
                getProgressBar().setProgress(progress);
                break;
            case WHAT_DELETE_START:
                getProgressBar().setProgress(0);
                getStatusText().setText(R.string.start_deleting_old_data);
                break;
            case WHAT_IMPORT_FILE_START:
                // obj is the format argument of importing_file_message, so senders of this code
                // put the value to show there.
                getStatusText().setText(getContext().getString(R.string.importing_file_message, pMsg.obj));
                getProgressBar().setProgress(0);
                break;
            default:
                Ln.e("Unhandled message: %d", pMsg.what);
                super.handleMessage(pMsg);
                break;
        }
    }
}
