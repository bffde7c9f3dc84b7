package com.garrovan.myspd.impoort;

import android.content.res.Resources;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.garrovan.myspd.Camera;
import com.garrovan.myspd.MySpeedConstants;
import com.garrovan.myspd.R;
import com.garrovan.myspd.data.DataService;
import com.garrovan.myspd.data.IDataService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.poi.util.LittleEndian;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import roboguice.util.Ln;

public class ImportThread implements MySpeedConstants, Runnable {

	private static final String TAG = ImportThread.class.getSimpleName();

	private static final String RED_LIGHT_STYLE = "#SCDB_Ampel";
	private static final String SECTION_STYLE = "#SCDB_SCE";
	private static final String VARIABLE_SECTION_STYLE = "#SCDB_variabelSC";

	private final Resources mResources;
	private final IDataService mDataService;
	private final Handler mHandler;
	private final String mFileName;
	private final ImportFileType mFileType;
	private final boolean mDeleteFilesAfterImport;
	private String mCurrentLatitude;
	private String mCurrentLongitude;
	private String mCurrentStyle;
	private String mCurrentCoordinates;
	private Tag mCurrentTag;
	private int mXmlCount;

	public ImportThread(final Resources pResources, final IDataService pDataService, final Handler pHandler, final String pFileName, final ImportFileType pFileType, final boolean pDeleteFilesAfterImport) {
		super();
		this.mResources = pResources;
		this.mDataService = pDataService;
		this.mHandler = pHandler;
		this.mFileName = pFileName;
		this.mFileType = pFileType;
		this.mDeleteFilesAfterImport = pDeleteFilesAfterImport;
	}

	public void run() {
		try {
			long start = System.currentTimeMillis();
			int count = 0;

			// Parse the import file
			File importFolder = DataService.getImportFolder();
			File importFile = new File(importFolder, mFileName);
			Log.d(TAG, "importFile=" + importFile + " type=" + mFileType);

			String type = mFileType.type;
			String speed = mFileType.speed;
			if (type.equals(mResources.getString(R.string.import_type_csv))) {
				// The file is in CSV format
				count = importCsvFile(importFile);
			} else if (type.equals(mResources.getString(R.string.import_type_kml))) {
				// The file is KML format
				count = importXmlFile(importFile);
			} else if (type.equals(mResources.getString(R.string.import_type_osm))) {
				// The file is in OSM format
				count = importXmlFile(importFile);
			} else if (type.equals(mResources.getString(R.string.import_type_speed))) {
				// The file is in OV2 format with speed cameras
				count = importOv2File(importFile, 1, speed);
			} else if (type.equals(mResources.getString(R.string.import_type_red_light))) {
				// The file is in OV2 format with red light cameras
				if (TextUtils.isEmpty(speed)) {
					count = importOv2File(importFile, 3, speed);
				} else {
					count = importOv2File(importFile, 2, speed);
				}
			} else if (type.equals(mResources.getString(R.string.import_type_section))) {
				// The file is in OV2 format with section cameras
				count = importOv2File(importFile, 4, speed);
			} else {
				Log.e(TAG, "Unknown file type: " + type);
			}

			long duration = System.currentTimeMillis() - start;
			Log.i(TAG, "Imported " + count + " cameras from " + mFileName + " in " + duration + " milliseconds");

			// Notify the UI thread
			final int deleted = mDeleteFilesAfterImport ? count : 0;
			mHandler.sendMessage(mHandler.obtainMessage(ImportHandler.WHAT_IMPORT_FILE_FINISHED, deleted, count, mFileName));
		} catch (final Exception e) {
			// Exceptions raised outside the per-format importers end here, and in that case no
			// completion message is sent to the handler.
			Log.e(TAG, "Error importing", e);
			mDataService.alert(1, e.getMessage());
		}
	}

	//
	// Parsing CSV files
	//
	/**
	 * Pattern for matching a full CSV line, e.g. <code>12.34,23.45,2,80</code>.
	 */
	private static final Pattern CSV_FULL_PATTERN = Pattern.compile("^([-\\d\\.]+),([-\\d\\.]+),(\\d*),(\\d*)");

	/**
	 * Pattern for matching a short CSV line, e.g. <code>12.34,23.45</code>.
	 */
	private static final Pattern CSV_SHORT_PATTERN = Pattern.compile("^([-\\d\\.]+),([-\\d\\.]+)");

	/**
	 * Parse a CSV line.
	 * 
	 * @param pCsvLine The CSV line to parse.
	 * @return Camera The camera or {@code null}, if the line could not be
	 *         parsed.
	 */
	static Camera parseCsvLine(final String pCsvLine) {
		Matcher m = CSV_FULL_PATTERN.matcher(pCsvLine);
		boolean found = m.find();
		if (!found) {
			// The patterns are anchored only at the start, so trailing text after the matched
			// fields is ignored. A number such as "1.2.3" passes the pattern but fails
			// parseDouble, and the line yields null.
			m = CSV_SHORT_PATTERN.matcher(pCsvLine);
			found = m.find();
		}
		try {
			if (found) {
				// Group 1 is the longitude and group 2 the latitude. For example,
				// "12.34,23.45,2,80" gives longitude 12.34, latitude 23.45, type 2 and speed 80.
				String sLongitude = m.group(1);
				double longitude = Double.parseDouble(sLongitude);
				String sLatitude = m.group(2);
				double latitude = Double.parseDouble(sLatitude);

				int type = -1;
				try {
					// The short pattern has only two groups, so type and speed stay -1. The full
					// pattern allows empty fields ("12.34,23.45,,"), which make parseInt throw and
					// also leave -1.
					if (m.groupCount() > 2) {
						String sType = m.group(3);
						type = Integer.parseInt(sType);
					}
				} catch (Exception e) {
					Ln.w(e, "Error parsing type");
				}

				int speed = -1;
				try {
					if (m.groupCount() > 3) {
						String sSpeed = m.group(4);
						speed = Integer.parseInt(sSpeed);
					}
				} catch (Exception e) {
				}

				return new Camera().latitude(latitude).longitude(longitude).type(type, speed);
			}
		} catch (Exception e) {
			Log.w(TAG, "Error parsing CSV line", e);
		}
		return null;
	}

	/**
	 * Pattern for extracting the speed from an SCDB style ID.
	 */
	private static final Pattern RED_LIGHT_SPEED_PATTERN = Pattern.compile("^#SCDB_(\\d+)Ampel$");

	/**
	 * Pattern for extracting the speed from an SCDB style ID.
	 */
	private static final Pattern SPEED_PATTERN = Pattern.compile("^#SCDB_(\\d+)kmh$");

	/**
	 * Pattern for extracting the speed from an SCDB style ID.
	 */
	private static final Pattern SECTION_SPEED_PATTERN = Pattern.compile("^#SCDB_(\\d+)SC$");

	static Camera parseScdbStyleAndCoordinates(final String pStyle, final String pCoordinates) {
		Camera camera = parseCsvLine(pCoordinates);
		if (camera == null) {
			Log.i(TAG, "Unknown SCDB camera type: " + pStyle);
		} else {
			int type = 1;
			int speed = -1;

			// Style examples: "#SCDB_80kmh" gives type 1 and speed 80, "#SCDB_50Ampel" gives type
			// 2 and speed 50, and "#SCDB_60SC" gives type 4 and speed 60. An unmatched style still
			// stores the camera as type 1 with speed -1.
			if (RED_LIGHT_STYLE.equals(pStyle)) {
				// Ampelblitzer have no speed limit
				type = 3;
			} else if (SECTION_STYLE.equals(pStyle) || VARIABLE_SECTION_STYLE.equals(pStyle)) {
				// sectional speed camera
				type = 4;
			} else {
				// Check for speed limit
				Matcher m = RED_LIGHT_SPEED_PATTERN.matcher(pStyle);
				if (m.find()) {
					type = 2;
					try {
						String sSpeed = m.group(1);
						speed = Integer.parseInt(sSpeed);
					} catch (Exception e) {
						Ln.w(e, "Error parsing speed");
					}
				} else {
					m = SPEED_PATTERN.matcher(pStyle);
					if (m.find()) {
						type = 1;
						try {
							String sSpeed = m.group(1);
							speed = Integer.parseInt(sSpeed);
						} catch (Exception e) {
							Ln.w(e, "Error parsing speed");
						}
					} else {
						m = SECTION_SPEED_PATTERN.matcher(pStyle);
						if (m.find()) {
							type = 4;
							try {
								String sSpeed = m.group(1);
								speed = Integer.parseInt(sSpeed);
							} catch (Exception e) {
							}
						} else {
							Log.i(TAG, "Unknown SCDB camera type: " + pStyle);
						}
					}
				}
			}
			camera.type(type, speed);
		}
		return camera;
	}

	/**
	 * Parse the current lat/lon coordinates and the key/value tag.
	 * 
	 * @param pLatitude The latitude (string value, must contain a double).
	 * @param pLongitude The longitude (string value, must contain a double).
	 * @param pKey The tag key, e.g. "highway".
	 * @param pValue The tag value, e.g. "speed_camera".
	 * @return Camera The camera or {@code null}, if the tag does not represent
	 *         a camera.
	 */
	static Camera parseOsmSpeedCamera(final String pLatitude, final String pLongitude, final String pKey, final String pValue) {
		Camera camera = null;
		// Only the OSM tag highway=speed_camera makes a camera. Any other key/value gives null.
		if ("highway".equals(pKey) && "speed_camera".equals(pValue)) {
			try {
				double latitude = Double.parseDouble(pLatitude);
				double longitude = Double.parseDouble(pLongitude);
				camera = new Camera().latitude(latitude).longitude(longitude);
			} catch (NumberFormatException e) {
				Ln.w(e, "Error parsing lat/lon");
			}
		}
		return camera;
	}

	//
	// Import XML (KML, OSM)
	//
	private int importXmlFile(final File pFile) {
		Log.i(TAG, "importXmlFile(" + pFile + ")");

		int count = 0;
		final long fileId = mDataService.getOrInsertFile(pFile.getName());

		final String sFilenameLower = pFile.getName().toLowerCase();
		// The suffix check is case-insensitive. Every zip entry is parsed as XML, and a failing
		// entry is logged before moving on to the next one.
		if (sFilenameLower.endsWith(".kmz")) {
			// zipped KML file
			ZipFile zipFile = null;
			try {
				zipFile = new ZipFile(pFile);
				Enumeration<? extends ZipEntry> entries = zipFile.entries();
				while (entries.hasMoreElements()) {
					InputStream inputStream = null;
					try {
						ZipEntry entry = entries.nextElement();
						inputStream = zipFile.getInputStream(entry);
						int n = importXmlStream(fileId, inputStream);
						count += n;
					} catch (Exception e) {
						Log.e(TAG, "Error importing", e);
					} finally {
						if (inputStream != null) {
							try {
								inputStream.close();
							} catch (IOException e) {
								Log.e(TAG, "Error closing file", e);
							}
						}
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "Error importing", e);
			} finally {
				if (zipFile != null) {
					try {
						zipFile.close();
					} catch (IOException e) {
						Log.e(TAG, "Error closing file", e);
					}
				}
			}
		} else {
			// plain or gzipped KML or OSM file
			InputStream inputStream = null;
			try {
				inputStream = new FileInputStream(pFile);
				// A ".gz" file is decompressed on the fly before XML parsing.
				if (sFilenameLower.endsWith(".gz")) {
					inputStream = new GZIPInputStream(inputStream);
				}

				count = importXmlStream(fileId, inputStream);
			} catch (Exception e) {
				Log.e(TAG, "Error importing", e);
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						Log.e(TAG, "Error closing file", e);
					}
				}
			}
		}

		if (mDeleteFilesAfterImport && count > 0) {
			pFile.delete();
		}
		mDataService.finishImport();

		return count;
	}

	private int importXmlStream(final long pFileId, final InputStream pInputStream) throws IOException {
		// The count is reset per stream. For KMZ files the caller sums the counts over all
		// entries.
		mXmlCount = 0;
		final InputStreamReader inputStreamReader = new InputStreamReader(pInputStream);
		try {
			parseXmlFile(pFileId, inputStreamReader);
		} catch (XmlPullParserException e) {
			Log.e(TAG, "Error parsing XML file", e);
		}

		return mXmlCount;
	}

	//
	// Import CSV
	//
	private int importCsvFile(final File pFile) {
		Log.i(TAG, "importCsvFile(" + pFile + ")");
		// dispatchMessage runs the handler synchronously on this import thread, so progress
		// handling must not touch views that require the UI thread.
		mHandler.dispatchMessage(mHandler.obtainMessage(ImportHandler.WHAT_PROGRESS, 0, 0));
		long fileSize = pFile.length();
		long amountRead = 0;
		int count = 0;
		final long fileId = mDataService.getOrInsertFile(pFile.getName());

		FileInputStream fileInputStream = null;

		try {
			fileInputStream = new FileInputStream(pFile);
			BufferedReader br = new BufferedReader(new InputStreamReader(fileInputStream), 8192);
			String line;
			while ((line = br.readLine()) != null) {
				amountRead += line.length() + 1; // number of characters read +1
													// for 'new line'
				Camera camera = parseCsvLine(line);
				if (camera != null) {
					camera.fileId = fileId;
					mDataService.updateOrInsertCamera(camera);

					++count;
				}

				// Inform about progress
				long progress = 100 * amountRead / fileSize;
				mHandler.dispatchMessage(mHandler.obtainMessage(ImportHandler.WHAT_PROGRESS, (int) progress, 0));
			}
			if (mDeleteFilesAfterImport && count > 0) {
				fileInputStream.close();
				fileInputStream = null;
				pFile.delete();
			}
		} catch (Exception e) {
			Log.e(TAG, "Error importing", e);
		} finally {
			mDataService.finishImport();
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					Log.e(TAG, "Error closing file", e);
				}
			}
		}
		return count;
	}

	/**
	 * Import a Navigon OV2 format binary file.
	 * 
	 * @param pFile The OV2 file.
	 * @param pType The camera type.
	 * @param pSpeed The speed limit.
	 * @return Number of imported cameras.
	 */
	private int importOv2File(final File pFile, final int pType, final String pSpeed) {
		Log.i(TAG, "importOv2File(" + pFile + "," + pType + "," + pSpeed + ")");
		mHandler.dispatchMessage(mHandler.obtainMessage(ImportHandler.WHAT_PROGRESS, 0, 0));
		long fileSize = pFile.length();
		long amountRead = 0;
		int count = 0;
		final long fileId = mDataService.getOrInsertFile(pFile.getName());

		// A null or empty speed makes parseInt throw NumberFormatException, which leaves speed at
		// -1.
		int speed = -1;
		try {
			speed = Integer.parseInt(pSpeed);
		} catch (NumberFormatException e) {
			Ln.w(e, "Error parsing speed");
		}

		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(pFile);

			if (isUpiFile(pFile.getName())) {
				// Skip UPI header
				amountRead += readUpiHeader(fileInputStream);
			}

			int blockType = 0;
			while ((blockType = fileInputStream.read()) != -1) {
				if (blockType == 0) {
					// First block with bounding box?
					amountRead += readOv2Block01(fileInputStream);
				} else if (blockType == 1) {
					// Second block with bounding box?
					amountRead += readOv2Block01(fileInputStream);
				} else if (blockType == 2) {
					// POI block
					Camera camera = new Camera();
					amountRead += readOv2BlockPoi(fileInputStream, camera);
					camera.type(pType, speed);
					camera.fileId = fileId;

					mDataService.updateOrInsertCamera(camera);
					++count;
				} else if (blockType == 3) {
					// POI block
					Camera camera = new Camera();
					amountRead += readOv2BlockPoi(fileInputStream, camera);
					camera.type(pType, speed);
					camera.fileId = fileId;

					mDataService.updateOrInsertCamera(camera);
					++count;
				} else {
					// Any other byte ends the import. Cameras already stored stay stored,
					// finishImport still runs, and the count so far is returned.
					throw new IOException("Unexpected block type: " + blockType);
				}

				// Inform about progress
				long progress = 100 * amountRead / fileSize;
				mHandler.dispatchMessage(mHandler.obtainMessage(ImportHandler.WHAT_PROGRESS, (int) progress, 0));
			}
			// The stream is closed before deletion and set to null so the finally block does not
			// close it again. The file is deleted only if at least one camera was imported.
			if (mDeleteFilesAfterImport && count > 0) {
				fileInputStream.close();
				fileInputStream = null;
				pFile.delete();
			}
		} catch (Exception e) {
			Log.e(TAG, "Error importing ov2", e);
		} finally {
			mDataService.finishImport();
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (Exception e) {
					Log.e(TAG, "Error closing ov2", e);
				}
			}
		}
		return count;
	}

	/**
	 * Skips the UPI header: a 1-byte length and name, a fixed 10-byte field, then a 1-byte length
	 * and bitmap name. Returns the number of bytes consumed so progress stays in file bytes.
	 */
	private int readUpiHeader(final FileInputStream pInputStream) throws IOException {
		int count = 0;
		int size = 0;
		byte buffer[];
		int n = 0;

		// Read name
		size = pInputStream.read();
		Log.v(TAG, "upi header file name size=" + size);
		buffer = new byte[size]; // filename
		n = pInputStream.read(buffer);
		if (n != size) {
			throw new IOException("UPI header block expected " + size + ", read " + n);
		}
		count += 1 + size;

		// Read fixed 10-byte field
		size = 10;
		buffer = new byte[size];
		n = pInputStream.read(buffer);
		if (n != size) {
			throw new IOException("UPI header block expected " + size + ", read " + n);
		}
		count += size;

		// Read bmp filename
		size = pInputStream.read();
		Log.v(TAG, "upi header bmp file name size=" + size);
		buffer = new byte[size]; // filename
		n = pInputStream.read(buffer);
		if (n != size) {
			throw new IOException("UPI header block expected " + size + ", read " + n);
		}
		count += 1 + size;

		return count;
	}

	/**
	 * Read block type 0x00 and 0x01 (bounding box)
	 */
	private int readOv2Block01(final FileInputStream pInputStream) throws IOException {
		// Block types 0 and 1 carry 20 bytes that are skipped unread.
		int size = 4 + 4 + 4 + 4 + 4; // 20 byte, 5 times integer with 4 byte
										// each
		byte buffer[] = new byte[size];
		int n = pInputStream.read(buffer);
		if (n != size) {
			throw new IOException("01 block size expected " + size + ", read " + n);
		}

		return size;
	}

	/**
	 * Read block type 0x02 or 0x03 (POI)
	 * 
	 * @param pInputStream The input stream to read from.
	 * @param pCamera The camera that receives the coordinates.
	 * @return The number of bytes read.
	 * @throws IOException If the block could not be read completely.
	 */
	private int readOv2BlockPoi(final FileInputStream pInputStream, final Camera pCamera) throws IOException {
		int n = 0;
		int size = 4; // 4 bytes (integer little-endian)
		byte buffer[] = new byte[size];
		n = pInputStream.read(buffer);
		if (n != size) {
			throw new IOException("02 block size expected " + size + ", read " + n);
		}

		size = LittleEndian.getInt(buffer);
		// The length field counts the whole block, including the type byte and these 4 length
		// bytes, so 5 is subtracted to get the payload. For example, a length of 21 leaves a
		// 16-byte payload.
		size = size - 1 - 4; // type block (1 byte) + integer length (4 bytes)
		// (little endian)
		long remaining = pInputStream.getChannel().size() - pInputStream.getChannel().position();
		// The payload must hold at least the two 4-byte coordinates. A size beyond the bytes left
		// in the file is rejected before the buffer is allocated.
		if (size < 8 || size > remaining) {
			throw new IOException("02 block has invalid size " + size);
		}
		buffer = new byte[size];
		n = pInputStream.read(buffer);
		if (n != size) {
			throw new IOException("02 block expected " + size + ", read " + n);
		}

		// Coordinates are little-endian ints in units of 1/100000 degree, longitude first. For
		// example, 1234567 becomes 12.34567. Payload bytes after the first 8 are read but ignored.
		int iLongitude = LittleEndian.getInt(buffer, 0);
		pCamera.longitude = iLongitude / 100000.0;
		int iLatitude = LittleEndian.getInt(buffer, 4);
		pCamera.latitude = iLatitude / 100000.0;

		// Returns the full block length in bytes, including the type and length fields, so
		// amountRead tracks the file position for progress.
		return size + 1 + 4;
	}

	private boolean isUpiFile(final String pFilename) {
		return pFilename.toLowerCase().endsWith(".upi");
	}

	//
	// Parsing XML files (KML, OSM)
	//
	private void parseXmlFile(final long pFileId, final Reader pInput) throws XmlPullParserException, IOException {
		Log.i(TAG, "Start parsing XML file");
		long start = System.currentTimeMillis();
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(pInput);

		int eventType;
		ParserState state = ParserState.NONE;
		while ((eventType = xpp.next()) != XmlPullParser.END_DOCUMENT) {
			String tag = xpp.getName();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				// Parse tag
				state = parseStartTag(state, tag);

				// Parse attributes
				parseAttributes(xpp, state, pFileId);

				break;
			case XmlPullParser.END_TAG:
				state = parseEndTag(state, tag, pFileId);
				break;
			case XmlPullParser.TEXT:
				// Parse text
				String text = xpp.getText().trim();
				if (text.length() > 0) {
					parseText(state, text);
				}
				break;
			default:
				throw new IllegalStateException("Unknown event type: " + eventType);
			}
		}
		long diff = System.currentTimeMillis() - start;
		Log.i(TAG, "Finished parsing XML file in " + diff + " milliseconds");
	}

	/**
	 * Only one sub-tag level is tracked, through mCurrentTag. Tags not listed here leave the state
	 * unchanged, and their contents are ignored.
	 */
	private ParserState parseStartTag(ParserState pState, final String pTagName) {
		switch (pState) {
		case NONE:
			if ("Placemark".equals(pTagName)) {
				// KML feature; style and coordinates are its own, empty until read
				mCurrentStyle = "";
				mCurrentCoordinates = "";
				mCurrentTag = new Tag(pTagName, pState);
				pState = ParserState.KML_PLACEMARK;
			} else if ("node".equals(pTagName)) {
				// OSM node
				mCurrentTag = new Tag(pTagName, pState);
				pState = ParserState.OSM_NODE;
			}
			break;
		case OSM_NODE:
			if ("tag".equals(pTagName)) {
				mCurrentTag = new Tag(pTagName, pState);
				pState = ParserState.OSM_TAG;
			}
			break;
		case KML_PLACEMARK:
			if ("styleUrl".equals(pTagName)) {
				mCurrentTag = new Tag(pTagName, pState);
				pState = ParserState.KML_STYLE_URL;
			} else if ("coordinates".equals(pTagName)) {
				mCurrentTag = new Tag(pTagName, pState);
				pState = ParserState.KML_COORDINATES;
			}
			break;
		default:
			break;
		}
		return pState;
	}

	private void parseAttributes(final XmlPullParser xpp, final ParserState pState, final long pFileId) {
		if (pState == ParserState.OSM_NODE) {
			mCurrentLatitude = xpp.getAttributeValue(null, "lat");
			mCurrentLongitude = xpp.getAttributeValue(null, "lon");
		}
		if (pState == ParserState.OSM_TAG) {
			String key = xpp.getAttributeValue(null, "k");
			String value = xpp.getAttributeValue(null, "v");
			Camera camera = parseOsmSpeedCamera(mCurrentLatitude, mCurrentLongitude, key, value);
			if (camera != null) {
				// Save camera
				camera.fileId = pFileId;
				mDataService.updateOrInsertCamera(camera);

				++mXmlCount;
			}
			// The total is unknown while streaming XML, so this value cycles from 0 to 99 with the
			// camera count instead of giving a percentage.
			int progress = mXmlCount % 100;
			mHandler.dispatchMessage(mHandler.obtainMessage(ImportHandler.WHAT_PROGRESS, progress, 0));
		}
	}

	private ParserState parseEndTag(final ParserState pState, final String pTagName, final long pFileId) {
		ParserState state = pState;
		switch (pState) {
		case KML_PLACEMARK:
			if ("Placemark".equals(pTagName)) {
				// Parse camera data
				Camera camera = parseScdbStyleAndCoordinates(mCurrentStyle, mCurrentCoordinates);

				if (camera != null) {
					// Save camera
					camera.fileId = pFileId;
					mDataService.updateOrInsertCamera(camera);

					++mXmlCount;
				}

				// Inform about progress
				int progress = mXmlCount % 100;
				mHandler.dispatchMessage(mHandler.obtainMessage(ImportHandler.WHAT_PROGRESS, progress, 0));
				state = ParserState.NONE;
			}
			break;
		case OSM_NODE:
			// A node's tag children leave no tracked tag behind, so its own end resets here.
			if ("node".equals(pTagName)) {
				state = ParserState.NONE;
			}
			break;
		default:
			// A tracked sub-tag's end restores the state saved when it opened. The ends of a
			// Placemark and a node are handled above and reset directly to NONE.
			if (mCurrentTag != null && mCurrentTag.name.equals(pTagName)) {
				// Leave sub-state
				ParserState returnState = mCurrentTag.returnState;
				mCurrentTag = null;
				state = returnState;
			}
			break;
		}
		return state;
	}

	private void parseText(final ParserState pState, final String pText) {
		switch (pState) {
		case KML_STYLE_URL:
			mCurrentStyle = pText;
			break;
		case KML_COORDINATES:
			mCurrentCoordinates = pText;
			break;
		default:
			break;
		}
	}

	private enum ParserState {
		NONE,
		KML_PLACEMARK, // <Placemark>
		KML_STYLE_URL, // <styleUrl>
		KML_COORDINATES, // <coordinates>
		OSM_NODE, // <node>
		OSM_TAG; // <tag>

	}

	/**
	 * Records an opened tag and the parser state to return to when that tag ends.
	 */
	private class Tag {
		private final String name;
		private final ParserState returnState;

		public Tag(final String pName, final ParserState pReturnState) {
			super();
			this.name = pName;
			this.returnState = pReturnState;
		}
	}
}
