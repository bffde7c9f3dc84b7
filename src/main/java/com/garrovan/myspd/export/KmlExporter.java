/*
 * Writes location rows as a single KML line. exportHeader opens the document, a placemark styled
 * by #track, and a LineString's coordinates element. exportRow appends one coordinate tuple per
 * kept row, and exportFooter closes these elements in reverse order, so all rows must be written
 * between the header and the footer. The system time is read only to filter rows, so no timestamps
 * reach the file.
 */
package com.garrovan.myspd.export;

import android.database.Cursor;
import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.IOException;

import org.osmdroid.util.NetworkLocationIgnorer;

/**
 * KML Exporter
 */
public class KmlExporter extends AbstractExporter
{
    /**
     * The COLUMN_ indices below read the cursor by position in this order, so the two must change
     * together.
     */
    private static final String[] mColumns =
        new String[] { "id", "system_time", "latitude", "longitude", "provider", "altitude" };
    private static final int COLUMN_ID = 0;
    private static final int COLUMN_SYSTEM_TIME = 1;
    private static final int COLUMN_LATITUDE = 2;
    private static final int COLUMN_LONGITUDE = 3;
    private static final int COLUMN_PROVIDER = 4;
    private static final int COLUMN_ALTITUDE = 5;
    
    /**
     * Kept for the exporter's lifetime and consulted for each row in cursor order.
     */
    final NetworkLocationIgnorer mIgnorer = new NetworkLocationIgnorer();
    
    @Override
    public int maxRowsPerFile()
    {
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
        return ".kml";
    }

    @Override
    public void exportHeader(BufferedWriter pBufferedWriter)
    throws IOException
    {
        pBufferedWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        pBufferedWriter.newLine();
        pBufferedWriter.write("<kml xmlns=\"http://earth.google.com/kml/2.0\" xmlns:atom=\"http://www.w3.org/2005/Atom\">");
        pBufferedWriter.newLine();
        pBufferedWriter.write("<Document>");
        pBufferedWriter.newLine();
        pBufferedWriter.write("<atom:author><atom:name>MySpeed for Android</atom:name></atom:author>");
        pBufferedWriter.newLine();
        pBufferedWriter.write("<name><![CDATA[MySpeed for Android]]></name>");
        pBufferedWriter.newLine();
        pBufferedWriter.write("<description><![CDATA[MySpeed for Android]]></description>");
        pBufferedWriter.newLine();
        // The id declared here is what the placemark's styleUrl #track refers to.
        pBufferedWriter.write("<Style id=\"track\"><LineStyle><color>ff00ff</color><width>4</width></LineStyle></Style>");
        pBufferedWriter.newLine();
        pBufferedWriter.write("<Placemark>");
        pBufferedWriter.newLine();
        pBufferedWriter.write("<name><![CDATA[MySpeed for Android]]></name>");
        pBufferedWriter.newLine();
        pBufferedWriter.write("<description><![CDATA[MySpeed for Android]]></description>");
        pBufferedWriter.newLine();
        pBufferedWriter.write("<styleUrl>#track</styleUrl>");
        pBufferedWriter.newLine();
        pBufferedWriter.write("<MultiGeometry>");
        pBufferedWriter.newLine();
        pBufferedWriter.write("<LineString><coordinates>");
        pBufferedWriter.newLine();
    }

    @Override
    public void exportFooter(BufferedWriter pBufferedWriter)
    throws IOException
    {
        pBufferedWriter.write("</coordinates></LineString>");
        pBufferedWriter.newLine();
        pBufferedWriter.write("</MultiGeometry>");
        pBufferedWriter.newLine();
        pBufferedWriter.write("</Placemark>");
        pBufferedWriter.newLine();
        pBufferedWriter.write("</Document>");
        pBufferedWriter.newLine();
        pBufferedWriter.write("</kml>");
        pBufferedWriter.newLine();
    }

    @Override
    public long exportRow(BufferedWriter pBufferedWriter, Cursor pCursor)
    throws IOException
    {
        String provider = pCursor.getString(COLUMN_PROVIDER);
        long sysTime = pCursor.getLong(COLUMN_SYSTEM_TIME);
        // A zero system time bypasses the ignorer, so such rows are always written.
        if (sysTime == 0 || !mIgnorer.shouldIgnore(provider, sysTime))
        {
            pBufferedWriter.write(pCursor.getString(COLUMN_LONGITUDE));
            pBufferedWriter.write(",");
            pBufferedWriter.write(pCursor.getString(COLUMN_LATITUDE));
            String alt = pCursor.getString(COLUMN_ALTITUDE);
            // Without an altitude the tuple stays two-valued, for example 8.2,47.5.
            if (!TextUtils.isEmpty(alt))
            {
                pBufferedWriter.write(",");
                pBufferedWriter.write(alt);
            }
            // The line break ends the tuple and separates it from the next one inside the
            // coordinates element.
            pBufferedWriter.newLine();
        }

        // Returned for skipped rows as well, so tracking moves past them.
        return pCursor.getLong(COLUMN_ID);
    }

}
