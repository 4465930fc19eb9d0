/*
 * Upload variant that always sends a POST, whatever method open received: the body goes out
 * unchanged, sessid goes into the URL query instead of the body, and addSessid is ignored.
 */
package com.midavel.android.net.ajax;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.midavel.android.jscore.modules.ajax.XHRInterceptor;

import java.net.URL;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class UploadOkHttpAjaxClient extends OkHttpAjaxClient {

  public UploadOkHttpAjaxClient(XHRInterceptor xhrInterceptor) {
    super(xhrInterceptor);
  }

  public UploadOkHttpAjaxClient(XHRInterceptor xhrInterceptor, @Nullable String debuggerName) {
    super(xhrInterceptor, debuggerName);
  }

  @Override
  protected Request.Builder createRequestBuilder(URL objUrl, String body, String sessionId, boolean addSessid) {
    RequestBody requestBody = RequestBody.create(findContentType(), TextUtils.isEmpty(body) ? "" : body);
    Request.Builder builder = new Request.Builder().url(objUrl);

    builder = addSessionToGetParams(builder.build().url(), sessionId);
    builder.post(createProgressRequestBody(requestBody));

    return builder;
  }

  /**
   * Only a caller-set Content-Type passes through here, so multipart/form-data; boundary=x becomes
   * multipart/form-data; boundary=x; charset=ISO-8859-1, while the default form type keeps UTF-8.
   */
  protected MediaType handleContentType(String contentType) {
    return MediaType.parse(contentType + "; charset=ISO-8859-1");
  }
}
