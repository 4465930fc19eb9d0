package com.midavel.android.lists;

import android.content.Context;

import com.midavel.android.R;
import com.googlecode.totallylazy.Option;

/**
 * Adapter of user lists: users without a photo get the default avatar.
 */
public class UserListAdapter extends ListAdapter {
  public UserListAdapter(Context context, ListSettings listSettings) {
    super(context, listSettings);
    // Only when the caller chose no icon. Rows read the shared settings object when they update.
    if (!listSettings.defaultItemIconResourceId.isDefined()) {
      listSettings.defaultItemIconResourceId = Option.some(R.drawable.default_avatar);
    }
  }
}
