/*
 * Pairs a span object with the start and end offsets it covers; fromSpan returns a mapper that
 * reads those offsets from a given Spanned.
 */
package com.midavel.android.posting_form.richedit;

import android.text.Spanned;

import com.midavel.android.text.TextRange;
import com.googlecode.totallylazy.Callable1;

class SpanRange extends TextRange {
  public final Object span;

  public static Callable1<Object,SpanRange> fromSpan(Spanned spanned) {
    return span -> new SpanRange(spanned.getSpanStart(span), spanned.getSpanEnd(span), span);
  }

  public SpanRange(int start, int end, Object span) {
    super(start, end);
    this.span = span;
  }
}
