/*
 * Draws an arbitrary view inline in place of the spanned characters. The view is measured to at
 * most maxWidth wide, and the line grows tall enough to hold it.
 */
package com.midavel.android.posting_form.spannable_searchbar;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.text.style.ReplacementSpan;
import android.view.View;
import android.view.ViewGroup;

class ViewSpan extends ReplacementSpan {
  protected View view;
  private int maxWidth;

  ViewSpan(View view, int maxWidth) {
    this.maxWidth = maxWidth;

    this.view = view;
    this.view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  /**
   * Measures the view and lays it out at the origin, so getRight and getBottom equal its measured
   * width and height.
   */
  private void prepView() {
    int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
    int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

    view.measure(widthMeasureSpec, heightMeasureSpec);

    view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
  }

  @Override
  public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                   int bottom, @NonNull Paint paint) {
    prepView();
    canvas.save();

    // The vertical offset works out to top: with top 10, bottom 60 and a 40-pixel-tall view, diff
    // is 10 and the offset is 60 minus 40 minus 10, so the view sits at the top of the line.
    int diff = bottom - top - view.getBottom();
    canvas.translate(x, bottom - view.getBottom() - diff);
    view.draw(canvas);
    canvas.restore();
  }

  @Override
  public int getSize(@NonNull Paint paint, CharSequence text, int start, int end,
                     Paint.FontMetricsInt fm) {
    prepView();
    if (fm != null) {
      int wantedHeight = view.getMeasuredHeight();
      int fontHeight = fm.descent - fm.ascent;

      // grow the line metrics so the view fits, splitting the extra height above and below
      int hDiff = wantedHeight - fontHeight;
      if (hDiff > 0) {
        int half = hDiff / 2;
        fm.descent += hDiff - half;
        fm.ascent -= half;
        fm.bottom += hDiff - half;
        fm.top -= half;
      }
    }
    // Reports the measured width, since the layout put the view's left edge at zero.
    return view.getRight();
  }
}
