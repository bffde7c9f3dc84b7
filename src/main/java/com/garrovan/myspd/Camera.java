/*
 * Models one camera point with coordinates, a source file id and a type/speed pair, set through
 * chained setters. Its marker bitmap and its map point are built on first request and cached, so
 * later changes to the type or coordinates do not refresh them. The nested Type draws the 64x64
 * marker: a ring or a bracket frame, an optional traffic-light figure and a speed label. All
 * markers share the same static paints.
 */
package com.garrovan.myspd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;

import org.osmdroid.api.IGeoPoint;

public class Camera
{
    /**
     * Minimal IGeoPoint over a fixed latitude/longitude pair. The E6 getters multiply by a million
     * and truncate toward zero, so 48.1234567 gives 48123456.
     */
    private static class SimpleGeoPoint implements IGeoPoint
    {
        private final double mLatitude;
        private final double mLongitude;

        private SimpleGeoPoint(double pLatitude, double pLongitude)
        {
            mLatitude = pLatitude;
            mLongitude = pLongitude;
        }

        @Override
        public int getLatitudeE6()
        {
            return (int) (mLatitude * 1E6);
        }

        @Override
        public int getLongitudeE6()
        {
            return (int) (mLongitude * 1E6);
        }

        @Override
        public double getLatitude()
        {
            return mLatitude;
        }

        @Override
        public double getLongitude()
        {
            return mLongitude;
        }
    }

    /**
     * Immutable type code and speed. The no-argument constructor sets both to -1, so the owning
     * Camera reports -1 until type(...) is called.
     */
    public static class Type implements MySpeedConstants
    {
        private final int mType;
        private final int mSpeed;

        public Type(int pType, int pSpeed)
        {
            mType = pType;
            mSpeed = pSpeed;
        }

        public Type()
        {
            mType = -1;
            mSpeed = -1;
        }

        public int getType()
        {
            return mType;
        }

        public int getSpeed()
        {
            return mSpeed;
        }

        /**
         * Paints a fresh bitmap. Type 4 gets the bracket frame and every other type gets the
         * circle. Type 3 adds a centered traffic light and no speed. Type 2 adds a light near the
         * right edge plus the speed. Type 4 shows the speed only when it is positive. A speed of
         * zero or below is drawn as "?". For example, type 1 with speed 50 gives a circle with
         * "50", type 4 with speed 0 gives only the frame, and the default -1/-1 gives a circle
         * with "?".
         */
        public Bitmap createBitmap()
        {
            final Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_4444);
            final Canvas canvas = new Canvas(bitmap);
            if (mType == 4)
            {
                drawSection(canvas);
            }
            else
            {
                drawCircle(canvas);
            }
            if (mType == 3)
            {
                drawRedLight(canvas, RED_LIGHT_TOP_POSITION_CENTER, RED_LIGHT_LEFT_POSITION_CENTER);
            }
            if (mType == 2)
            {
                drawRedLight(canvas, RED_LIGHT_TOP_POSITION_RIGHT, RED_LIGHT_LEFT_POSITION_RIGHT);
            }
            if (mType != 3 && (mType != 4 || mSpeed > 0))
            {
                drawSpeed(canvas);
            }
            return bitmap;
        }

        private void drawCircle(Canvas pCanvas)
        {
            pCanvas.drawCircle(31, 31, 27, BORDER_PAINT);
            pCanvas.drawCircle(31, 31, 23, SEMI_WHITE_PAINT);
        }

        private void drawSection(Canvas pCanvas)
        {
            // Six segments, each given as x0,y0,x1,y1: a vertical bar with short inward ticks at
            // top and bottom on each side, forming brackets at x 7 and x 55.
            final float[] pts = new float[]{19, 7, 7, 7, 7, 3, 7, 60, 7, 55, 19, 55, 43, 7, 55, 7, 55, 3, 55, 60, 55, 55, 43, 55};
            pCanvas.drawLines(pts, BORDER_PAINT);
        }

        private void drawSpeed(Canvas pCanvas)
        {
            // Centered on x 31, with the baseline at 42, so the 32-pixel bold digits sit inside
            // the ring.
            pCanvas.drawText(mSpeed > 0 ? Integer.toString(mSpeed) : "?", 31, 37 + 5, SPEED_PAINT);
        }

        /**
         * Draws a 16x48 rounded black housing at the given corner, with red, yellow and green
         * lamps at offsets 8, 23 and 38 down its middle. The color is reset before each shape
         * because one static paint serves all four.
         */
        private void drawRedLight(Canvas pCanvas, int pTop, int pLeft)
        {
            RED_LIGHT_PAINT.setColor(Color.BLACK);
            final RectF rect = new RectF(pLeft, pTop, pLeft + 16, pTop + 48);
            pCanvas.drawRoundRect(rect, 8, 8, RED_LIGHT_PAINT);
            RED_LIGHT_PAINT.setColor(Color.RED);
            pCanvas.drawCircle(pLeft + 8, pTop + 8, 6, RED_LIGHT_PAINT);
            RED_LIGHT_PAINT.setColor(Color.YELLOW);
            pCanvas.drawCircle(pLeft + 8, pTop + 23, 6, RED_LIGHT_PAINT);
            RED_LIGHT_PAINT.setColor(Color.GREEN);
            pCanvas.drawCircle(pLeft + 8, pTop + 38, 6, RED_LIGHT_PAINT);
        }

        @Override
        public String toString()
        {
            return "Type{" +
                    "mType=" + mType +
                    " mSpeed=" + mSpeed +
                    '}';
        }
    }

    public String id = null;

    public long fileId;

    public double latitude;

    public double longitude;

    private Type mType = new Type();

    private IGeoPoint mGeoPoint;

    private Bitmap mBitmap;

    public boolean isOnRoute = true;

    public Camera id(String pId)
    {
        id = pId;
        return this;
    }

    public Camera fileId(long pFileId)
    {
        fileId = pFileId;
        return this;
    }

    public int getType()
    {
        return mType.getType();
    }

    public Camera latitude(double pLatitude)
    {
        latitude = pLatitude;
        return this;
    }

    public Camera longitude(double pLongitude)
    {
        longitude = pLongitude;
        return this;
    }

    public Camera type(int pType, int pSpeed)
    {
        mType = new Type(pType, pSpeed);
        return this;
    }

    public int getSpeed()
    {
        return mType.getSpeed();
    }

    public Bitmap getBitmap()
    {
        // Built once; a later type() call replaces mType but not this cached bitmap.
        if (mBitmap == null)
        {
            mBitmap = mType.createBitmap();
        }
        return mBitmap;
    }

    public int getDistance(Location pLocation)
    {
        final float[] results = new float[1];
        // distanceBetween writes meters into results[0], and the cast truncates, so 12.9 m reports
        // as 12.
        Location.distanceBetween(latitude, longitude, pLocation.getLatitude(), pLocation.getLongitude(), results);
        return (int) results[0];
    }

    public IGeoPoint getGeoPoint()
    {
        // Built once from the coordinates at the first call; later latitude or longitude changes
        // are not reflected.
        if (mGeoPoint == null)
        {
            mGeoPoint = new SimpleGeoPoint(latitude, longitude);
        }
        return mGeoPoint;
    }

    @Override
    public String toString()
    {
        return "Camera{" +
            "id=" + id +
            " latitude=" + latitude +
            " longitude=" + longitude +
            " fileId=" + fileId +
            " type=" + mType +
            '}';
    }

    private static final Paint BORDER_PAINT = new Paint();

    private static final Paint SPEED_PAINT = new Paint();

    private static final Paint RED_LIGHT_PAINT = new Paint();

    private static final Paint SEMI_WHITE_PAINT = new Paint();

    static
    {
        BORDER_PAINT.setStyle(Paint.Style.STROKE);
        BORDER_PAINT.setStrokeWidth(9);
        BORDER_PAINT.setColor(Color.RED);
        SPEED_PAINT.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        SPEED_PAINT.setTextAlign(Paint.Align.CENTER);
        SPEED_PAINT.setColor(Color.BLACK);
        SPEED_PAINT.setTextSize(32);
        RED_LIGHT_PAINT.setStyle(Paint.Style.FILL);
        SEMI_WHITE_PAINT.setColor(Color.argb(0x80, 0xFF, 0xFF, 0xFF));
        SEMI_WHITE_PAINT.setStyle(Paint.Style.FILL);
    }

    /**
     * The centered housing spans x 23 to 39 inside the ring; the right-hand one spans x 42 to 58
     * near the edge and sits 5 pixels higher.
     */
    private static final int RED_LIGHT_TOP_POSITION_CENTER = 7;

    private static final int RED_LIGHT_LEFT_POSITION_CENTER = 23;

    private static final int RED_LIGHT_TOP_POSITION_RIGHT = 2;

    private static final int RED_LIGHT_LEFT_POSITION_RIGHT = 42;
}
