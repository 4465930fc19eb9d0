/*
 * Autocomplete field whose chosen items appear as bubble token views built from each item's JSON.
 * getViewForObject inflates a TokenView and overrides its colors from optional JSON color keys. It
 * then adds a cached avatar when the item has an icon, paints a rounded background and sets the
 * display name.
 */
package com.midavel.android.posting_form.spannable_searchbar;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.classes.ImageUpdater;
import com.midavel.android.lists.JsonListItem;
import com.midavel.android.lists.ListItem;
import com.midavel.tools.functional.Fn;
import com.midavel.tools.json.JsonUtils;
import com.googlecode.totallylazy.Option;

import org.json.JSONObject;

public class ContactsCompletionView extends TokenCompleteTextView<ListItem> {
  public ContactsCompletionView(Context context) {
    super(context);
  }

  public ContactsCompletionView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ContactsCompletionView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected View getViewForObject(ListItem recipient) {
    LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    //noinspection ConstantConditions
    TokenView token = (TokenView) l.inflate(R.layout.post_recipient_token, (ViewGroup) getParent(), false);

    // The item must be a JsonListItem; any other ListItem makes this cast throw.
    JSONObject json = Option.some(recipient).map(JsonListItem.class::cast).get().json;

    // A missing key, or a value that parseColor rejects, leaves that TokenView default in place.
    Fn.ifSome(JsonUtils.optString(json, "bubble_background_color").flatMap(Utils::parseColor), token::setDefaultBackgroundColor);
    Fn.ifSome(JsonUtils.optString(json, "bubble_text_color").flatMap(Utils::parseColor), token::setDefaultTextColor);
    Fn.ifSome(JsonUtils.optString(json, "bubble_selected_background_color").flatMap(Utils::parseColor), token::setSelectedBackgroundColor);
    Fn.ifSome(JsonUtils.optString(json, "bubble_selected_text_color").flatMap(Utils::parseColor), token::setSelectedTextColor);

    ImageUpdater iconUpdater = new ImageUpdater(getContext());

    // When there is an icon, the avatar comes from the image cache and the name gets the
    // with-avatar padding on its left side.
    Fn.ifSome(recipient.iconUri(), icon -> {
      token.setAvatar(iconUpdater.getFromCache(icon.toString()));
      token.getName().setPadding(
          getResources().getDimensionPixelSize(R.dimen.list_searchbar_token_padding_with_avatar), 0,
          getResources().getDimensionPixelSize(R.dimen.list_searchbar_token_padding_without_avatar), 0
      );
    });

    // Built after the color overrides so the bubble uses the JSON default background; the large
    // corner radius rounds its ends.
    GradientDrawable background = new GradientDrawable();
    background.setColor(token.getDefaultBackgroundColor());
    background.setCornerRadius(90);
    token.setBackground(background);

    // The name lookup tries the lowercase key, then the uppercase key, then the localized unknown
    // label.
    String name = JsonUtils.optString(json, "name")
        .orElse(() -> JsonUtils.optString(json, "NAME"))
        .getOrElse(getResources().getString(R.string.unknown));

    token.setName(name, token.getDefaultTextColor());

    return token;
  }
}
