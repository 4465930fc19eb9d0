/*
 * Lets a ClickableSpan in an editable text view respond to touch, while all other touches keep the
 * arrow-key caret behaviour. A press on a span selects the span's whole range, a release on it
 * fires onClick, and anything else falls through to the superclass.
 */
package com.midavel.android.posting_form.richedit;

import android.support.annotation.NonNull;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

class MovementMethodForClickableSpans extends ArrowKeyMovementMethod {
  private static MovementMethodForClickableSpans sInstance;

  /**
   * Creates the shared instance on the first call and returns that same instance on every later
   * call.
   */
  public static MovementMethod getInstance() {
    if (sInstance == null) {
      sInstance = new MovementMethodForClickableSpans();
    }
    return sInstance;
  }

  @Override
  public boolean onTouchEvent(@NonNull TextView widget, @NonNull Spannable buffer, @NonNull MotionEvent event) {
    int action = event.getAction();

    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
      int x = (int) event.getX();
      int y = (int) event.getY();

      // Converts view coordinates to layout coordinates by subtracting padding and then adding
      // scroll, so a tap on scrolled text maps to the right character offset.
      x -= widget.getTotalPaddingLeft();
      y -= widget.getTotalPaddingTop();

      x += widget.getScrollX();
      y += widget.getScrollY();

      Layout layout = widget.getLayout();
      int line = layout.getLineForVertical(y);
      int off = layout.getOffsetForHorizontal(line, x);

      ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

      if (link.length != 0) {
        if (action == MotionEvent.ACTION_UP) {
          link[0].onClick(widget);
        } else if (action == MotionEvent.ACTION_DOWN) {
          Selection.setSelection(buffer,
              buffer.getSpanStart(link[0]),
              buffer.getSpanEnd(link[0]));
        }
        return true;
      }
    }

    return super.onTouchEvent(widget, buffer, event);
  }
}
