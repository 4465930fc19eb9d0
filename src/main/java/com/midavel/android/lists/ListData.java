/*
 * Holds the result of parsing a list: the items, optional footer text, storage and folder ids and
 * the upload flag. The no-argument constructor gives an empty item list with no footer, empty ids
 * and uploads off.
 */
package com.midavel.android.lists;

import com.googlecode.totallylazy.None;
import com.googlecode.totallylazy.Option;

import java.util.ArrayList;

public class ListData {
  public final Iterable<ListItem> items;
  public final Option<String> footerText;
  public final String storageId;
  public final String folderId;
  public final boolean allowUpload;

  public ListData() {
    this.items = new ArrayList<ListItem>();
    this.footerText = None.none();
    storageId = "";
    folderId = "";
    allowUpload = false;
  }

  public ListData(final Iterable<ListItem> items, final Option<String> footerText, final String storageId, final String folderId, final boolean allowUpload) {
    this.items = items;
    this.footerText = footerText;
    this.storageId = storageId;
    this.folderId = folderId;
    this.allowUpload = allowUpload;
  }
}
