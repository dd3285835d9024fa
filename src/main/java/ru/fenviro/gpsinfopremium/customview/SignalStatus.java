/*
 * Draws a horizontal bar whose width is signalLevel percent of the view and whose colour steps up
 * every 10 units. setSignalLevel only stores the value, while onDraw reschedules itself about
 * every 33 ms once sized, so a new level shows on the next frame.
 */
package ru.fenviro.gpsinfopremium.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ru.fenviro.gpsinfopremium.R;

public class SignalStatus extends View {

  private int canvasW = 0;
  private int canvasH = 0;
  private int signalLevel = 0;
  private Paint paint = new Paint();
  private Context context;
  public SignalStatus(Context context) {
    super(context);
    this.context = context;
    init();
  }

  public SignalStatus(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    init();
  }

  public SignalStatus(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
    init();
  }

  private void init() {

  }

  public void setSignalLevel(int signalLevel){
     this.signalLevel = signalLevel;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    canvasW = w;
    canvasH = h;
    super.onSizeChanged(w, h, oldw, oldh);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if(canvasW != 0 && canvasH != 0){
      this.postInvalidateDelayed(33);

      // Levels below 10 are raised to 5 in the field itself, so a weak or zero signal still shows
      // a short bar until setSignalLevel is called again; exactly 10 is kept.
      if(signalLevel < 10) signalLevel = 5;
      // Later strict thresholds override earlier ones, so for example 45 ends at signal5.
      paint.setColor(getResources().getColor(R.color.signal1));
      if(signalLevel > 10) {
        paint.setColor(getResources().getColor(R.color.signal2));
      }

      if(signalLevel > 20) {
        paint.setColor(getResources().getColor(R.color.signal3));
      }

      if(signalLevel > 30) {
        paint.setColor(getResources().getColor(R.color.signal4));
      }


      if(signalLevel > 40) {
        paint.setColor(getResources().getColor(R.color.signal5));
      }

      if(signalLevel > 50) {
        paint.setColor(getResources().getColor(R.color.signal6));
      }

      if(signalLevel > 60) {
        paint.setColor(getResources().getColor(R.color.signal7));
      }

      if(signalLevel > 70) {
        paint.setColor(getResources().getColor(R.color.signal8));
      }

      if(signalLevel > 80) {
        paint.setColor(getResources().getColor(R.color.signal9));
      }

      if(signalLevel > 90) {
        paint.setColor(getResources().getColor(R.color.signal10));
      }
      // Width is signalLevel percent of canvasW with integer division: level 45 on a 300 px view
      // gives 135, and levels over 100 give a bar wider than the view.
      canvas.drawRect(0,0,(signalLevel * canvasW)/100,canvasH, paint);
    }

  }


}
