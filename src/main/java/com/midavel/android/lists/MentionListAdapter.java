package com.midavel.android.lists;

import android.content.Context;

/**
 * Adapter of the mention suggestions under the text input: a flat list without sections, whatever
 * the settings say.
 */
public class MentionListAdapter extends ListAdapter {
  public MentionListAdapter(Context context, ListSettings listSettings) {
    super(context, listSettings);
    // Set on the fragment's own settings object, so this also turns off its fast-scroll index,
    // whatever the caller chose.
    listSettings.sectionMode = ListSettings.SectionMode.DISABLED;
  }
}
