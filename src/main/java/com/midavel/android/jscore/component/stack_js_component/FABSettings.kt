/*
 * Builds the look and scroll behavior of a floating action button from a JSON object. The
 * secondary constructor calls fromJSON, which reads the "icon", "color" and "animation" keys, and
 * each key defaults to an empty string when it is absent. The icon is resolved by handleIcon: the
 * "plus" shortcut first, then the app config's button map, then a drawable resource with the same
 * name. The icon stays null if none of these finds a bitmap.
 */
package com.midavel.android.jscore.component.stack_js_component

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.ContextCompat
import com.midavel.android.AppActivity
import com.midavel.android.R
import com.midavel.tools.misc.Colors
import org.json.JSONObject

class FABSettings() {

    var icon: Bitmap? = null
    var color: Int = 0
    /**
     * Stays the stock behavior unless the JSON asks for "hide_on_scroll".
     */
    var animation: FloatingActionButton.Behavior = FloatingActionButton.Behavior()

    constructor(appActivity: AppActivity, json: JSONObject) : this() {
        fromJSON(appActivity, json)
    }

    private fun fromJSON(activity: AppActivity, json: JSONObject) {

        val iconName = json.optString("icon", "")
        icon = handleIcon(activity, iconName)

        val colorString = json.optString("color", "")
        // The app's accent color is passed to Colors.intColor together with the string read from
        // the JSON.
        color = Colors.intColor(colorString, ContextCompat.getColor(activity, R.color.colorAccent))

        val animationString = json.optString("animation", "")
        // Any other value, including the empty default for a missing key, keeps the stock
        // FloatingActionButton.Behavior.
        animation = when (animationString) {
            "hide_on_scroll" -> ScrollAwareFABBehavior()
            else -> FloatingActionButton.Behavior()
        }

    }

    private fun handleIcon(activity: AppActivity, icon: String): Bitmap? {

        return when {
            // "plus" maps straight to the bundled add icon and never looks in the app config.
            // Every other name tries the app config first and then a drawable of the same name.
            icon == "plus" -> getButtonIconFromResources(activity, "ic_add_white_24dp")
            else -> {
                //get icon from appConfig
                getButtonsIconFromAppConfig(activity, icon)
                        ?:
                        //icon in resources folder
                        getButtonIconFromResources(activity, icon)
            }
        }
    }


    private fun getButtonsIconFromAppConfig(activity: AppActivity, icon: String): Bitmap? {
        // A missing entry or a non-Bitmap value gives null, so handleIcon moves on to the resource
        // lookup.
        val icon = activity.appConfig.buttons.types[icon]
        return if (icon is Bitmap) {
            icon
        } else null
    }

    private fun getButtonIconFromResources(activity: AppActivity, icon: String): Bitmap? {
        // getIdentifier returns 0 when no drawable has this name. A missing "icon" key reaches
        // this lookup with an empty name, and the method then returns null.
        val iconResId = activity.resources.getIdentifier(icon, "drawable", activity.getPackageName())

        if (iconResId != 0) {
            return BitmapFactory.decodeResource(activity.resources, iconResId)
        }

        return null

    }


}
