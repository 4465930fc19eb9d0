/*
 * Bubble view that shows a name and an optional avatar, with separate background and text colors
 * for the default and selected states. The colors start from fixed values, can be replaced through
 * the setters, and are applied whenever setSelected runs.
 */
package com.midavel.android.posting_form.spannable_searchbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midavel.android.R;

public class TokenView extends LinearLayout {
  private TextView name;
  private ImageView avatar;

  private int defaultBackgroundColor;
  private int defaultTextColor;
  private int selectedBackgroundColor;
  private int selectedTextColor;

  public TokenView(Context context) {
    super(context);
    initialize();
  }

  public TokenView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize();
  }

  /**
   * Starting colors used when no override is set: blue background with white text by default, and
   * a fixed opaque blue shade with white text when selected.
   */
  private void initialize() {
    defaultBackgroundColor = Color.BLUE;
    defaultTextColor = Color.WHITE;
    selectedBackgroundColor = Color.argb(0xFF, 50, 100, 175);
    selectedTextColor = Color.WHITE;
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    // The child views exist only after inflation, so name and avatar stay null before this point.
    name = (TextView) findViewById(R.id.tokenName);
    avatar = (ImageView) findViewById(R.id.tokenAvatar);
  }

  @Override
  public void setSelected(boolean selected) {
    super.setSelected(selected);

    // A new rounded drawable is built on each call, so that selection swaps the background and the
    // text color together.
    GradientDrawable background = new GradientDrawable();
    background.setCornerRadius(90);

    if(selected) {
      background.setColor(selectedBackgroundColor);
      name.setTextColor(selectedTextColor);
    } else {
      background.setColor(defaultBackgroundColor);
      name.setTextColor(defaultTextColor);
    }

    setBackground(background);
  }

  public TextView getName() { return name; }

  public ImageView getAvatar() { return avatar; }

  public int getDefaultBackgroundColor() { return defaultBackgroundColor; }

  public int getDefaultTextColor() { return defaultTextColor; }

  public int getSelectedBackgroundColor() { return selectedBackgroundColor; }

  public int getSelectedTextColor() { return selectedTextColor; }

  public void setName(String name, int color) {
    // A null name keeps the existing text but still applies the color.
    if (name != null) {
      this.name.setText(name);
    }
    this.name.setTextColor(color);
  }

  /**
   * A null bitmap falls back to the bundled default avatar; in both cases the avatar is made
   * visible, and only a real bitmap gets the gray backdrop.
   */
  public void setAvatar(Bitmap avatar) {
    if (avatar != null) {
      this.avatar.setImageBitmap(avatar);
      this.avatar.setBackgroundColor(Color.GRAY);
    }
    else {
      this.avatar.setImageBitmap(BitmapFactory.decodeResource(getResources(),
              R.drawable.default_avatar));
    }
    this.avatar.setVisibility(VISIBLE);
  }

  /**
   * These setters only store values; the stored values take effect at the next setSelected call or
   * when a caller reads them back.
   */
  public void setDefaultBackgroundColor(int defaultBackgroundColor) {
    this.defaultBackgroundColor = defaultBackgroundColor;
  }

  public void setDefaultTextColor(int defaultTextColor) { this.defaultTextColor = defaultTextColor; }

  public void setSelectedBackgroundColor(int selectedBackgroundColor) {
    this.selectedBackgroundColor = selectedBackgroundColor;
  }

  public void setSelectedTextColor(int selectedTextColor) { this.selectedTextColor = selectedTextColor; }
}
