/*
 * Exposes drawer controls to JS as action methods: enabling or locking the left and right drawers,
 * opening either one, and closing both, all through the activity's DrawerLayoutController. Each
 * method receives the raw JSONArray of call arguments.
 */
package com.midavel.android.plugin;

import com.midavel.android.controllers.DrawerLayoutController;
import com.midavel.tools.Utils;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class DrawerModule extends PluginModule {

	protected DrawerModule(CordovaPlugin plugin) {
		super(plugin);
	}

	@JsAPI(version = 12)
	public void enableLeft(JSONArray arguments) throws JSONException {
		// The first argument is read with yesOrTrue; a missing argument makes getString throw
		// JSONException.
		boolean enable = Utils.yesOrTrue(arguments.getString(0));

		// Enabling clears the user lock and unlocks in the same step; disabling sets the lock and
		// locks.
		drawerController().setUserLockLeftDrawer(!enable);
		drawerController().unlockLeftDrawer(enable);
	}

	@JsAPI(version = 12)
	public void enableRight(JSONArray arguments) throws JSONException {
		boolean enable = Utils.yesOrTrue(arguments.getString(0));

		drawerController().setUserLockRightDrawer(!enable);
		drawerController().unlockRightDrawer(enable);
	}

	@JsAPI(version = 1)
	public void openContent(JSONArray arguments) {
		drawerController().closeDrawers();
	}

	@JsAPI(version = 6)
	public void openLeft(JSONArray arguments) {
		drawerController().openLeft();
	}

	@JsAPI(version = 6)
	public void openRight(JSONArray arguments) {
		// The right drawer opens only while the bottom bar is not initialized; otherwise the call
		// does nothing.
		if (!activity().getNavigatorStack().isBottomBarInitialized()) {
			drawerController().openRight();
		}
	}

	@JsAPI(version = 1)
	@Deprecated
	public void openMenu(JSONArray arguments) {
		openLeft(arguments);
	}

	@JsAPI(version = 1)
	public void closeMenu(JSONArray arguments) {
		drawerController().closeDrawers();
	}

	@JsAPI(version = 1)
	public void enableSliderMenu(JSONArray arguments) throws JSONException {
		// An alias for enableLeft, so the same first-argument rule applies.
		enableLeft(arguments);
	}

	private DrawerLayoutController drawerController() {
		return activity().drawerController;
	}
}
