package com.garrovan.myspd.export;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.inject.Inject;
import com.garrovan.myspd.BaseActivity;
import com.garrovan.myspd.MySpeedConstants;
import com.garrovan.myspd.R;
import com.garrovan.myspd.data.IDataService;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import roboguice.util.Ln;

/**
 * Activity for choosing an format to export data to. Usually a CSV or KML file
 * that can be opened in e.g. Google Earth.
 *
 */
public class ExportActivity extends BaseActivity implements MySpeedConstants {

	/** Data service. */
	@Inject
	private IDataService mDataService;
	
	/** Start date for exporting track records. */
	private int[] mStartDate;
	
	/** End date for exporting track records. */
	private int[] mEndDate;
	
	/** Dialog for choosing timespan to export. */
	private AlertDialog mDateChooserDialog;
	
	/** The start and end date pickers of the dialog. */
	private DatePicker[] mDatePickers;
	
	/** Start and end date when the dialog was opened, which Cancel restores. */
	private int[][] mShownDates;
	
	/** CheckBox for selecting entire history. */
	private CheckBox mExportAllCheckBox;


	/** Listener for confirming delete on confirm dialog. */
	private final DialogInterface.OnClickListener mConfirmDeletePositiveButtonListener = 
		new DialogInterface.OnClickListener() {

		/* (non-Javadoc)
		 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
		 */
		@Override
		public void onClick(final DialogInterface pDialog, final int pWhich) {
			mEventTracker.trackEvent("export", "delete confirm", "label", 0);
			// Null start and end mean the whole history is deleted.
			deleteTracks(null, null);
			// The activity closes right away while the deletion continues on its own thread.
			finish();
		}
	};
	
	/** Listener for never mind on confirm dialog. */
	private final DialogInterface.OnClickListener mConfirmDeleteNegativeButtonListener = 
		new DialogInterface.OnClickListener() {
		
		/* (non-Javadoc)
		 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
		 */
		@Override
		public void onClick(final DialogInterface pDialog, final int pWhich) {
			// NOP
		}
	};

	/** Listener for clicks on the button for exporting data. */
	private View.OnClickListener mExportButtonClickListener = new View.OnClickListener() {

		public void onClick(final View v) {
			Ln.d("clicked export button");

			final Date startDate;
			final Date endDate;
			if (!mExportAllCheckBox.isChecked()) {
				Calendar cal = Calendar.getInstance();
				// Calendar months are zero-based, as are DatePicker months. The start is set to
				// midnight and the end to 23:59:59 so that the end day is fully included.
				cal.set(mStartDate[0], mStartDate[1], mStartDate[2], 0, 0, 0);
				startDate = cal.getTime();
				cal.set(mEndDate[0], mEndDate[1], mEndDate[2], 23, 59, 59);
				endDate = cal.getTime();				
			} else {
				// Null dates make the export cover every record.
				startDate = null;
				endDate = null;
			}
			
			final Spinner formatSpinner = (Spinner) findViewById(R.id.export_format);
			final String format = (String) formatSpinner.getSelectedItem();
			Ln.d("format=%s", format);
			mEventTracker.trackEvent("export", "export", format, 0);

			final IExporter exporter;
			if (getString(R.string.export_format_csv).equals(format)) {
				exporter = new CsvExporter();

			} else if (getString(R.string.export_format_gpx).equals(format)) {
				exporter = new GpxExporter();

			} else if (getString(R.string.export_format_kml).equals(format)) {
				exporter = new KmlExporter();

			} else {
				// An unrecognised format exports nothing, but the activity still closes.
				exporter = null;
			}

			if (exporter != null) {
				mDataService.exportTracks(exporter, startDate, endDate);
			}
			finish();
		}
	};            

	/** Listener for clicks on the button for deleting tracks. */
	private View.OnClickListener mDeleteTracksButtonClickListener = 
		new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			Ln.d("clicked delete button");
			mEventTracker.trackEvent("export", "delete", "label", 0);
			
			final Date startDate;
			final Date endDate;
			if (!mExportAllCheckBox.isChecked()) {
				Calendar cal = Calendar.getInstance();
				cal.set(mStartDate[0], mStartDate[1], mStartDate[2], 0, 0, 0);
				startDate = cal.getTime();
				cal.set(mEndDate[0], mEndDate[1], mEndDate[2], 23, 59, 59);
				endDate = cal.getTime();				
			} else {
				startDate = null;
				endDate = null;
			}

			// Confirm if deleting all
			if (mExportAllCheckBox.isChecked()) {
				AlertDialog dialog = (new AlertDialog.Builder(ExportActivity.this))
					.setTitle(R.string.confirm_delete_dialog_title)
					.setMessage(R.string.confirm_delete_dialog_message)
					.setPositiveButton(android.R.string.ok, 
							mConfirmDeletePositiveButtonListener)
					.setNegativeButton(android.R.string.cancel, 
							mConfirmDeleteNegativeButtonListener)
					.create();
					// The activity stays open behind the dialog; finish() is called only from the
					// OK listener.
					dialog.show();

			} else {
				deleteTracks(startDate, endDate);
				finish();					
			}
		}
	};
	
	/** Listener for clicks on the button for choosing date range to export. */
	private View.OnClickListener mExportRangeButtonClickListener = 
		new View.OnClickListener() {
		
		/* (non-Javadoc)
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick(final View v) {
			Ln.d("clicked export range button");
			mEventTracker.trackEvent("export", "range", "label", 0);
			// The dialog is built once in onCreate and reused, so the pickers keep their last
			// values.
			mShownDates = new int[][] { mStartDate, mEndDate };
			mDateChooserDialog.show();
		}
	};
	
	/** Listener for when All button gets clicked. */
	private CompoundButton.OnCheckedChangeListener mExportAllCheckedChangeListener =
		new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(final CompoundButton buttonView, 
				final boolean isChecked) {
			mEventTracker.trackEvent("export", "all", "label", 0);
			// Changes the text colour between active (white) and greyed out, and refreshes the
			// counts.
			onDateSelectionChanged();
		}
	};
	
	/** Listener for clicking OK on the date chooser. */
	private DialogInterface.OnClickListener mDatePickerPositiveButtonListener =
		new DialogInterface.OnClickListener() {
		
		/* (non-Javadoc)
		 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
		 */
		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			// The pickers only update the fields, so the displayed dates are refreshed here on OK.
			// Choosing a range also clears "all".
			onDateSelectionChanged();
			// This fires the checked-change listener (and a second refresh) only if the box was
			// checked.
			mExportAllCheckBox.setChecked(false);
		}
	};
	
	/** Listener for clicking Cancel on the date chooser. */
	private DialogInterface.OnClickListener mDatePickerNegativeButtonListener =
		new DialogInterface.OnClickListener() {
		
		/* (non-Javadoc)
		 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
		 */
		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			// The pickers go back to the dates of the opening; their listeners restore the fields.
			for (int i = 0; i < mDatePickers.length; i++) {
				mDatePickers[i].updateDate(mShownDates[i][0], mShownDates[i][1], mShownDates[i][2]);
			}
		}
	};
	
	/* (non-Javadoc)
	 * @see com.garrovan.myspd.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		setContentView(R.layout.export);
		initializeAdView();
		
		findViewById(R.id.export_button)
			.setOnClickListener(mExportButtonClickListener);
		findViewById(R.id.delete_tracks_button)
			.setOnClickListener(mDeleteTracksButtonClickListener);
		findViewById(R.id.export_range_popup)
			.setOnClickListener(mExportRangeButtonClickListener);	
		mExportAllCheckBox = (CheckBox) findViewById(R.id.export_all);
		mExportAllCheckBox.setOnCheckedChangeListener(mExportAllCheckedChangeListener);
		
		final LinearLayout layout = new LinearLayout(this);
		final DatePicker startDatePicker = new DatePicker(this);
		final DatePicker endDatePicker = new DatePicker(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(startDatePicker);
		layout.addView(endDatePicker);
		mDateChooserDialog = (new AlertDialog.Builder(this))
			.setTitle(R.string.export_date_chooser_title)
			.setView(layout)
			.setPositiveButton(android.R.string.ok, 
					mDatePickerPositiveButtonListener)
			.setNegativeButton(android.R.string.cancel, 
					mDatePickerNegativeButtonListener)
			.create();
		final Calendar cal = Calendar.getInstance();
		final int year = cal.get(Calendar.YEAR);
		final int month = cal.get(Calendar.MONTH);
		final int day = cal.get(Calendar.DAY_OF_MONTH);
		// Both fields start out as the same array. The listeners always replace an array and never
		// write into it, so this sharing does not leak changes from one date to the other.
		mStartDate = mEndDate = new int[] { year, month, day };
		startDatePicker.init(year, month, day, new StartDateChangedListener(endDatePicker));
		endDatePicker.init(year, month, day, new EndDateChangedListener(startDatePicker));
		mDatePickers = new DatePicker[] { startDatePicker, endDatePicker };
		
		// Fills in the date texts and counts before the user touches anything.
		onDateSelectionChanged();
	}
	
	/**
	 * The range picker has changed value. Update the view and the stats.
	 */
	private void onDateSelectionChanged() {
		// Uses the device's locale date format, with the time of day ignored.
		final DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
		final Calendar cal = Calendar.getInstance();
		cal.set(mStartDate[0], mStartDate[1], mStartDate[2]);
		final String startDate = dateFormat.format(cal.getTime());
		cal.set(mEndDate[0], mEndDate[1], mEndDate[2]);
		final String endDate = dateFormat.format(cal.getTime());
		Ln.d("startDate=%s endDate=%s", startDate, endDate); 
		final int color;
		if (!mExportAllCheckBox.isChecked()) {
			color = Color.WHITE;
		} else {
			color = Color.GRAY;
		}
		final TextView startView = (TextView) findViewById(R.id.export_start_date_text);
		startView.setText(startDate);
		startView.setTextColor(color);
		final TextView endView = (TextView) findViewById(R.id.export_end_date_text);
		endView.setText(endDate);
		endView.setTextColor(color);
		final TextView toView = (TextView) findViewById(R.id.export_range_separator_text);
		toView.setTextColor(color);
		new Thread(new ShowStorageThread()).start();
		new Thread(new ShowTracksCountThread()).start();
	}
	
	/**
	 * Thread for deleting MySPD database records.
	 * 
	 * @param pStartDate start of the date span from which to delete, null if
	 * 	deleting all tracks from the beginning. 
	 * @param pEndDate end of the date span from which to delete, null if
	 * 	deleting all tracks to the end (today).
	 */
	private void deleteTracks(final Date pStartDate, final Date pEndDate) {
		// Deletion runs off the UI thread. Daemon status and minimum priority keep it in the
		// background.
		final Thread thread = new Thread() {
			
			/* (non-Javadoc)
			 * @see java.lang.Thread#run()
			 */
			@Override
			public void run() {
				mDataService.deleteTrack(pStartDate, pEndDate);
			}
		};
		thread.setDaemon(true);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
	
	/**
	 * Thread for updating the TextView displaying track storage stats.
	 */
	private class ShowStorageThread implements Runnable {

		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			// storage[0] and storage[1] fill the two placeholders of export_storage_text in that
			// order.
			final int[] storage = mDataService.getStorage();
			final TextView tv = (TextView) findViewById(R.id.storage_view);
			final String text = getString(R.string.export_storage_text,
					Integer.valueOf(storage[0]), Integer.valueOf(storage[1]));
			// The text is built first, and only the view update is posted to the UI thread.
			runOnUiThread(new Runnable() {
				
				/* (non-Javadoc)
				 * @see java.lang.Runnable#run()
				 */
				@Override
				public void run() {
					tv.setText(text);
				}
			});
		}		
	}
	
	/**
	 * Thread for updating the TextView displaying count of tracks.
	 */
	private class ShowTracksCountThread implements Runnable {

		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			// This is always the total across all history. The range count is added only when
			// there are records and "all" is unchecked.
			final long count = mDataService.getTrackCount(null, null);
			final TextView tv = (TextView) findViewById(R.id.tracks_count_view);
			final String text;
			if (count == 0 || mExportAllCheckBox.isChecked()) {
				text = getString(R.string.export_tracks_count_text,
					Long.valueOf(count));	
			} else {
				Calendar cal = Calendar.getInstance();
				cal.set(mStartDate[0], mStartDate[1], mStartDate[2], 0, 0, 0);
				final Date startDate = cal.getTime();
				cal.set(mEndDate[0], mEndDate[1], mEndDate[2], 23, 59, 59);
				final Date endDate = cal.getTime();
				long selectedCount = mDataService.getTrackCount(startDate, endDate); 
				text = getString(
						R.string.export_tracks_count_text_plus_selected_count,
						Long.valueOf(count), Long.valueOf(selectedCount));
			}
			runOnUiThread(new Runnable() {
				
				/* (non-Javadoc)
				 * @see java.lang.Runnable#run()
				 */
				@Override
				public void run() {
					tv.setText(text);
				}
			});
		}		
	}
	
	/**
	 * Submit handler for the end date. Makes sure end date always is greater
	 * or equal to the start date.
	 * 
	 */
	private class EndDateChangedListener implements DatePicker.OnDateChangedListener {
		
		private final DatePicker mStartDatePicker;
		
		/**
		 * Construct a new listener.
		 * @param pStartDatePicker the start date picker, so it can be changed
		 * to match this date if needed.
		 */
		public EndDateChangedListener(final DatePicker pStartDatePicker) {
			mStartDatePicker = pStartDatePicker;
		}

		/* (non-Javadoc)
		 * @see android.widget.DatePicker.OnDateChangedListener#onDateChanged(android.widget.DatePicker, int, int, int)
		 */
		@Override
		public void onDateChanged(final DatePicker pView, final int pYear, 
				final int pMonthOfYear, final int pDayOfMonth) {

			// The stored end date follows the picker at once; the on-screen text waits for OK.
			mEndDate = new int[] { pYear, pMonthOfYear, pDayOfMonth };
			final Calendar cal = Calendar.getInstance();
			cal.set(mStartDate[0], mStartDate[1], mStartDate[2], 0, 0, 0);
			final Date startDate = cal.getTime();
			cal.set(mEndDate[0], mEndDate[1], mEndDate[2], 0, 0, 0);
			final Date endDate = cal.getTime();
			// Both dates are compared at midnight, so the same day on both pickers is allowed.
			if (endDate.before(startDate)) {
				// Pulls the start back to the new end so the range never inverts. mStartDate is
				// then set directly so the fields agree either way.
				mStartDatePicker.updateDate(pYear, pMonthOfYear, pDayOfMonth);
				mStartDate = mEndDate;
			}
		}		
	}
	
	/**
	 * Submit handler for the start date. Makes sure start date always is less
	 * or equal to the end date.
	 * 
	 */
	private class StartDateChangedListener implements DatePicker.OnDateChangedListener {
		
		private final DatePicker mEndDatePicker;
		
		/**
		 * Construct a new listener.
		 * @param pEndDatePicker the end date picker, so it can be changed
		 * to match this date if needed.
		 */
		public StartDateChangedListener(final DatePicker pEndDatePicker) {
			mEndDatePicker = pEndDatePicker;
		}
		
		/* (non-Javadoc)
		 * @see android.widget.DatePicker.OnDateChangedListener#onDateChanged(android.widget.DatePicker, int, int, int)
		 */
		@Override
		public void onDateChanged(final DatePicker pView, final int pYear, 
				final int pMonthOfYear, final int pDayOfMonth) {

			// The stored start date follows the picker at once; the on-screen text waits for OK.
			mStartDate = new int[] { pYear, pMonthOfYear, pDayOfMonth };
			final Calendar cal = Calendar.getInstance();
			cal.set(mStartDate[0], mStartDate[1], mStartDate[2], 0, 0, 0);
			final Date startDate = cal.getTime();
			cal.set(mEndDate[0], mEndDate[1], mEndDate[2], 0, 0, 0);
			final Date endDate = cal.getTime();
			// Both dates are compared at midnight, so equal days leave the end picker alone.
			if (startDate.after(endDate)) {
				// Pushes the end forward to the new start so the range never inverts.
				mEndDatePicker.updateDate(pYear, pMonthOfYear, pDayOfMonth);
				mEndDate = mStartDate;
			}
		}		
	}
}
