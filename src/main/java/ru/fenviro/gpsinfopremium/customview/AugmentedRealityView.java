/*
 * Draws each satellite as an icon, a name label and a signal-coloured dot, placed on screen from
 * its azimuth and elevation measured against OFFSET and YOFFSET. Callers push data in through
 * setSatellites, setOffset, setYOffset and setViewAngle. onDraw reads those fields on every frame
 * and reschedules itself, so new values show on the next redraw without an explicit invalidate.
 * Drawing waits until onSizeChanged has stored a non-zero width and height, because the projection
 * scales degrees by the view size.
 */
package ru.fenviro.gpsinfopremium.customview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import ru.fenviro.gpsinfopremium.R;
import ru.fenviro.gpsinfopremium.model.SatelliteData;
import ru.fenviro.gpsinfopremium.utils.Converter;
import ru.fenviro.gpsinfopremium.utils.satellites.SatelliteInfo;

public class AugmentedRealityView extends View {


  /**
   * View size in pixels, set by onSizeChanged; both stay 0 until layout, and drawing is skipped
   * while either is 0.
   */
  private int layerWidth = 0;
  private int layerHeight = 0;
  private Paint infoTextPaint = new Paint();
  private Paint radarPoint = new Paint();
  private Paint satelliteStatus = new Paint();
  Paint satelliteText = new Paint();
  private int infoTextSize = dpToPx(14);
  private Context context;
  /**
   * Degrees subtracted from each satellite azimuth, so a satellite whose azimuth equals OFFSET
   * lands on the horizontal centre.
   */
  private Float OFFSET = 0f;
  private Float ZOFFSET = 0f;
  /**
   * Degrees from which each satellite elevation is subtracted; a satellite at exactly this
   * elevation is drawn on the vertical centre line.
   */
  private Float YOFFSET = 0f;
  /**
   * Degrees of azimuth and elevation spanned by the full view width and height; 45 each until
   * setViewAngle changes them.
   */
  private Float hViewAngle = 45f;
  private Float vViewAngle = 45f;


  private ArrayList<SatelliteData.SatelliteInfo> satellites = new ArrayList<>();

  ArrayList<Bitmap> bitmapsList = new ArrayList<Bitmap>();


  /**
   * Delay between redraws in milliseconds: 33 ms gives about 30 redraws per second.
   */
  private static final long frameDelay = 33;

  public AugmentedRealityView(Context context) {

    super(context);
    this.context = context;
    init();
  }

  public AugmentedRealityView(Context context, AttributeSet attrs) {

    super(context, attrs);
    this.context = context;
    init();
  }

  public AugmentedRealityView(Context context, AttributeSet attrs, int defStyle) {

    super(context, attrs, defStyle);
    this.context = context;
    init();
  }

  /**
   * Keeps a shallow copy, so later adds or removes on the caller's list don't change what is
   * drawn, though the SatelliteInfo objects stay shared; a null list throws.
   */
  public void setSatellites(ArrayList<SatelliteData.SatelliteInfo> satellites) {
    this.satellites = (ArrayList<SatelliteData.SatelliteInfo>) satellites.clone();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    layerWidth = w;
    layerHeight = h;

  }

  public void setZOffset(float zoffset) {
    ZOFFSET = zoffset;
  }

  public void setYOffset(float yoffset) {
    YOFFSET = yoffset;
  }

  public void setOffset(float offset) {
    OFFSET = offset;
  }

  private void init() {
    infoTextPaint.setColor(Color.WHITE);
    infoTextPaint.setAntiAlias(true);
    infoTextPaint.setTextSize(infoTextSize);
    radarPoint.setColor(Color.parseColor("#ff0000"));
    radarPoint.setAntiAlias(true);
    // There are eight entries, indexed by satellite type, so getSatelliteType must return 0 to 7
    // (the GnssStatus constellation codes up to IRNSS) or the lookup throws.
    bitmapsList.add(BitmapFactory.decodeResource(getResources(), R.drawable.ic_tempsatellite));
    bitmapsList.add(BitmapFactory.decodeResource(getResources(), R.drawable.ic_tempsatellite));
    bitmapsList.add(BitmapFactory.decodeResource(getResources(), R.drawable.ic_tempsatellite));
    bitmapsList.add(BitmapFactory.decodeResource(getResources(), R.drawable.ic_tempsatellite));
    bitmapsList.add(BitmapFactory.decodeResource(getResources(), R.drawable.ic_tempsatellite));
    bitmapsList.add(BitmapFactory.decodeResource(getResources(), R.drawable.ic_tempsatellite));
    bitmapsList.add(BitmapFactory.decodeResource(getResources(), R.drawable.ic_tempsatellite));
    bitmapsList.add(BitmapFactory.decodeResource(getResources(), R.drawable.ic_tempsatellite));
    satelliteStatus.setAntiAlias(true);
    satelliteText.setTextSize(dpToPx(10));
    satelliteText.setColor(getResources().getColor(R.color.satellitesText));


  }

  public void setViewAngle(float hViewAngle, float vViewAngle) {
    this.hViewAngle = hViewAngle;
    this.vViewAngle = vViewAngle;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Scheduling the next frame before the size check keeps the redraw loop alive while the view
    // has no size yet, so drawing starts by itself after layout.
    this.postInvalidateDelayed(frameDelay);
    if (layerWidth != 0 && layerHeight != 0) {


      drawSatellites(canvas);

    }

  }

  private void drawSatellites(Canvas canvas) {

    for (int i = 0; i < satellites.size(); i++) {

      float tmpAzimuth = (satellites.get(i).getAzimuthDegrees() - OFFSET);
      double tmpElevation = YOFFSET - satellites.get(i).getElevationDegrees();

      // Brings the difference into -180..180, e.g. azimuth 10 with offset 300 gives -290, which
      // becomes 70, and azimuth 350 with offset 10 gives 340, which becomes -20.
      if (tmpAzimuth < -180) tmpAzimuth += 360;
      if (tmpAzimuth > 180) tmpAzimuth -= 360;

      // scale the full 360 degrees to the view size according to the view angles
      float k = (hViewAngle * 100) / 360;
      // These reduce to layerWidth / hViewAngle pixels per degree: width 1080 and 45 degrees give
      // k 12.5 and kk 8640, so an azimuth difference of 10 maps to 240 px and x = 240 + 540 = 780.
      float kk = (layerWidth * 100) / k;

      float kv = (vViewAngle * 100) / 360;
      float kkv = (layerHeight * 100) / kv;

      float x = tmpAzimuth * 100 / 360;
      x = (x * kk) / 100;
      x += layerWidth / 2;

      // Same scaling vertically at layerHeight / vViewAngle pixels per degree, with higher
      // elevation moving up: height 1920, 45 degrees, YOFFSET 30 and elevation 40 give
      // tmpElevation -10, about -426.7 px, so y is about 533.3.
      float y = layerHeight / 2 + (float) ((tmpElevation * 100) / 360 * kkv / 100);

      SatelliteInfo satellite = Converter.getSatelliteInfoByType(satellites.get(i).getType());
      canvas.drawBitmap(bitmapsList.get(satellite.getSatelliteType()), x - bitmapsList.get(satellite.getSatelliteType()).getWidth() / 2f, y - bitmapsList.get(satellite.getSatelliteType()).getHeight() / 2f, null);
      Rect rect = new Rect();
      satelliteText.getTextBounds(context.getString(satellite.getSatelliteNameId()), 0, context.getString(satellite.getSatelliteNameId()).length(), rect);
      // The name is centred horizontally under the icon, with its baseline one text height below
      // the icon's bottom edge.
      canvas.drawText(context.getString(satellite.getSatelliteNameId()), x - rect.width() / 2, y + bitmapsList.get(satellite.getSatelliteType()).getHeight() / 2 + rect.height(), satelliteText);
      // Colour steps by signal strength: each threshold is strict and later checks override
      // earlier ones, so 35 ends at signal4, exactly 10 stays signal1 and anything above 90 gets
      // signal10.
      satelliteStatus.setColor(getResources().getColor(R.color.signal1));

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
      // The 4 dp status dot sits on the icon's top-left corner rather than on its centre.
      canvas.drawCircle(x - bitmapsList.get(satellite.getSatelliteType()).getWidth() / 2f, y - bitmapsList.get(satellite.getSatelliteType()).getHeight() / 2f, dpToPx(4), satelliteStatus);

    }


  }

  /**
   * Converts with the system display density and truncates, so at density 2.75, 14 dp gives 38.5,
   * stored as 38; being static, it serves field initializers too.
   */
  public static int dpToPx(int dp) {
    return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
  }


}
