package com.midavel.android.lists;

import com.midavel.android.cache.CacheManager;
import com.midavel.android.net.NetUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;

/**
 * List data read from a URL that answers with list JSON (see JsonListDataParser).
 */
public class UrlJsonListDataSource {
  private final JsonListSettings settings;

  public UrlJsonListDataSource(JsonListSettings settings) {
    this.settings = settings;
  }

  /**
   * With useCache a copy cached by an earlier call is given without a request; otherwise the URL is
   * requested and the answer cached under the URL. Emits one ListData, or an error when the
   * request or the JSON fails.
   */
  public Observable<ListData> retrieve(String url, boolean useCache) {
    // The callable runs on each subscription, on the subscriber's thread (io in ListFragment).
    return Observable.fromCallable(() -> {
      // Without useCache, or on a cache miss, the URL is downloaded.
      JSONObject json = useCache ? CacheManager.getMemDiskStorage().get(url, JSONObject.class) : null;
      if (json == null) {
        json = download(url);
        // The raw JSON is cached, not the parsed data, so parsing runs on every call.
        CacheManager.getMemDiskStorage().put(url, json);
      }
      return new JsonListDataParser().parseListData(json, settings);
    });
  }

  private static JSONObject download(String url) throws IOException, JSONException {
    // The stream is closed even when reading or parsing throws. A null stream becomes an error for
    // the subscriber.
    try (InputStream stream = NetUtils.httpGet(url, null)) {
      if (stream == null) {
        throw new IOException("no list data at " + url);
      }
      // Read as UTF-8 whatever charset the answer declares.
      return new JSONObject(IOUtils.toString(stream, StandardCharsets.UTF_8));
    }
  }
}
