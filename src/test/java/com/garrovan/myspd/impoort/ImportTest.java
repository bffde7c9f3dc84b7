/*
 * Writes camera files of each supported kind into the import folder, opens ImportActivity on them
 * and reads back what was stored. The helpers build small files by hand: OV2 records, KML
 * placemarks and OSM nodes, which write can gzip or zip by name. rows reads the file list with the
 * type and speed the screen guessed, click presses a button and polls the status line, and cameras
 * joins stored cameras to their files, so each test checks both the screen and the database.
 */
package com.garrovan.myspd.impoort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garrovan.myspd.R;
import com.garrovan.myspd.data.DataService;
import com.garrovan.myspd.data.DatabaseHelper;
import com.garrovan.myspd.settings.ISettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /**
     * Used to seed cameras directly and to read back what an import stored.
     */
    private final SQLiteDatabase mDb = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(DatabaseHelper.class).getWritableDatabase();
    /**
     * Set by open; rowViews, rows and click all act on the activity opened last.
     */
    private ImportActivity mActivity;

    @Test
    public void ov2AndUpiFilesTakeTypeAndSpeedFromTheirNames() throws Exception {
        // Type and speed come from the name alone: stoplicht and rlc give Red light,
        // speedcams_80kmh gives Speed with 80, traject gives Section, and a .upi file gives Speed.
        write("stoplicht_all.ov2", ov2(52.1, 4.1));
        write("rlc_50.ov2", ov2(52.2, 4.2));
        write("speedcams_80kmh_nl.ov2", new byte[21], ov2(52.3, 4.3)); // a bounding box block first
        write("traject.ov2", ov2(52.4, 4.4));
        // The .upi file is the same OV2 record behind a 14-byte prefix.
        write("cams.upi", new byte[]{1, 'n', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 'b'}, ov2(52.5, 4.5));
        open();
        // rows sorts its lines, so they are alphabetical by file name; an empty speed means the
        // name held none.
        assertEquals(Arrays.asList("cams.upi Speed ", "rlc_50.ov2 Red light 50", "speedcams_80kmh_nl.ov2 Speed 80",
                "stoplicht_all.ov2 Red light ", "traject.ov2 Section "), rows());

        mActivity.findViewById(R.id.delete_files_after_import).performClick();
        // One record per file gives five cameras.
        assertEquals("Import finished: 5 cameras", click(R.id.import_button, "Import finished"));
        // cameras orders by latitude; a speed of -1 is stored where the name gave no speed.
        assertEquals(Arrays.asList("stoplicht_all.ov2 52.10,4.10 3/-1", "rlc_50.ov2 52.20,4.20 2/50",
                "speedcams_80kmh_nl.ov2 52.30,4.30 1/80", "traject.ov2 52.40,4.40 4/-1", "cams.upi 52.50,4.50 1/-1"), cameras());
        // Delete-after-import was ticked, so both the folder and the list end empty.
        assertEquals(0, DataService.getImportFolder().list().length);
        assertEquals(0, rows().size());
    }

    @Test
    public void deleteAfterImportKeepsEachRowsTypeWhileTheRowsShift() throws Exception {
        // Eight files of eight kinds with delete-after-import on: each removal moves the rows
        // below it up, yet every file must still be read with its own type, giving eight cameras.
        write("a.csv", "4.1,52.1\n".getBytes());
        write("b.kml", kml(placemark("#SCDB_50kmh", 52.2, 4.2)));
        write("c.osm", ("<osm>" + node(52.3, 4.3, "speed_camera") + "</osm>").getBytes());
        write("d.kmz", kml(placemark("#SCDB_Ampel", 52.4, 4.4)));
        write("e.ov2", ov2(52.5, 4.5));
        write("f.upi", new byte[]{1, 'n', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 'b'}, ov2(52.6, 4.6));
        write("g.osm.gz", ("<osm>" + node(52.7, 4.7, "speed_camera") + "</osm>").getBytes());
        // A .txt file is listed as CSV, as the next test's rows show.
        write("h.txt", "4.8,52.8\n".getBytes());
        open();
        mActivity.findViewById(R.id.delete_files_after_import).performClick();
        assertEquals("Import finished: 8 cameras", click(R.id.import_button, "Import finished"));
        assertEquals(8, cameras().size());
        assertEquals(0, DataService.getImportFolder().list().length);
    }

    @Test
    public void csvLinesGiveTheCamerasAndOnlyCheckedFilesImport() throws Exception {
        // The header line yields no camera, the second data line has no type or speed, and the
        // last repeats the first place with type 1 and speed 70.
        write("cams.csv", "longitude,latitude,type,speed\n4.1,52.1,2,50\n4.2,52.2\n4.1,52.1,1,70\n".getBytes());
        final ActivityController<ImportActivity> controller = open();
        write("skip.txt", "4.3,52.3,1,30\n".getBytes()); // copied in while the screen is in the background
        // After a pause and resume the list shows skip.txt, copied in while the screen was paused.
        controller.pause().resume();
        assertEquals(Arrays.asList("cams.csv CSV ", "skip.txt CSV "), rows());

        // Files are listed checked, so a click on skip.txt's box leaves only cams.csv to import.
        for (final View row : rowViews()) {
            if (text(row, R.id.import_file_name).equals("skip.txt")) {
                row.findViewById(R.id.import_file_check).performClick();
            }
        }
        // Three data lines count as three cameras, though the last one updates the first place, so
        // the table holds two.
        assertEquals("Import finished: 3 cameras", click(R.id.import_button, "Import finished"));
        // The last line is at the place of the first, so it updates that camera.
        assertEquals(Arrays.asList("cams.csv 52.10,4.10 1/70", "cams.csv 52.20,4.20 -1/-1"), cameras());
        // Without delete-after-import the imported file stays in the folder.
        assertTrue(new File(DataService.getImportFolder(), "cams.csv").exists());
    }

    @Test
    public void aPauseWhileImportingImportsEachFileOnce() throws Exception {
        write("a.csv", "4.1,52.1\n".getBytes());
        write("b.csv", "4.2,52.2\n".getBytes());
        write("c.csv", "4.3,52.3\n".getBytes());
        final ActivityController<ImportActivity> controller = open();
        mActivity.findViewById(R.id.import_button).performClick();
        final TextView status = (TextView) mActivity.findViewById(R.id.import_status_message);
        // One message at a time, until the first file is in and the next one runs.
        final long end = System.currentTimeMillis() + 10000;
        // runOneTask handles one main-looper message per round, so the loop stops at the first
        // Imported message while the other files still wait.
        while (!status.getText().toString().startsWith("Imported ")) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // A pause and resume in the middle of the import must not start the files again: the total
        // stays three.
        controller.pause().resume();
        // The button does nothing while the import runs on.
        assertEquals("Import finished: 3 cameras", click(R.id.import_button, "Import finished"));
    }

    @Test
    public void kmlAndKmzPlacemarksTakeTypeAndSpeedFromTheirScdbStyle() throws Exception {
        // A placemark without a style is a plain camera; one without coordinates is none.
        write("scdb.kml", kml("<Placemark><Point><coordinates>4.05,52.05,0</coordinates></Point></Placemark>" + placemark("#SCDB_50kmh", 52.1, 4.1)
                + placemark("#SCDB_Ampel", 52.2, 4.2) + placemark("#SCDB_60SC", 52.3, 4.3) + "<Placemark><styleUrl>#SCDB_Ampel</styleUrl></Placemark>"));
        // write stores this as a zip whose single entry is doc.kml.
        write("scdb.kmz", kml(placemark("#SCDB_50Ampel", 52.4, 4.4)));
        open();
        // scdb.kml holds five placemarks, one without coordinates, and scdb.kmz one more, giving
        // five cameras.
        assertEquals("Import finished: 5 cameras", click(R.id.import_button, "Import finished"));
        // Worked from the styles: #SCDB_50kmh gives 1/50, #SCDB_Ampel 3/-1, #SCDB_60SC 4/60,
        // #SCDB_50Ampel 2/50, and no style 1/-1.
        assertEquals(Arrays.asList("scdb.kml 52.05,4.05 1/-1", "scdb.kml 52.10,4.10 1/50", "scdb.kml 52.20,4.20 3/-1", "scdb.kml 52.30,4.30 4/60",
                "scdb.kmz 52.40,4.40 2/50"), cameras());
    }

    @Test
    public void osmNodesTaggedAsSpeedCameraImportFromPlainAndGzippedFiles() throws Exception {
        // Only the node tagged speed_camera counts, the traffic_signals node is skipped, and
        // neither file gives a type or speed, hence -1/-1.
        write("cams.osm", ("<osm>" + node(52.1, 4.1, "speed_camera") + node(52.2, 4.2, "traffic_signals") + "</osm>").getBytes());
        write("cams.osm.gz", ("<osm>" + node(52.3, 4.3, "speed_camera") + "</osm>").getBytes());
        open();
        assertEquals("Import finished: 2 cameras", click(R.id.import_button, "Import finished"));
        assertEquals(Arrays.asList("cams.osm 52.10,4.10 -1/-1", "cams.osm.gz 52.30,4.30 -1/-1"), cameras());
    }

    @Test
    public void deleteRemovesAllCamerasAndTheOnlyImportedBoxSetsTheSetting() throws Exception {
        // These rows have no file, so cameras() would not show them through its join; the count
        // below reads the table itself.
        mDb.execSQL("INSERT INTO cameras (latitude, longitude) VALUES (52.1, 4.1), (52.2, 4.2)");
        open();
        // The box writes through to the injected settings at once, before any other button.
        mActivity.findViewById(R.id.only_used_import_data).performClick();
        assertTrue(RoboGuice.getInjector(mActivity.getApplication()).getInstance(ISettings.class).onlyUsedImportedData());

        click(R.id.delete_imported_data_button, "Imported cameras deleted");
        assertEquals(0, DatabaseUtils.queryNumEntries(mDb, "cameras"));
    }

    /**
     * setup runs the activity's start-up lifecycle; the controller is returned for tests that
     * pause and resume it.
     */
    private ActivityController<ImportActivity> open() {
        final ActivityController<ImportActivity> controller = Robolectric.buildActivity(ImportActivity.class).setup();
        mActivity = controller.get();
        return controller;
    }

    /** The rows the list holds, without its footer. */
    private List<View> rowViews() {
        // The list is taken as the first child of the content view, and footer rows are left out
        // of the count.
        final ListView list = (ListView) ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0);
        final List<View> rows = new ArrayList<View>();
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            // Passing null asks the adapter for a fresh row view each time, built from its current
            // data.
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    /** "name type speed" of each row, sorted. */
    private List<String> rows() {
        final List<String> rows = new ArrayList<String>();
        for (final View row : rowViews()) {
            rows.add(text(row, R.id.import_file_name) + " " + ((Spinner) row.findViewById(R.id.import_file_type)).getSelectedItem() + " "
                    + text(row, R.id.import_file_speed));
        }
        // Sorting keeps the checks independent of the order in which the folder lists its files.
        Collections.sort(rows);
        return rows;
    }

    /** Clicks the button and waits until the status text starts with pDone; returns that text. */
    private String click(int pButton, String pDone) throws Exception {
        mActivity.findViewById(pButton).performClick();
        final TextView status = (TextView) mActivity.findViewById(R.id.import_status_message);
        final long end = System.currentTimeMillis() + 10000;
        // Polls every 10 ms for up to ten seconds, idling the main looper so the background task's
        // status updates reach the text view.
        while (!status.getText().toString().startsWith(pDone)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return status.getText().toString();
    }

    /** "file latitude,longitude type/speed" of each stored camera, by latitude. */
    private List<String> cameras() {
        // The inner join leaves out cameras without a file row; %.2f rounds to two places, so 52.1
        // prints as 52.10.
        final Cursor c = mDb.rawQuery("SELECT f.name, c.latitude, c.longitude, c.type, c.speed FROM cameras c JOIN files f ON f.id = c.file_id ORDER BY c.latitude", null);
        final List<String> cameras = new ArrayList<String>();
        while (c.moveToNext()) {
            // Locale.US keeps a dot as the decimal separator whatever the default locale is.
            cameras.add(String.format(Locale.US, "%s %.2f,%.2f %d/%d", c.getString(0), c.getDouble(1), c.getDouble(2), c.getInt(3), c.getInt(4)));
        }
        c.close();
        return cameras;
    }

    private static String text(View pParent, int pId) {
        return ((TextView) pParent.findViewById(pId)).getText().toString();
    }

    /** One OV2 POI record: type 2, its length, longitude and latitude in 1/100000 degree, an empty name. */
    private static byte[] ov2(double pLatitude, double pLongitude) {
        // Little-endian: type byte 2, length 14, then longitude and latitude as rounded ints of
        // degrees times 100000, e.g. 4.1 gives 410000; the fourteenth byte stays zero and ends the
        // empty name.
        return ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN).put((byte) 2).putInt(14)
                .putInt((int) Math.round(pLongitude * 1E5)).putInt((int) Math.round(pLatitude * 1E5)).array();
    }

    private static String placemark(String pStyle, double pLatitude, double pLongitude) {
        // KML coordinates go longitude, latitude, altitude, here with altitude 0.
        return "<Placemark><name>Camera</name><styleUrl>" + pStyle + "</styleUrl><Point><coordinates>" + pLongitude + "," + pLatitude
                + ",0</coordinates></Point></Placemark>";
    }

    private static byte[] kml(String pPlacemarks) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml><Document><name>SCDB</name>" + pPlacemarks + "</Document></kml>").getBytes();
    }

    private static String node(double pLatitude, double pLongitude, String pHighway) {
        // The value of the highway tag decides whether the importer takes the node as a camera.
        return "<node id=\"1\" lat=\"" + pLatitude + "\" lon=\"" + pLongitude + "\"><tag k=\"highway\" v=\"" + pHighway + "\"/></node>";
    }

    /** Writes the parts into the import folder, gzipped for a .gz name, as a zip entry for a .kmz name. */
    private static void write(String pName, byte[]... pParts) throws Exception {
        // mkdirs first, as the folder may not exist before a test's first write.
        DataService.getImportFolder().mkdirs();
        OutputStream out = new FileOutputStream(new File(DataService.getImportFolder(), pName));
        if (pName.endsWith(".gz")) {
            out = new GZIPOutputStream(out);
        } else if (pName.endsWith(".kmz")) {
            out = new ZipOutputStream(out);
            ((ZipOutputStream) out).putNextEntry(new ZipEntry("doc.kml"));
        }
        for (final byte[] part : pParts) {
            out.write(part);
        }
        // Closing the outer stream writes the gzip trailer or the zip entry and its directory,
        // which a reader needs to open the file.
        out.close();
    }
}
