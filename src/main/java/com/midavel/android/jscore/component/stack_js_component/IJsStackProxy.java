/*
 * Declares the bridge between script calls and a stack page. The proxy takes raw script values of
 * type JS_VALUE for left and right buttons, a listener and a floating button. Its Listener
 * receives the same requests as JSON settings paired with the functions to call.
 */
package com.midavel.android.jscore.component.stack_js_component;

import android.util.Pair;

import com.midavel.android.jscore.IJsFunction;
import com.midavel.android.jscore.IJsProxy;
import com.midavel.android.jscore.IJsProxyListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public interface IJsStackProxy<JS_VALUE> extends IJsProxy<IJsStackProxy.Listener> {
	void setLeftButtons(JS_VALUE buttons) throws JSONException;
	void setRightButtons(JS_VALUE buttons) throws JSONException;
	void clearButtons();
	void setListener(JS_VALUE func);
	void setFloatingButton(JS_VALUE button);

	/**
	 * StackWidget implements this side; each button arrives as its JSON settings paired with the
	 * function to run on click.
	 */
	interface Listener extends IJsProxyListener {
		boolean isViewLoaded();
		void setRightButtons(List<Pair<JSONObject, IJsFunction>> buttons);
		void setLeftButtons(List<Pair<JSONObject, IJsFunction>> buttons);
		void clearButtons();
		void setListener(IJsFunction func);
		void setFloatingButton(Pair<JSONObject, IJsFunction> button);
	}
}
