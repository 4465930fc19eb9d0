/*
 * Blue foreground span that carries a link target string; cloneStyle copies the url, and equality
 * is based on it.
 */
package com.midavel.android.posting_form.richedit.styles;

import android.graphics.Color;
import android.text.style.ForegroundColorSpan;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class UrlStyle extends ForegroundColorSpan implements CloneableStyle {
  public final String url;

  public UrlStyle(String url) {
    super(Color.BLUE);
    this.url = url;
  }

  @Override
  public UrlStyle cloneStyle() {
    return new UrlStyle(url);
  }

  @Override
  public boolean equals(Object that) {
    // Two UrlStyles are equal when their url strings match; color plays no part, and hashCode
    // mixes the class hash with the url to stay consistent with equals.
    return this.getClass().isInstance(that) && this.url.equals(((UrlStyle) that).url);
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder()
        .appendSuper(this.getClass().hashCode())
        .append(url)
        .toHashCode();
  }
}
