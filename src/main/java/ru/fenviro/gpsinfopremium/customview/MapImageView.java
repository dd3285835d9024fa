/*
 * Image view that always measures to a 2:1 shape: it measures with the width spec on both axes,
 * then forces the height to half the measured width, so 600 px wide gives 300 px high.
 */
package ru.fenviro.gpsinfopremium.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class MapImageView extends AppCompatImageView {
  public MapImageView(Context context) {
    super(context);
  }

  public MapImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MapImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, widthMeasureSpec);

    int measuredWidth = getMeasuredWidth();
    setMeasuredDimension(measuredWidth, measuredWidth / 2);

  }
}
