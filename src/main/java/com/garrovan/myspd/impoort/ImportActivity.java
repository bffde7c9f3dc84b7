/*
 * Lists the files available for import and imports them one file at a time; it also deletes all
 * camera data in the background. The import button starts a chain. doImport picks the first
 * checked file, and importFile posts WHAT_IMPORT_FILE_START and starts a thread for that file.
 * When that thread reports WHAT_IMPORT_FILE_FINISHED, mHandler adds up the count, unchecks or
 * removes the file and calls doImport again, until no checked file is left. Worker threads only
 * post messages, so every view and adapter update happens in mHandler. mImporting gates starting a
 * chain, and mCancelled gates continuing it.
 */
package com.garrovan.myspd.impoort;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.inject.Inject;
import com.garrovan.myspd.BaseActivity;
import com.garrovan.myspd.R;
import com.garrovan.myspd.data.IDataService;

import java.util.HashMap;
import java.util.Map;

public class ImportActivity extends BaseActivity
{
    private static final String TAG = ImportActivity.class.getSimpleName();

    /**
     * Holds only_used_imported_data_preference, read once in onCreate and written on every toggle
     * of its check box.
     */
    @Inject
    private SharedPreferences mPref;
    @Inject
    private IDataService mDataService;
    
    private ProgressBar mProgressBar;
    private TextView mStatusText;
    private ImportAdapter mAdapter;
    private CountDownTimer mTimer;
    
    /**
     * Total rows reported by finished files in the current run; reset on each import click and
     * shown in the finished message.
     */
    private int mCount; 
    /**
     * Set while paused, so doImport ends the chain instead of starting the next file; a file
     * already running still reports back.
     */
    private boolean mCancelled = false;
    /**
     * True from an import click until WHAT_IMPORT_FINISHED; blocks a second, parallel import chain.
     */
    private boolean mImporting;
    
    /**
     * These overrides hand ImportHandler this activity's context, progress bar and status text.
     */
    private final Handler mHandler = new ImportHandler()
    {
        @Override
        protected Context getContext()
        {
            return ImportActivity.this;
        }

        @Override
        protected ProgressBar getProgressBar()
        {
            return mProgressBar;
        }

        @Override
        protected TextView getStatusText()
        {
            return mStatusText;
        }
        
        @Override
        public void handleMessage(Message pMsg)
        {
            // Codes not handled here, including WHAT_PROGRESS, WHAT_DELETE_START and
            // WHAT_IMPORT_FILE_START sent by this activity, go to ImportHandler.
            switch (pMsg.what)
            {
                // import finished
                case WHAT_IMPORT_FINISHED:
                {
                    mImporting = false;
                    mStatusText.setText(getString(R.string.import_finished_message, mCount));
                    break;
                }

                // import of one file finished
                case WHAT_IMPORT_FILE_FINISHED:
                {
                    // The worker's message carries the file name in obj, the deleted flag in arg1
                    // and that file's row count in arg2.
                    String fileName = (String) pMsg.obj;
                    int deleted = pMsg.arg1;
                    int count = pMsg.arg2;
                    mCount += count;
                    mStatusText.setText(getString(R.string.import_finished_file_message, fileName));
                    mProgressBar.setProgress(100);
                    // Removing or unchecking the finished file keeps the next doImport from
                    // picking it again, so the chain ends once every checked file is done.
                    if (deleted > 0)
                    {
                        mAdapter.removeFile(fileName);
                    }
                    else
                    {
                        mAdapter.setChecked(fileName, false);
                    }
                    doImport();
                    break;
                }
                
                // finished deleting data
                case WHAT_DELETE_COMPLETE:
                {
                    // Stops the timed progress so it posts no further ticks once the real delete
                    // has ended.
                    mTimer.cancel();
                    mProgressBar.setProgress(100);
                    mStatusText.setText(R.string.finished_deleting_old_data);
                    break;
                }

                default:
                    super.handleMessage(pMsg);
            }
        }
    };
    
    @Override
    public void onCreate(Bundle pSavedInstanceState)
    {
        super.onCreate(pSavedInstanceState);
        
        // The footer is added before setAdapter, which older ListView versions require. It holds
        // the buttons and check boxes looked up below, and findViewById can reach them only after
        // setContentView has attached the list.
        ListView list = new ListView(this);
        list.addFooterView(View.inflate(this, R.layout.import_list_footer, null));
        
        setContentView(list);

        initializeAdView();
        
        mProgressBar = (ProgressBar) findViewById(R.id.import_progress_bar);
        mStatusText = (TextView) findViewById(R.id.import_status_message);
        findViewById(R.id.delete_imported_data_button).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View pView)
            {
                mEventTracker.trackEvent("import", "delete", "label", 0);
                dismissKeyboard(pView);
                deleteOldData();
            }
        });
        
        CheckBox onlyUsedImportData = (CheckBox) findViewById(R.id.only_used_import_data);
        onlyUsedImportData.setChecked(mPref.getBoolean("only_used_imported_data_preference", false));
        onlyUsedImportData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton pButton, boolean pNewValue)
            {
                mEventTracker.trackEvent("import", "only imported", pNewValue, 0);
                mPref.edit().putBoolean("only_used_imported_data_preference", pNewValue).commit();
            }
        });

        findViewById(R.id.import_button).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View pView)
            {
                mEventTracker.trackEvent("import", "click", "label", 0);
                dismissKeyboard(pView);
                // Clicks during a running chain are ignored, so only one file thread is started at
                // a time.
                if (!mImporting)
                {
                    mImporting = true;
                    mCount = 0;
                    doImport();
                }
            }
        });
        
        mAdapter = new ImportAdapter(this);
        list.setAdapter(mAdapter);
        
    }
    
    @Override
    protected void onResume()
    {
        Log.d(TAG, "onResume");
        super.onResume();
        // Clears the pause flag. Unless an import is still running, the list is rebuilt, which
        // marks every file checked again.
        mCancelled = false;
        if (!mImporting)
        {
            createFileList();
        }
    }
    
    @Override
    protected void onPause()
    {
        Log.d(TAG, "onPause");
        super.onPause();
        mCancelled = true;
    }
    
    private void createFileList()
    {
        Log.d(TAG, "createFileList");
        Map<String,ImportFileType> files = mDataService.getImportFiles();
        mAdapter.setFiles(files);
    }
    
    /**
     * Deletes on a background thread; the result comes back as WHAT_DELETE_COMPLETE through mHandler.
     */
    protected void deleteOldData()
    {
        // deleting data
        mHandler.sendEmptyMessage(ImportHandler.WHAT_DELETE_START);
        // The 5000 ms progress is driven by time, not by the delete itself; WHAT_DELETE_COMPLETE
        // cancels it if the delete ends first.
        mTimer = showProgress(5000);
        new Thread()
        {
            @Override
            public void run()
            {
                long start = System.currentTimeMillis();
                // Runs off the UI thread; only the message below reaches the screen.
                int count = mDataService.deleteAllCameras();
                long dur = System.currentTimeMillis() - start;
                Log.d(TAG, "deleted " + count + " cameras in " + dur + " milliseconds");
                // finished deleting data
                mHandler.sendEmptyMessage(ImportHandler.WHAT_DELETE_COMPLETE);
            }
        }.start();
    }
    
    private void dismissKeyboard(View pView)
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(pView.getWindowToken(), 0);
    }
    
    /**
     * Starts the first checked file and returns. When paused, or when nothing is checked, it
     * reports the run finished with WHAT_IMPORT_FINISHED.
     */
    private void doImport()
    {
        if (!mCancelled)
        {
            // The delete-after choice is read again for each file, so changing it during a run
            // affects only the files still to come.
            CheckBox deleteAfter = (CheckBox) findViewById(R.id.delete_files_after_import);
            HashMap<String, ImportFileType> allFiles = mAdapter.getFiles();
            // HashMap iteration has no defined order, so the files are imported in no particular
            // sequence.
            for (String fileName : allFiles.keySet())
            {
                ImportFileType fileType = allFiles.get(fileName);
                if (fileType.checked)
                {
                    importFile(fileName, fileType, deleteAfter.isChecked());
                    return;
                }
            }
        }
        // import finished
        mHandler.sendEmptyMessage(ImportHandler.WHAT_IMPORT_FINISHED);
    }

    private void importFile(String pFileName, ImportFileType pFileType, boolean pDeleteAfter)
    {
        mEventTracker.trackEvent("import", pFileName, pFileType.type, 0);
        // importing file
        mHandler.sendMessage(mHandler.obtainMessage(ImportHandler.WHAT_IMPORT_FILE_START, pFileName));

        // One thread per file; its WHAT_IMPORT_FILE_FINISHED reaches mHandler, which calls doImport
        // for the next file.
        Thread importer = new Thread(new ImportThread(getResources(), mDataService, mHandler, pFileName, pFileType, pDeleteAfter));
        importer.start();
    }

    /**
     * Posts progress as WHAT_PROGRESS with arg1 in 0..100 every 100 ms until the timer ends or is
     * cancelled.
     */
    private CountDownTimer showProgress(final long pTimerMillis)
    {
        // The percentage: done / timer, where done == timer - ms
        // Therefore, percentage = (100 * (timer - ms) / timer)
        CountDownTimer timer = new CountDownTimer(pTimerMillis, 100)
        {
            @Override
            public void onFinish()
            {
                // progress
                mHandler.sendMessage(mHandler.obtainMessage(ImportHandler.WHAT_PROGRESS, 100, 0)); 
            }

            @Override
            public void onTick(long pMillisUntilFinished)
            {
                // With a 5000 ms timer and 3800 ms left this gives 100 * 1200 / 5000 = 24; integer
                // division truncates, so ticks stay below 100 until onFinish posts 100.
                int progress = (int) (100L * (pTimerMillis - pMillisUntilFinished) / pTimerMillis);
                mHandler.sendMessage(mHandler.obtainMessage(ImportHandler.WHAT_PROGRESS, progress, 0)); 
            }
        };
        timer.start();
        return timer;
    }
}
