package com.midavel.android.lists;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.classes.ImageUpdater;
import com.googlecode.totallylazy.Option;

/**
 * Row of the native list (layout list_item): section letter, mark box, icon, title and a right
 * button that shows the follow-link arrow.
 */
public class ListItemView extends LinearLayout {
  public enum AllowDownloadIcon {
    /** The icon may be downloaded. */
    YES,
    /** Only a cached icon is shown, e.g. while the list scrolls. */
    NO
  }

  /**
   * Reached only for taps that the settings' listener leaves unhandled.
   */
  public interface OnItemClickListener {
    void onItemClick(ListItem item);
  }

  /**
   * One updater for the rows of the current activity; ImageUpdater fades icons in on its context,
   * which must be an activity.
   */
  private static ImageUpdater imageUpdater;
  /**
   * Compared by identity. A row in a different activity replaces the shared updater for all rows
   * from then on.
   */
  private static Context imageUpdaterContext;

  private TextView sectionView;
  private CheckBox checkBox;
  private ImageView iconView;
  private TextView titleView;
  private View rightButton;
  private ImageView rightButtonImage;
  private ListItem item;
  /**
   * Default settings until setListSettings: no check box, and every tap goes on to the item click
   * listener.
   */
  private ListSettings listSettings = new ListSettings();
  private Option<OnItemClickListener> itemClickListener = Option.none();

  public ListItemView(Context context) {
    super(context);
  }

  public ListItemView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    sectionView = (TextView) findViewById(R.id.section);
    checkBox = (CheckBox) findViewById(R.id.check_box);
    iconView = (ImageView) findViewById(R.id.icon);
    titleView = (TextView) findViewById(R.id.title);
    rightButton = findViewById(R.id.right_button);
    rightButtonImage = (ImageView) findViewById(R.id.right_button_image);
    // The whole row is the tap target.
    setOnClickListener(v -> onClick());
  }

  /**
   * The settings' listener is asked first; only a tap it leaves unhandled reaches the item click
   * listener.
   */
  private void onClick() {
    if (item == null) return;
    boolean handled;
    try {
      // A null answer counts as unhandled. Callable1.call may throw a checked exception, hence the
      // wrapping.
      handled = Boolean.TRUE.equals(listSettings.onItemClickListener.call(item));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    if (!handled) {
      // Runs at most once, for the listener if one was set.
      for (OnItemClickListener listener : itemClickListener) listener.onItemClick(item);
    }
  }

  public ListItem getItem() {
    return item;
  }

  public void setItem(ListItem item) {
    this.item = item;
  }

  public void setListSettings(ListSettings listSettings) {
    this.listSettings = listSettings;
  }

  public void setItemClickListener(OnItemClickListener listener) {
    this.itemClickListener = Option.some(listener);
  }

  public View getRightButton() {
    return rightButton;
  }

  public ImageView getRightButtonImage() {
    return rightButtonImage;
  }

  /**
   * Shows the item; the section title is shown with the given visibility, so rows inside a section
   * keep its column free (INVISIBLE) and lists without sections drop it (GONE).
   */
  public void update(AllowDownloadIcon allowDownloadIcon, int sectionVisibility) {
    sectionView.setVisibility(sectionVisibility);
    // Set even when hidden, so a reused row does not keep the previous item's section title.
    sectionView.setText(item.section().map(ListSection::title).getOrElse(""));
    titleView.setText(item.title());
    checkBox.setVisibility(listSettings.markMode ? VISIBLE : GONE);
    // Set on every update, since rows are reused for other items.
    checkBox.setChecked(item.isSelected());
    rightButtonImage.setImageResource(R.drawable.list_arrow);
    rightButton.setVisibility(item.showFollowLinkIcon() ? VISIBLE : GONE);
    updateIcon(allowDownloadIcon);
  }

  /**
   * Without an icon URL the default icon of the settings is shown, or no icon at all.
   */
  public void updateIcon(AllowDownloadIcon allowDownloadIcon) {
    if (item == null) return;
    final Option<String> url = item.iconUri().map(Object::toString);
    // The row's current URL, or an empty string without one. It is set before loading starts, and
    // tag checking is asked for below.
    iconView.setTag(R.id.imageUpdaterUrlTag, url.getOrElse(""));
    // The default icon (or none) goes in first, so a reused row does not show the previous item's
    // icon while the new one loads.
    if (listSettings.defaultItemIconResourceId.isDefined()) {
      iconView.setImageResource(listSettings.defaultItemIconResourceId.get());
    } else {
      iconView.setImageDrawable(null);
    }
    iconView.setVisibility(url.isDefined() || listSettings.defaultItemIconResourceId.isDefined() ? VISIBLE : GONE);
    // Loads only when the item has an icon URL.
    for (String iconUrl : url) {
      if (allowDownloadIcon == AllowDownloadIcon.YES) {
        imageUpdater().updateSilently(iconUrl, iconView, ImageUpdater.TagChecking.ENABLE);
      } else {
        imageUpdater().updateFromCacheSilently(iconUrl, iconView);
      }
    }
  }

  private ImageUpdater imageUpdater() {
    // A new updater is made on first use or when this row's context is not the one the updater was
    // made with.
    if (imageUpdater == null || imageUpdaterContext != getContext()) {
      imageUpdaterContext = getContext();
      imageUpdater = new ImageUpdater(getContext());
    }
    return imageUpdater;
  }
}
