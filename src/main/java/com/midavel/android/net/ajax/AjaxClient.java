/*
 * Declares an XMLHttpRequest-like call sequence: open, set headers, send, abort.
 */
package com.midavel.android.net.ajax;

public interface AjaxClient {
	void open(String type, String url);
	void setRequestHeader(String id, String data);
	void send(String data, boolean addSessid);
	void abort();
}
