package com.garrovan.myspd.impoort;

import android.content.res.Resources;

import com.garrovan.myspd.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class that maps file names to static data types such as cameras with
 * known speed limits.
 * <p>This implementation is aware of both CUPE-esque and generic naming schemes.
 */
public class ImportFileType {
    public String type;
    public String speed;
    /**
     * The two-argument constructor leaves this false.
     */
    public boolean checked;

    public String image;

    public ImportFileType(String pType, String pSpeed) {
        this(pType, pSpeed, false);
    }

    public ImportFileType(String pType, String pSpeed, boolean pChecked) {
        super();
        type = pType;
        speed = pSpeed;
        checked = pChecked;
    }

    /**
     * Array of patterns against which filenames should be matched, to identify
     * red light camera files.  Ordered list such that the first one that matches
     * is matched.  This list is ordered such that all matches with
     * speed information are tried before any naive matches are done.
     */
    private static final Pattern[] RED_LIGHT_1 = {
            Pattern.compile("^rlc_(\\d+)\\.ov2$"), //CUPE
            Pattern.compile("^bnl_rlc_(\\d+)\\.ov2$"), //Benelux CUPE
            Pattern.compile("^be_rlc_(\\d+)\\.ov2$"), //Benelux CUPE
            Pattern.compile("^speedcams_(\\d+)ampel_([[a-z][A-Z]_]+)\\.ov2$"), //splitted file
            Pattern.compile("redlight_(\\d+)\\.ov2$"), //Other
    };

    /**
     * Red light files without a speed in the name, tried only after RED_LIGHT_1 fails.
     */
    private static final Pattern[] RED_LIGHT_UNKNOWN = {
            Pattern.compile("^stoplicht_all\\.ov2$"), //CUPE doesn't include speed
            Pattern.compile("^bnl_stoplicht_all\\.ov2$"), //Benelux CUPE
            Pattern.compile("^speedcams_ampel_([[a-z][A-Z]_]+)\\.ov2$"), //splitted file
            Pattern.compile("^sem.foro\\.ov2$"), //Spanish
            Pattern.compile("semafor[iy].*\\.ov2$"), //Portuguese and Italian
            Pattern.compile("redlight.*\\.ov2$")
    };

    /**
     * Section control files whose name carries a speed in group 1.
     */
    private static final Pattern[] SECTION_1 = {
            //Split file
            Pattern.compile("^speedcams_(\\d+)sc_([[a-z][A-Z]_]+)\\.ov2$"),
    };

    /**
     * Section control files with no speed, tried only after SECTION_1 fails.
     */
    private static final Pattern[] SECTION_UNKNOWN = {
            Pattern.compile("traject.*\\.ov2$"), //CUPE doesn't include speed
            Pattern.compile("^speedcams_sce_([[a-z][A-Z]_]+)\\.ov2$"), //split file
            Pattern.compile("^speedcams_variabelsc_([[a-z][A-Z]_]+)\\.ov2$"), //split file
            Pattern.compile("usekove.*\\.ov2$"),
            Pattern.compile("section.*\\.ov2$"),
    };

    /**
     * Array of patterns against which filenames should be matched, to identify
     * speed camera files.  Ordered list such that the first one that matches
     * is matched.  This list is ordered such that all matches with
     * speed information are tried before any naive matches are done
     */
    private static final Pattern[] SPEED_1 = {
            Pattern.compile("^flitspalen_(\\d+)\\.ov2$"), //CUPE
            Pattern.compile("^bnl_flitspalen_(\\d+)\\.ov2$"), //CUPE Benelux version
            Pattern.compile("^be_flitspalen_(\\d+)\\.ov2$"), //CUPE Benelux version
            Pattern.compile("^speedcams_(\\d+)kmh_([[a-z][A-Z]_]+)\\.ov2$"), //splitted file
            Pattern.compile("^radar\\s(\\d+)\\.ov2$"),
            Pattern.compile("fiss[io](\\d+)\\.ov2$"),
            Pattern.compile("_gatso_(\\d+)\\.ov2$"), //Gatso
    };

    /**
     * Lowercases the name first so every extension and pattern check is case-insensitive.
     * Container formats (CSV, KML, OSM) are decided by extension before any OV2 pattern is tried.
     * Anything unrecognised falls back to the CSV type, so this never returns null.
     */
    public static ImportFileType parseName(Resources pResources, String pName) {
        String name = pName.toLowerCase();
        ImportFileType rv = null;
        if (name.endsWith(".csv") || name.endsWith(".asc") || name.endsWith(".txt")) {
            rv = new ImportFileType(pResources.getString(R.string.import_type_csv), null);
        }
        if (name.endsWith(".kml") || name.endsWith(".kmz")) {
            rv = new ImportFileType(pResources.getString(R.string.import_type_kml), null);
        }
        if (name.endsWith(".osm") || name.endsWith(".osm.gz")) {
            rv = new ImportFileType(pResources.getString(R.string.import_type_osm), null);
        }
        //Could be any of the types below
        if (rv == null) {
            rv = match(name, RED_LIGHT_1, pResources.getString(R.string.import_type_red_light), 1);
        }
        if (rv == null) {
            rv = match(name, RED_LIGHT_UNKNOWN, pResources.getString(R.string.import_type_red_light), 0);
        }
        if (rv == null) {
            rv = match(name, SECTION_1, pResources.getString(R.string.import_type_section), 1);
        }
        if (rv == null) {
            rv = match(name, SECTION_UNKNOWN, pResources.getString(R.string.import_type_section), 0);
        }
        if (rv == null) {
            rv = match(name, SPEED_1, pResources.getString(R.string.import_type_speed), 1);
        }
        // Any other OV2 or UPI file counts as a speed camera file with no speed.
        if (rv == null && name.endsWith(".ov2")) {
            rv = new ImportFileType(pResources.getString(R.string.import_type_speed), null);
        }
        if (rv == null && name.endsWith(".upi")) {
            rv = new ImportFileType(pResources.getString(R.string.import_type_speed), null);
        }
        if (rv == null) {
            rv = new ImportFileType(pResources.getString(R.string.import_type_csv), null);
        }
        return rv;
    }

    /**
     * Returns a type from the first pattern in list order that matches, or null if none match.
     * pPosition is the capture group holding the speed; 0 records no speed. find() is used, so
     * patterns without '^' may match anywhere in the name. For example, "speedcams_80kmh_nl.ov2"
     * against SPEED_1 with position 1 gives speed "80".
     */
    private static ImportFileType match(String pName, Pattern[] pPatterns, String pType, int pPosition) {
        ImportFileType type = null;
        for (Pattern p : pPatterns) {
            Matcher m = p.matcher(pName);
            if (m.find()) {
                type = new ImportFileType(pType, pPosition > 0 ? m.group(pPosition) : null);
                break;
            }
        }
        return type;
    }

    /**
     * Only type and speed take part; checked and image are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null) {
            if (obj == this) {
                result = true;
            } else if (obj.getClass() == this.getClass()) {
                ImportFileType rhs = (ImportFileType) obj;
                result = areEqual(type, rhs.type)
                        && areEqual(speed, rhs.speed);
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        return (type == null ? 0 : type.hashCode()) * 31 + (speed == null ? 0 : speed.hashCode());
    }

    private boolean areEqual(String pThis, String pThat) {
        return pThis == null ? pThat == null : pThis.equals(pThat);
    }

    @Override
    public String toString() {
        return "ImportFileType{" +
                "type=" + type +
                ", speed=" + speed +
                ", checked=" + checked +
                '}';
    }
}
