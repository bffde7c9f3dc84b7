/*
 * Writes location rows as a GPX 1.0 track. exportHeader opens the document, the track and one
 * track segment, exportRow appends one trkpt per kept row, and exportFooter closes the segment,
 * track and document, so these calls must wrap the rows in that order for the XML to be well
 * formed. The COLUMN_ indices read the cursor by position, in the order getColumns asks for. Each
 * row is checked against a NetworkLocationIgnorer held by the instance, and its id is returned
 * whether or not the row was written.
 */
package com.garrovan.myspd.export;

import android.database.Cursor;
import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.osmdroid.util.NetworkLocationIgnorer;

/**
 * GPX Exporter
 */
public class GpxExporter extends AbstractExporter
{
    /**
     * This order is the contract with the COLUMN_ indices below; inserting or moving a name shifts
     * every index after it.
     */
    private static final String[] mColumns =
        new String[] { "id", "time", "system_time", "latitude", "longitude", "provider", "altitude" };
    private static final int COLUMN_ID = 0;
    private static final int COLUMN_TIME = 1;
    private static final int COLUMN_SYSTEM_TIME = 2;
    private static final int COLUMN_LATITUDE = 3;
    private static final int COLUMN_LONGITUDE = 4;
    private static final int COLUMN_PROVIDER = 5;
    private static final int COLUMN_ALTITUDE = 6;
    
    /**
     * Shared by every instance; it only turns a millisecond count into a Date, while the printed
     * zone comes from UTC_FORMAT.
     */
    private static final Calendar UTC_CALENDAR = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    /**
     * The quoted 'Z' is plain text, so the formatter's own zone must be UTC (set in the static
     * block) for the suffix to be true; time 0 prints as 1970-01-01T00:00:00Z.
     */
    private static final SimpleDateFormat UTC_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    static
    {
        UTC_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * One ignorer per exporter, asked about every row in cursor order, so whatever it keeps
     * between calls spans the whole export.
     */
    final NetworkLocationIgnorer mIgnorer = new NetworkLocationIgnorer();
    
    @Override
    public int maxRowsPerFile()
    {
        // No practical row cap, so a track is not split across several files.
        return Integer.MAX_VALUE;
    }
    
    @Override
    public String[] getColumns()
    {
        return mColumns;
    }
    
    @Override
    public String getFilenameExtension()
    {
        return ".gpx";
    }

    @Override
    public void exportHeader(BufferedWriter pBufferedWriter)
    throws IOException
    {
        pBufferedWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        pBufferedWriter.newLine();
        pBufferedWriter.write("<?xml-stylesheet type=\"text/xsl\" href=\"details.xsl\"?>");
        pBufferedWriter.newLine();

        pBufferedWriter.write("<gpx");
        pBufferedWriter.newLine();
        pBufferedWriter.write(" version=\"1.0\"");
        pBufferedWriter.newLine();
        pBufferedWriter.write(" creator=\"MySpeed for Android\"");
        pBufferedWriter.newLine();
        
        pBufferedWriter.write(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
        pBufferedWriter.newLine();
        pBufferedWriter.write(" xmlns=\"http://www.topografix.com/GPX/1/0\"");
        pBufferedWriter.newLine();
        pBufferedWriter.write(" xmlns:topografix=\"http://www.topografix.com/GPX/Private/TopoGrafix/0/1\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd http://www.topografix.com/GPX/Private/TopoGrafix/0/1 http://www.topografix.com/GPX/Private/TopoGrafix/0/1/topografix.xsd\">");
        pBufferedWriter.newLine();
        
        pBufferedWriter.write("<trk>");
        pBufferedWriter.newLine();
        pBufferedWriter.write("<name><![CDATA[MySpeed for Android]]></name>");
        pBufferedWriter.newLine();
        pBufferedWriter.write("<desc><![CDATA[MySpeed for Android]]></desc>");
        pBufferedWriter.newLine();
        pBufferedWriter.write("<number>3</number>");
        pBufferedWriter.newLine();
        pBufferedWriter.write("<topografix:color>ff00ff</topografix:color>");
        pBufferedWriter.newLine();
        pBufferedWriter.write("<trkseg>");
        pBufferedWriter.newLine();
    }

    @Override
    public void exportFooter(BufferedWriter pBufferedWriter)
    throws IOException
    {
        pBufferedWriter.write("</trkseg>");
        pBufferedWriter.newLine();

        pBufferedWriter.write("</trk>");
        pBufferedWriter.newLine();

        pBufferedWriter.write("</gpx>");
        pBufferedWriter.newLine();
    }

    @Override
    public long exportRow(BufferedWriter pBufferedWriter, Cursor pCursor)
    throws IOException
    {
        String provider = pCursor.getString(COLUMN_PROVIDER);
        long sysTime = pCursor.getLong(COLUMN_SYSTEM_TIME);
        // A row whose system time is 0 skips the ignorer and is always written; otherwise the row
        // is dropped when the ignorer flags its provider at that time.
        if (sysTime == 0 || !mIgnorer.shouldIgnore(provider, sysTime))
        {
            pBufferedWriter.write("<trkpt lat=\"");
            // Latitude and longitude are copied as the cursor's text, with no reformatting.
            pBufferedWriter.write(pCursor.getString(COLUMN_LATITUDE));
            pBufferedWriter.write("\" lon=\"");
            pBufferedWriter.write(pCursor.getString(COLUMN_LONGITUDE));
            pBufferedWriter.write("\"><time>");
            long time = pCursor.getLong(COLUMN_TIME);
            UTC_CALENDAR.setTimeInMillis(time);
            pBufferedWriter.write(UTC_FORMAT.format(UTC_CALENDAR.getTime()));
            pBufferedWriter.write("</time>");
            String alt = pCursor.getString(COLUMN_ALTITUDE);
            // TextUtils.isEmpty treats null and "" alike, so a missing altitude leaves out the ele
            // element instead of writing an empty one.
            if (!TextUtils.isEmpty(alt))
            {
                pBufferedWriter.write("<ele>");
                pBufferedWriter.write(alt);
                pBufferedWriter.write("</ele>");
            }
            pBufferedWriter.write("</trkpt>");
            pBufferedWriter.newLine();
        }
        
        // The id is returned for a skipped row too, so the caller's tracking still moves past it.
        return pCursor.getLong(COLUMN_ID);
    }

}
