package com.midavel.android.posting_form.spannable_searchbar;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Text field holding objects as tokens: each object is one separator character of the text drawn
 * as the view getViewForObject gives for it. Deleting that character removes the object, so the
 * objects are always the tokens left in the text, in text order.
 */
public abstract class TokenCompleteTextView<T> extends MultiAutoCompleteTextView {
  private static final char SEPARATOR = ',';

  public TokenCompleteTextView(Context context) {
    super(context);
    init();
  }

  public TokenCompleteTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public TokenCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    setTokenizer(new CharacterTokenizer(SEPARATOR));
  }

  protected abstract View getViewForObject(T object);

  /**
   * Adds the object's token at the end of the tokens, before any text being typed.
   */
  public void addObject(T object) {
    // A single separator character carries the object, so deleting that one character removes the
    // whole token.
    SpannableString token = new SpannableString(String.valueOf(SEPARATOR));
    token.setSpan(new TokenSpan(getViewForObject(object), object, tokenMaxWidth()), 0, 1,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    Editable text = getText();
    List<TokenSpan> spans = spans();
    // The token goes after the last token, or at 0 when there is none, so text being typed stays
    // after the tokens.
    int position = spans.isEmpty() ? 0 : text.getSpanEnd(spans.get(spans.size() - 1));
    text.insert(position, token);
  }

  public void removeObject(T object) {
    Editable text = getText();
    for (TokenSpan span : spans()) {
      // Every token equal to the object is removed; span positions are read one at a time, after
      // any earlier deletions.
      if (span.token.equals(object)) {
        text.delete(text.getSpanStart(span), text.getSpanEnd(span));
      }
    }
  }

  public List<T> getObjects() {
    List<T> objects = new ArrayList<>();
    for (TokenSpan span : spans()) {
      objects.add(span.token);
    }
    return objects;
  }

  public void clear() {
    // This removes all tokens and any typed text.
    getText().clear();
  }

  @SuppressWarnings("unchecked")
  private List<TokenSpan> spans() {
    Editable text = getText();
    TokenSpan[] spans = text.getSpans(0, text.length(), TokenSpan.class);
    // Sorting by start puts the tokens in text order, not in the order getSpans returns them.
    Arrays.sort(spans, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
    return Arrays.asList(spans);
  }

  private int tokenMaxWidth() {
    int width = getWidth() - getPaddingLeft() - getPaddingRight();
    // Before layout the width is 0, so the screen width is used as the limit.
    return width > 0 ? width : getResources().getDisplayMetrics().widthPixels;
  }

  private class TokenSpan extends ViewSpan {
    final T token;

    TokenSpan(View view, T token, int maxWidth) {
      super(view, maxWidth);
      this.token = token;
    }
  }
}
