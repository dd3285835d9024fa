/*
 * Draws a round sky plot: a gradient disc with two dashed range rings, twelve dashed spokes,
 * compass labels and a north marker, all turned by axisX, then one icon per satellite placed by
 * azimuth and elevation. Callers push state through setAxisX and setSatellites, which only store
 * values. onMeasure makes the view square, and onSizeChanged stores the side and calls init, which
 * builds the paints and shrinks the drawing size by a margin. onDraw reads those fields and
 * schedules its own next frame, so the setters need no invalidate. Satellites not used in the fix
 * are drawn faded.
 */
package ru.fenviro.gpsinfopremium.customview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import ru.fenviro.gpsinfopremium.R;
import ru.fenviro.gpsinfopremium.model.SatelliteData;
import ru.fenviro.gpsinfopremium.utils.Converter;
import ru.fenviro.gpsinfopremium.utils.satellites.SatelliteInfo;

public class SkySatellites extends View {
    /**
     * After onSizeChanged these three all hold the shorter side minus paddingOut; zero means no
     * size has arrived yet, and init and onDraw both stop on it.
     */
    private int canvasW = 0;
    private int canvasH = 0;
    private int canvasMin = 0;
    /**
     * Margin subtracted from the disc size; half of it is added to every coordinate so the smaller
     * disc stays centred, and the north marker reaches paddingOut * 0.5 past the rim into this
     * margin.
     */
    private int paddingOut = 0;
    Bitmap bitmapSatellite = null;

    Paint satelliteText = new Paint();
    Paint satelliteStatus = new Paint();
    /**
     * Alpha 40 paint used for satellite icons that are not in the fix; icons in the fix are drawn
     * with a null paint at full opacity.
     */
    Paint satelliteBitmapAlpha = new Paint();
    Paint graduses = new Paint();
    Paint backGr = new Paint();
    Paint backCircle = new Paint();
    Paint centrCircle = new Paint();
    Paint secCircle = new Paint();
    Paint thrdCircle = new Paint();
    Paint linesCrd = new Paint();
    Paint nortPaint = new Paint();
    private Context context;
    /**
     * Rotation in degrees applied to spokes, labels and satellites alike through angAxisX in
     * onDraw.
     */
    private float axisX = 0.0F;

    private ArrayList<SatelliteData.SatelliteInfo> satellites = new ArrayList<>();

    /**
     * Each constructor's init call returns at once because the size fields are still zero; the
     * real setup happens in onSizeChanged.
     */
    public SkySatellites(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public SkySatellites(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public SkySatellites(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    public void setAxisX(float axisX) {
        this.axisX = axisX;
    }

    /**
     * Stores a shallow clone, so later adds or removes on the caller's list do not change what
     * onDraw iterates, though the elements are shared. A null argument throws
     * NullPointerException.
     */
    public void setSatellites(ArrayList<SatelliteData.SatelliteInfo> satellites) {
        this.satellites = (ArrayList<SatelliteData.SatelliteInfo>) satellites.clone();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // canvasMin becomes the smaller side and then all three fields take it, e.g. w=1080,
        // h=1920 gives 1080 for each.
        this.canvasW = w;
        this.canvasH = h;
        this.canvasMin = w;
        if (h < w) {
            canvasMin = h;
        }
        canvasH = canvasW = canvasMin;
        // init must run after the fields are freshly assigned, because it subtracts paddingOut
        // from them; a second init without this reset would shrink the disc again.
        init();

        // Passes the square side rather than the real w and h to the superclass.
        super.onSizeChanged(canvasMin, canvasMin, oldw, oldh);
    }

    /**
     * Builds paints and sizes only once a size is known. With density 3, paddingOut is 72 px, so a
     * 1080 px side becomes 1008, and the centre 504 + 36 = 540 is the middle of the view.
     */
    private void init() {
        if (canvasW == 0 || canvasH == 0) {
            return;
        }

        // Decodes the satellite icon again on every size change; onDraw stops drawing satellites
        // if it is null.
        bitmapSatellite = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tempsatellite);
        satelliteText.setTextSize(dpToPx(10));
        satelliteText.setColor(getResources().getColor(R.color.satellitesText));
        satelliteStatus.setAntiAlias(true);
        satelliteBitmapAlpha.setAlpha(40);

        paddingOut = dpToPx(24);
        canvasW-=paddingOut;
        canvasH-=paddingOut;
        canvasMin-=paddingOut;

        nortPaint.setAntiAlias(true);
        nortPaint.setColor(getResources().getColor(R.color.north));
        nortPaint.setStyle(Paint.Style.FILL);

        // Gradient centre and radius match the disc drawn in onDraw, so the colour runs from the
        // centre to the rim and is clamped beyond it.
        backGr.setShader(new RadialGradient((canvasW / 2) + paddingOut / 2, (canvasH / 2) + paddingOut / 2, canvasMin / 2, new int[]{Color.rgb(0, 12, 102), Color.rgb(0, 7, 59)}, new float[]{0, 1}, Shader.TileMode.CLAMP));
        backGr.setAntiAlias(true);

        backCircle.setStrokeWidth(1);
        backCircle.setARGB(100, 255, 255, 255);
        backCircle.setStyle(Paint.Style.STROKE);
        backCircle.setAntiAlias(true);

        centrCircle.setStrokeWidth(1);
        centrCircle.setARGB(100, 255, 255, 255);
        centrCircle.setAntiAlias(true);

        secCircle.setStrokeWidth(1);
        secCircle.setARGB(100, 255, 255, 255);
        secCircle.setStyle(Paint.Style.STROKE);
        // Dash pattern of 5 px drawn and 5 px skipped; the outer ring and the spokes use the same
        // pattern.
        secCircle.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
        secCircle.setAntiAlias(true);

        thrdCircle.setStrokeWidth(1);
        thrdCircle.setARGB(100, 255, 255, 255);
        thrdCircle.setStyle(Paint.Style.STROKE);
        thrdCircle.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
        thrdCircle.setAntiAlias(true);

        linesCrd.setStrokeWidth(1);
        linesCrd.setARGB(100, 255, 255, 255);
        linesCrd.setStyle(Paint.Style.STROKE);
        linesCrd.setAntiAlias(true);
        linesCrd.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // No size yet means no geometry, so nothing is drawn and no next frame is scheduled.
        if (canvasW == 0 || canvasH == 0) {
            return;
        }

        // Requests another draw in 33 ms, about 30 frames per second. It runs before any later
        // return, so the loop continues even when the satellite drawing stops early.
        postInvalidateDelayed(33);
        // The centre expression uses integer division throughout; every shape in this method
        // shares it.
        canvas.drawCircle((canvasW / 2) + paddingOut / 2, (canvasH / 2) + paddingOut / 2, canvasMin / 2, backGr);
        canvas.drawCircle((canvasW / 2) + paddingOut / 2, (canvasH / 2) + paddingOut / 2, canvasMin / 2, backCircle);
        canvas.drawCircle((canvasW / 2) + paddingOut / 2, (canvasH / 2) + paddingOut / 2, 5, centrCircle);
        // Rings at 2/3 and 1/3 of the radius; with the elevation mapping below they mark 30 and 60
        // degrees. For example, 1008/2/3*2 = 336 px.
        canvas.drawCircle((canvasW / 2) + paddingOut / 2, (canvasH / 2) + paddingOut / 2, (canvasMin / 2 / 3 * 2), secCircle);
        canvas.drawCircle((canvasW / 2) + paddingOut / 2, (canvasH / 2) + paddingOut / 2, (canvasMin / 2 / 3), thrdCircle);

        // Canvas angle 0 points right and grows clockwise because y points down. The extra -90
        // puts azimuth 0 at the top: axisX=0 gives -90, so cos=0 and sin=-1, which is up, and
        // azimuth 90 lands at 0, which is right. Adding 360 keeps the modulo operand positive for
        // axisX above -450. axisX=30 gives -120, turning north 30 degrees anticlockwise.
        double angAxisX = -((axisX + 360.0 + 90.0) % 360.0);

        // Twelve spokes 30 degrees apart; each starts with moveTo at the centre, so they are
        // separate segments drawn in one drawPath call.
        Path pathLines = new Path();
        pathLines.moveTo((canvasW / 2) + paddingOut / 2, (canvasH / 2) + paddingOut / 2);
        pathLines.lineTo((float) (canvasMin / 2 * Math.cos(Math.toRadians(angAxisX + 0))) + (canvasW / 2) + paddingOut / 2, (float) (canvasMin / 2 * Math.sin(Math.toRadians(angAxisX + 0))) + (canvasH / 2) + paddingOut / 2);
        pathLines.moveTo((canvasW / 2) + paddingOut / 2, (canvasH / 2) + paddingOut / 2);
        pathLines.lineTo((float) (canvasMin / 2 * Math.cos(Math.toRadians(angAxisX + 30))) + (canvasW / 2) + paddingOut / 2, (float) (canvasMin / 2 * Math.sin(Math.toRadians(angAxisX + 30))) + (canvasH / 2) + paddingOut / 2);
        pathLines.moveTo((canvasW / 2) + paddingOut / 2, (canvasH / 2) + paddingOut / 2);
        pathLines.lineTo((float) (canvasMin / 2 * Math.cos(Math.toRadians(angAxisX + 60))) + (canvasW / 2) + paddingOut / 2, (float) (canvasMin / 2 * Math.sin(Math.toRadians(angAxisX + 60))) + (canvasH / 2) + paddingOut / 2);
        pathLines.moveTo((canvasW / 2) + paddingOut / 2, (canvasH / 2) + paddingOut / 2);
        pathLines.lineTo((float) (canvasMin / 2 * Math.cos(Math.toRadians(angAxisX + 90))) + (canvasW / 2) + paddingOut / 2, (float) (canvasMin / 2 * Math.sin(Math.toRadians(angAxisX + 90))) + (canvasH / 2) + paddingOut / 2);
        pathLines.moveTo((canvasW / 2) + paddingOut / 2, (canvasH / 2) + paddingOut / 2);
        pathLines.lineTo((float) (canvasMin / 2 * Math.cos(Math.toRadians(angAxisX + 120))) + (canvasW / 2) + paddingOut / 2, (float) (canvasMin / 2 * Math.sin(Math.toRadians(angAxisX + 120))) + (canvasH / 2) + paddingOut / 2);
        pathLines.moveTo((canvasW / 2) + paddingOut / 2, (canvasH / 2) + paddingOut / 2);
        pathLines.lineTo((float) (canvasMin / 2 * Math.cos(Math.toRadians(angAxisX + 150))) + (canvasW / 2) + paddingOut / 2, (float) (canvasMin / 2 * Math.sin(Math.toRadians(angAxisX + 150))) + (canvasH / 2) + paddingOut / 2);
        pathLines.moveTo((canvasW / 2) + paddingOut / 2, (canvasH / 2) + paddingOut / 2);
        pathLines.lineTo((float) (canvasMin / 2 * Math.cos(Math.toRadians(angAxisX + 180))) + (canvasW / 2) + paddingOut / 2, (float) (canvasMin / 2 * Math.sin(Math.toRadians(angAxisX + 180))) + (canvasH / 2) + paddingOut / 2);
        pathLines.moveTo((canvasW / 2) + paddingOut / 2, (canvasH / 2) + paddingOut / 2);
        pathLines.lineTo((float) (canvasMin / 2 * Math.cos(Math.toRadians(angAxisX + 210))) + (canvasW / 2) + paddingOut / 2, (float) (canvasMin / 2 * Math.sin(Math.toRadians(angAxisX + 210))) + (canvasH / 2) + paddingOut / 2);
        pathLines.moveTo((canvasW / 2) + paddingOut / 2, (canvasH / 2) + paddingOut / 2);
        pathLines.lineTo((float) (canvasMin / 2 * Math.cos(Math.toRadians(angAxisX + 240))) + (canvasW / 2) + paddingOut / 2, (float) (canvasMin / 2 * Math.sin(Math.toRadians(angAxisX + 240))) + (canvasH / 2) + paddingOut / 2);
        pathLines.moveTo((canvasW / 2) + paddingOut / 2, (canvasH / 2) + paddingOut / 2);
        pathLines.lineTo((float) (canvasMin / 2 * Math.cos(Math.toRadians(angAxisX + 270))) + (canvasW / 2) + paddingOut / 2, (float) (canvasMin / 2 * Math.sin(Math.toRadians(angAxisX + 270))) + (canvasH / 2) + paddingOut / 2);
        pathLines.moveTo((canvasW / 2) + paddingOut / 2, (canvasH / 2) + paddingOut / 2);
        pathLines.lineTo((float) (canvasMin / 2 * Math.cos(Math.toRadians(angAxisX + 300))) + (canvasW / 2) + paddingOut / 2, (float) (canvasMin / 2 * Math.sin(Math.toRadians(angAxisX + 300))) + (canvasH / 2) + paddingOut / 2);
        pathLines.moveTo((canvasW / 2) + paddingOut / 2, (canvasH / 2) + paddingOut / 2);
        pathLines.lineTo((float) (canvasMin / 2 * Math.cos(Math.toRadians(angAxisX + 330))) + (canvasW / 2) + paddingOut / 2, (float) (canvasMin / 2 * Math.sin(Math.toRadians(angAxisX + 330))) + (canvasH / 2) + paddingOut / 2);
        canvas.drawPath(pathLines, linesCrd);

        // These settings are overwritten inside the loop before any label is drawn.
        graduses.setAntiAlias(true);
        String txtCard = "";
        graduses.setColor(context.getResources().getColor(R.color.gradusesText));
        graduses.setTextSize(dpToPx(14));

        Rect bounds = new Rect();
        // One label per 30 degree step; the default branch cannot be reached with this step.
        for (int i = 0; i <= 330; i += 30) {
            switch (i) {
                case 0:
                    txtCard = "N";
                    break;
                case 30:
                    txtCard = "NNE";
                    break;
                case 60:
                    txtCard = "ENE";
                    break;
                case 90:
                    txtCard = "E";
                    break;
                case 120:
                    txtCard = "ESE";
                    break;
                case 150:
                    txtCard = "SSE";
                    break;
                case 180:
                    txtCard = "S";
                    break;
                case 210:
                    txtCard = "SSW";
                    break;
                case 240:
                    txtCard = "WSW";
                    break;
                case 270:
                    txtCard = "W";
                    break;
                case 300:
                    txtCard = "WNW";
                    break;
                case 330:
                    txtCard = "NNW";
                    break;
                default:
                    txtCard = "";
                    break;
            }

            // North gets a filled triangle: its base lies on the rim at plus and minus 8 degrees
            // and its tip sits paddingOut * 0.5 beyond the rim. Its label uses smaller white text.
            if (i == 0) {
                graduses.setTextSize(dpToPx(8));
                graduses.setColor(context.getResources().getColor(R.color.snow_white));
                Path pathNorth = new Path();
                pathNorth.moveTo((float) (canvasMin / 2 * Math.cos(Math.toRadians(i + angAxisX - 8))) + (canvasW / 2) + paddingOut / 2, (float) (canvasMin / 2 * Math.sin(Math.toRadians(i + angAxisX - 8))) + (canvasH / 2) + paddingOut / 2);
                pathNorth.lineTo((float) ((canvasMin / 2 + paddingOut * 0.5) * Math.cos(Math.toRadians(i + angAxisX))) + (canvasW / 2) + paddingOut / 2, (float) ((canvasMin / 2 + paddingOut * 0.5) * Math.sin(Math.toRadians(i + angAxisX))) + (canvasH / 2) + paddingOut / 2);
                pathNorth.lineTo((float) (canvasMin / 2 * Math.cos(Math.toRadians(i + angAxisX + 8))) + (canvasW / 2) + paddingOut / 2, (float) (canvasMin / 2 * Math.sin(Math.toRadians(i + angAxisX + 8))) + (canvasH / 2) + paddingOut / 2);
                pathNorth.close();
                canvas.drawPath(pathNorth, nortPaint);
            } else {
                graduses.setTextSize(dpToPx(10));
                graduses.setColor(context.getResources().getColor(R.color.gradusesText));
            }

            // Bounds are measured after this label's size is set, so centring uses the right width
            // and height.
            graduses.getTextBounds(txtCard, 0, txtCard.length(), bounds);
            // Anchor lies canvasMin/30 inside the rim, e.g. 504 - 33 = 471 px from the centre for
            // a 1008 side.
            float txtX = (float) ((canvasMin / 2 - (canvasMin / 30)) * Math.cos(Math.toRadians(i + angAxisX)) + (canvasW / 2)) + paddingOut / 2;
            float txtY = (float) ((canvasMin / 2 - (canvasMin / 30)) * Math.sin(Math.toRadians(i + angAxisX)) + (canvasH / 2)) + paddingOut / 2;

            // Rotating by the label's angle plus 90 turns the text's up direction outward, so the
            // text sits tangent to the rim and is lifted 1.5 text heights toward it; restore keeps
            // the rotation from reaching the next label.
            canvas.save();
            canvas.rotate((float) angAxisX + i + 90, txtX, txtY);
            canvas.drawText(txtCard, txtX - bounds.width() / 2, txtY - (bounds.height() * 1.5f), graduses);
            canvas.restore();
        }

        // Clips to the disc after the labels and north marker, which lie partly outside it, so
        // icons and names near the horizon stay inside. The clip holds for the rest of this
        // method.
        Path pathClip = new Path();
        pathClip.addCircle((canvasW / 2) + paddingOut / 2, (canvasH / 2) + paddingOut / 2, canvasMin / 2, Path.Direction.CW);
        canvas.clipPath(pathClip);

        for (int i = 0; i < satellites.size(); i++) {
            // Maps the satellite's type to an info object that supplies the name string id used
            // below.
            SatelliteInfo satellite = Converter.getSatelliteInfoByType(satellites.get(i).getType());
            // A missing bitmap ends the whole draw, not only this satellite.
            if (bitmapSatellite == null) {
                return;
            }

            // Distance from the centre: elevation 90 gives 0 and elevation 0 gives the full
            // radius, e.g. 45 degrees with radius 504 gives 252. Negative elevations fall outside
            // and are clipped.
            double pitch = (90 - satellites.get(i).getElevationDegrees()) * (canvasMin / 2f) / 90f;
            // Uses the same angle offset as the labels, so azimuth 0 lines up with N.
            float xS = (float) (pitch * Math.cos(Math.toRadians(satellites.get(i).getAzimuthDegrees() + angAxisX)));
            float yS = (float) (pitch * Math.sin(Math.toRadians(satellites.get(i).getAzimuthDegrees() + angAxisX)));

            if (satellites.get(i).getInFix()) {
                canvas.drawBitmap(bitmapSatellite, (xS + canvasW / 2f) - (bitmapSatellite.getWidth() / 2f) + paddingOut / 2f, (yS + canvasH / 2f) - (bitmapSatellite.getHeight() / 2f) + paddingOut / 2f, null);
            } else {
                canvas.drawBitmap(bitmapSatellite, (xS + canvasW / 2f) - (bitmapSatellite.getWidth() / 2f) + paddingOut / 2f, (yS + canvasH / 2f) - (bitmapSatellite.getHeight() / 2f) + paddingOut / 2f, satelliteBitmapAlpha);
            }

            Rect bounds2 = new Rect();
            // Measures the name so it can be centred under the icon.
            satelliteText.getTextBounds(context.getString(satellite.getSatelliteNameId()), 0, context.getString(satellite.getSatelliteNameId()).length(), bounds2);

            if (satellites.get(i).getInFix()) {
                satelliteText.setAlpha(255);
            } else {
                satelliteText.setAlpha(40);
            }
            // Name is centred horizontally on the icon, with its baseline one text height below
            // the icon's bottom edge.
            canvas.drawText(context.getString(satellite.getSatelliteNameId()), (xS + canvasW / 2 - bounds2.width() / 2)+paddingOut/2, yS + canvasH / 2 + bitmapSatellite.getHeight() / 2 + bounds2.height()+paddingOut/2, satelliteText);

            // Colour steps in tens of dB-Hz: each later check overwrites the previous one, so the
            // highest threshold passed wins. 10 or less gives signal1, 35 gives signal4, above 90
            // gives signal10.
            satelliteStatus.setColor(ContextCompat.getColor(context, R.color.signal1));
            if (satellites.get(i).getCn0DbHz() > 10) {
                satelliteStatus.setColor(getResources().getColor(R.color.signal2));
            }
            if (satellites.get(i).getCn0DbHz() > 20) {
                satelliteStatus.setColor(getResources().getColor(R.color.signal3));
            }
            if (satellites.get(i).getCn0DbHz() > 30) {
                satelliteStatus.setColor(getResources().getColor(R.color.signal4));
            }
            if (satellites.get(i).getCn0DbHz() > 40) {
                satelliteStatus.setColor(getResources().getColor(R.color.signal5));
            }
            if (satellites.get(i).getCn0DbHz() > 50) {
                satelliteStatus.setColor(getResources().getColor(R.color.signal6));
            }
            if (satellites.get(i).getCn0DbHz() > 60) {
                satelliteStatus.setColor(getResources().getColor(R.color.signal7));
            }
            if (satellites.get(i).getCn0DbHz() > 70) {
                satelliteStatus.setColor(getResources().getColor(R.color.signal8));
            }
            if (satellites.get(i).getCn0DbHz() > 80) {
                satelliteStatus.setColor(getResources().getColor(R.color.signal9));
            }
            if (satellites.get(i).getCn0DbHz() > 90) {
                satelliteStatus.setColor(getResources().getColor(R.color.signal10));
            }

            // Alpha is set after the colour because setColor also replaces the alpha with the
            // colour's own value.
            if (satellites.get(i).getInFix()) {
                satelliteStatus.setAlpha(255);
            } else {
                satelliteStatus.setAlpha(40);
            }

            // A 4 dp dot centred 4 dp in from the icon's top-left corner, so it sits in that
            // corner and shows signal strength.
            canvas.drawCircle((xS + canvasW / 2f) - (bitmapSatellite.getWidth() / 2f) + dpToPx(4) + paddingOut / 2f, (yS + canvasH / 2f) - (bitmapSatellite.getHeight() / 2f) + dpToPx(4) + paddingOut / 2f, dpToPx(4), satelliteStatus);
        }
    }

    /**
     * Uses the system display density and truncates, e.g. 10 dp at density 2.625 gives 26 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The width spec is passed for both dimensions, so the parent's height spec is ignored. Taking
     * the smaller measured side then keeps the view square for onSizeChanged.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        int size = this.getMeasuredWidth();
        if (this.getMeasuredHeight() < size) {
            size = this.getMeasuredHeight();
        }
        this.setMeasuredDimension(size, size);
    }
}
