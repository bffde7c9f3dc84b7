package com.garrovan.myspd.export;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Abstract implementation of some of the common functions.
 */
public abstract class AbstractExporter implements IExporter {
	
	/** DateFormat used when composing filenames. */
	private static final DateFormat FILENAME_FORMAT = 
		new SimpleDateFormat("yyyyMMddHHmmss");
	
	/** The common filename start shared by all exported files. */	
	private final String mFileNamePart;
		
	/**
	 * Construct a new exporter.
	 */
	public AbstractExporter() {
		// Taken once per exporter, so every file of one export run shares the same timestamp
		// prefix.
		mFileNamePart = FILENAME_FORMAT.format(
				Long.valueOf(System.currentTimeMillis()));
	}

	/* (non-Javadoc)
	 * @see com.garrovan.myspd.export.IExporter#getFilename(int, int)
	 */
	@Override
	public String getFilename(final int pFileNumber, final int pTotalFiles) {
		String filename = mFileNamePart;
		// One file gets no number suffix; 2 to 99 files get two digits ("_03" for file 3 of 5);
		// over 99 files get plain numbers ("_7" for file 7 of 150).
		if (pTotalFiles > 99) {
			filename += String.format("_%d", Integer.valueOf(pFileNumber));
		} else if (pTotalFiles > 1) {
			filename += String.format("_%02d", Integer.valueOf(pFileNumber));			
		}
		filename += getFilenameExtension();
		return filename;
	}
	
	/**
	 * @return the file extension of the exported files.
	 */
	public abstract String getFilenameExtension();
}
