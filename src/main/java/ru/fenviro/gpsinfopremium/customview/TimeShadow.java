/*
 * Draws a world map overlay at twice as wide as it is tall, with longitude -180..180 mapped to x
 * and latitude 90..-90 mapped to y. It places the location marker, then the sun icon at the point
 * where the sun is overhead, found from the day of the year and the UTC clock. onDraw then fills
 * four translucent night polygons, one per sun elevation threshold, built from per-latitude
 * sunrise and sunset longitudes. The sun and marker bitmaps are rasterized once in init.
 * setLocation stores the position and requests a redraw.
 */
package ru.fenviro.gpsinfopremium.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;
import java.util.Calendar;

import ru.fenviro.gpsinfopremium.R;

/**
 * Draws the sun, the current location and the night/twilight shadow over a world map.
 */

public class TimeShadow extends View {

    /**
     * Kept so init can load the vector drawables after any constructor.
     */
    private Context ctx;
    /**
     * Set both in onMeasure and onSizeChanged; the height is always the width halved, matching a
     * 360 by 180 degree map.
     */
    private int canvasW = 0;
    private int canvasH = 0;

    private Bitmap sun = null;
    private Bitmap marker = null;

    private Paint shadow = new Paint();
    private Location location = null;

    /**
     * Points of the night edge, one list per side and edge case: 1 holds in-range western points,
     * 2 holds western points that fell left of x=0 and were moved right by one map width, 3 and 4
     * do the same for the eastern side past the right edge.
     */
    private ArrayList<ShadowDots> shadowDots1 = new ArrayList<>();
    private ArrayList<ShadowDots> shadowDots2 = new ArrayList<>();
    private ArrayList<ShadowDots> shadowDots3 = new ArrayList<>();
    private ArrayList<ShadowDots> shadowDots4 = new ArrayList<>();

    private ArrayList<ShadowDots> shadowDots5 = new ArrayList<>();
    private ArrayList<ShadowDots> shadowDots6 = new ArrayList<>();
    private ArrayList<ShadowDots> shadowDots7 = new ArrayList<>();
    private ArrayList<ShadowDots> shadowDots8 = new ArrayList<>();


    public TimeShadow(Context context) {
        super(context);
        this.ctx = context;
        init();
    }

    public TimeShadow(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.ctx = context;
        init();
    }

    public TimeShadow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.ctx = context;
        init();
    }

    private void init() {
        // Both icons are turned into bitmaps here so onDraw only blits them; the sun's width also
        // offsets every shadow point.
        sun = getBitmapFromVectorDrawable(ctx, R.drawable.ic_sun);
        marker = getBitmapFromVectorDrawable(ctx, R.drawable.ic_my_location_time);

        int shadowAlpha = 88;

        // Black at alpha 88 of 255; the four fills overlap, so the core of the night, covered by
        // every threshold, ends up darkest.
        shadow.setARGB(shadowAlpha,0,0,0);
        shadow.setStrokeWidth(5);
        shadow.setAntiAlias(true);
        shadow.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        canvasW = w;
        canvasH = h;

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for both dimensions, then the height is forced to half the
        // measured width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);

        canvasW = getMeasuredWidth();
        canvasH = canvasW/2;

        setMeasuredDimension(canvasW, canvasH);
    }

    public void setSunTimes(ArrayList<Float> sunrises, ArrayList<Float> sunsets) {
        invalidate();
    }

    public void setLocation(Location location) {
        this.location = location;
        invalidate();
    }

    /**
     * Approximate solar declination in degrees for the current day of the year.
     */
    public static float sunDecline() {
        Calendar cal = Calendar.getInstance();
        int DN = cal.get(Calendar.DAY_OF_YEAR);
        // Day 172 gives (456/365)*360 ≈ 449.75°, sin ≈ 1, so about +23.45; day 80 gives about
        // -0.4. The value is recomputed on every call, including several times per draw.
        return (float)(Math.sin(Math.toRadians((DN + 284f) / 365f * 360f)) * 23.45f);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // current time shifted to UTC by the zone offset in force, daylight saving included
        Calendar cur = Calendar.getInstance();
        long curVal = cur.getTimeInMillis() - cur.getTimeZone().getOffset(cur.getTimeInMillis());
        Calendar currTime = Calendar.getInstance();
        currTime.setTimeInMillis(curVal);


        if (location != null) {
            // Degrees become percent of the half-extent: longitude 90 gives 50, so x = W/2 +
            // 50*(W/2)/100 = 3W/4; latitude 45 gives -50, so y = H/4. The result is then moved up
            // and left by H/20 to place the icon's corner.
            double perLon = 100.0 * location.getLongitude() / 180.0;
            double perLat = -(100.0 * location.getLatitude() / 90.0);

            float locX = (float) ((canvasW / 2) + (perLon * (canvasW / 2) / 100) - canvasH / 10 / 2);
            float locY = (float) ((canvasH / 2) + (perLat * (canvasH / 2) / 100) - canvasH / 10 / 2);

            canvas.drawBitmap(marker, locX, locY, null);
        }

        // Fractional UTC hour, e.g. 18:30 becomes 18.5.
        double time = currTime.get(Calendar.HOUR_OF_DAY) + (double) currTime.get(Calendar.MINUTE) / 60;

        float per = -(sunDecline() * 100 / 90);
        float sunY = (float) ((canvasH/2) + (per * (canvasH/2) / 100) - canvasH / 10 / 2);
        // Simplifies to W/2 + (12 - time)/12 * W/2: at 12:00 UTC the sun sits at the centre
        // (longitude 0), at 00:00 at the right edge, at 18:00 a quarter width from the left.
        float sunX = (float) ((canvasW / 2) + (((12 - time) * 180 / 12) * 100 / 180 * (canvasW / 2) / 100) - canvasW / 10 / 2);

        canvas.drawBitmap(sun, sunX, sunY, null);



        // Night fill passes, one per elevation from the horizon to astronomical twilight; each
        // pass clears and refills the four lists before building its path.
        for (int kToDraw = 0; kToDraw < 4; kToDraw++) {

            shadowDots1.clear();
            shadowDots2.clear();
            shadowDots3.clear();
            shadowDots4.clear();

            // sun elevation: horizon, civil, nautical and astronomical twilight
            float elevation = -0.83f;
            switch (kToDraw) {
                case 0:
                    elevation = -0.83f;
                    break;
                case 1:
                    elevation = -6.0f;
                    break;
                case 2:
                    elevation = -12.0f;
                    break;
                case 3:
                    elevation = -18.0f;
                    break;
            }


            for (int i = -90; i <= 90; i++) {

                // half-day length in hours at latitude i for the given elevation
                double z = (Math.toDegrees(Math.acos((Math.sin(Math.toRadians(elevation)) - Math.sin(Math.toRadians(i)) * Math.sin(Math.toRadians(sunDecline()))) / (Math.cos(Math.toRadians(i)) * Math.cos(Math.toRadians(sunDecline())))))) / 15;

                // Uses integer division before the cast: for i=45 and H=500, -4500/90 = -50,
                // -50*250/100 = -125, so y = -125 + 250 - 25 = 100.
                float y = (float) (((-i * 100 / 90) * (canvasH / 2) / 100 + canvasH / 2 - canvasH / 10 / 2));

                // Western night edge at hour angle time + z: the same mapping as the sun's x, plus
                // half the sun width.
                float x1 = (float) ((canvasW / 2) + (((12 - time - z) * 180 / 12) * 100 / 180 * (canvasW / 2) / 100) - canvasH / 10 / 2) + sun.getWidth() / 2;
                if (!Float.isNaN(x1) && x1 < 0) {
                    shadowDots2.add(new ShadowDots(x1 + canvasW, y));
                } else {
                    if (!Float.isNaN(x1))
                        shadowDots1.add(new ShadowDots(x1, y));
                }


                // Eastern night edge at time - z; points beyond the right edge are wrapped back by
                // one width.
                float x2 = (float) ((canvasW / 2) + (((12 - time + z) * 180 / 12) * 100 / 180 * (canvasW / 2) / 100) - canvasH / 10 / 2) + sun.getWidth() / 2;
                if (!Float.isNaN(x2) && x2 > canvasW) {
                    shadowDots4.add(new ShadowDots(x2 - canvasW, y));
                } else {
                    if (!Float.isNaN(x2))
                        shadowDots3.add(new ShadowDots(x2, y));
                }
            }

            Path path = new Path();
            // With negative declination the north pole is in darkness, so the polygon is anchored
            // on the top edge; otherwise on the bottom edge.
            if (sunDecline() < 0) {
                path.moveTo(0, 0);
            } else {
                path.moveTo(0, canvasH);
            }
            if (sunDecline() < 0) {
                // Drops down the left border to the y of the first available point, trying lists
                // 4, 1, 3, 2 in that order and taking the end that matches the direction they are
                // read below.
                if (shadowDots4.size() > 0) {
                    path.lineTo(0, shadowDots4.get(shadowDots4.size() - 1).getY());
                } else if (shadowDots1.size() > 0) {
                    path.lineTo(0, shadowDots1.get(0).getY());
                } else if (shadowDots3.size() > 0) {
                    path.lineTo(0, shadowDots3.get(shadowDots3.size() - 1).getY());
                } else if (shadowDots2.size() > 0) {
                    path.lineTo(0, shadowDots2.get(0).getY());
                }
            } else {
                if (shadowDots4.size() > 0) {
                    path.lineTo(0, shadowDots4.get(0).getY());
                } else if (shadowDots1.size() > 0) {
                    path.lineTo(0, shadowDots1.get(shadowDots1.size() - 1).getY());
                } else if (shadowDots3.size() > 0) {
                    path.lineTo(0, shadowDots3.get(0).getY());
                } else if (shadowDots2.size() > 0) {
                    path.lineTo(0, shadowDots2.get(shadowDots2.size() - 1).getY());
                }
            }

            // The lists are walked in the order 4, 1, 3, 2; each is filled by rising latitude, so
            // the reading direction of each flips with the sign of the declination.
            if (sunDecline() < 0) {
                for (int k = shadowDots4.size() - 1; k >= 0; k--) {
                    path.lineTo(shadowDots4.get(k).getX(), shadowDots4.get(k).getY());
                }

                for (int k = 0; k < shadowDots1.size(); k++) {
                    path.lineTo(shadowDots1.get(k).getX(), shadowDots1.get(k).getY());
                }

                for (int k = shadowDots3.size() - 1; k >= 0; k--) {
                    path.lineTo(shadowDots3.get(k).getX(), shadowDots3.get(k).getY());
                }

                for (int k = 0; k < shadowDots2.size(); k++) {
                    path.lineTo(shadowDots2.get(k).getX(), shadowDots2.get(k).getY());
                }
            } else {
                for (int k = 0; k < shadowDots4.size(); k++) {
                    path.lineTo(shadowDots4.get(k).getX(), shadowDots4.get(k).getY());
                }

                for (int k = shadowDots1.size() - 1; k >= 0; k--) {
                    path.lineTo(shadowDots1.get(k).getX(), shadowDots1.get(k).getY());
                }

                for (int k = 0; k < shadowDots3.size(); k++) {
                    path.lineTo(shadowDots3.get(k).getX(), shadowDots3.get(k).getY());
                }

                for (int k = shadowDots2.size() - 1; k >= 0; k--) {
                    path.lineTo(shadowDots2.get(k).getX(), shadowDots2.get(k).getY());
                }
            }

            // Mirrors the left side: the right border is reached through lists 2, 3, 1, 4.
            if (sunDecline() < 0) {
                if (shadowDots2.size() > 0) {
                    path.lineTo(canvasW, shadowDots2.get(shadowDots2.size() - 1).getY());
                } else if (shadowDots3.size() > 0) {
                    path.lineTo(canvasW, shadowDots3.get(0).getY());
                } else if (shadowDots1.size() > 0) {
                    path.lineTo(canvasW, shadowDots1.get(shadowDots1.size() - 1).getY());
                } else if (shadowDots4.size() > 0) {
                    path.lineTo(canvasW, shadowDots4.get(0).getY());
                }
            } else {
                if (shadowDots2.size() > 0) {
                    path.lineTo(canvasW, shadowDots2.get(0).getY());
                } else if (shadowDots3.size() > 0) {
                    path.lineTo(canvasW, shadowDots3.get(shadowDots3.size() - 1).getY());
                } else if (shadowDots1.size() > 0) {
                    path.lineTo(canvasW, shadowDots1.get(0).getY());
                } else if (shadowDots4.size() > 0) {
                    path.lineTo(canvasW, shadowDots4.get(shadowDots4.size() - 1).getY());
                }
            }

            // Closing through the dark-side right corner and back to the start encloses the pole
            // side of the night edge.
            if (sunDecline() < 0) {
                path.lineTo(canvasW, 0);
            } else {
                path.lineTo(canvasW, canvasH);
            }
            path.close();

            shadow.setStrokeWidth(5);
            shadow.setAntiAlias(true);
            canvas.drawPath(path, shadow);
        }
    }

    /**
     * Renders a drawable at its intrinsic size into a new ARGB_8888 bitmap; below API 21 the
     * drawable is wrapped for compatibility and mutated so the shared instance is not changed.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);

        if (Build.VERSION.SDK_INT < 21) {
            drawable = DrawableCompat.wrap(drawable).mutate();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Screen point of the night edge; as an inner class each instance also holds a reference to
     * its TimeShadow.
     */
    class ShadowDots {
        private float x = 0;
        private float y = 0;
        public ShadowDots(float x, float y) {
            this.x = x;
            this.y = y;
        }
        public float getX() { return this.x; }
        public float getY() { return this.y; }
    }
}
