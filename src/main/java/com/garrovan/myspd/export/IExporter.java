package com.garrovan.myspd.export;

import android.database.Cursor;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * Export format provider.
 */
public interface IExporter
{
    /** Maximum number of rows within a given file */
    int maxRowsPerFile();
    
    /** Request columns from the database */
    String[] getColumns();
    
    /** Format the filename based on the given parameters */
    String getFilename(int pFileNumber, int pTotalFiles);
    
    /** Output file header, if needed */
    void exportHeader(BufferedWriter pBufferedWriter)
    throws IOException;
    
    /** Output file footer, if needed */
    void exportFooter(BufferedWriter pBufferedWriter)
    throws IOException;
    
    /** Output the given data metrics to the given writer and return the ID for the data point for tracking purposes. */
    long exportRow(BufferedWriter pBufferedWriter, Cursor pCursor)
    throws IOException;
}
