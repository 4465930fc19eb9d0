/*
 * Holds one button's settings, either left at defaults or read from JSON by parseJSON. Parsing
 * also records the badge value in BadgeList, resolves the icon from the app config by type, and
 * chooses between the small icon format and the wide text format.
 */
package com.midavel.android.buttons;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.midavel.android.AppActivity;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONObject;

public class ButtonSetting {
    private static final String[] WIDE_BUTTON_TYPES = {"default", "back_text", "right_text", "text"};

    public String action = null;
    public String text = null;
    public int textColor = 0;
    public int textStyle = 0;
    public String imageUrl;
    public String jsCallback = null;
    public Format format = Format.SMALL;
    public Position position = Position.RIGHT;
    public Bitmap icon = null;
    public String badgeCode = null;
    public String eventName = "";

    public ButtonSetting() {}

    /**
     * A null object leaves every field at its default, including text as null rather than the
     * empty string parseJSON would set.
     */
    public ButtonSetting(JSONObject params) {
        if (params == null)
            return;
        parseJSON(params);
    }

    private void parseJSON(JSONObject params) {
        // Any position other than "left", including a missing one, gives RIGHT.
        this.position = params.optString("position").equals("left") ? Position.LEFT : Position.RIGHT;
        this.text = params.optString("name", "");
        this.textColor = params.optInt("textColor", 0);
        this.textStyle = params.optInt("textStyle", 0);
        this.jsCallback = params.optString("callback", null);
        this.action = params.optString("action", null);
        // "image" takes precedence; "imageUrl" is read only when "image" is absent.
        this.imageUrl = params.optString("image", params.optString("imageUrl", null));
        this.badgeCode = params.optString("badgeCode", null);
        this.eventName = params.optString("eventName", "");

        // -1 marks an absent badgeValue so no update is sent; a present but non-numeric value
        // becomes 0.
        int _badgeValue = -1;
        if(params.has("badgeValue")) {
            _badgeValue = params.optInt("badgeValue", 0);
        }

        if (badgeCode != null && !badgeCode.isEmpty() && _badgeValue >= 0) {
            BadgeList.updateBadgeList(badgeCode, _badgeValue);
        }

        String type = params.optString("type", "default");
        // Needs AppActivity.instance to be set; a type whose config entry is not a Bitmap leaves
        // icon null.
        Object response = AppActivity.instance.getAppConfig().buttons.types.get(type);
        this.icon = response instanceof Bitmap ? ((Bitmap) response) : null;
        boolean isWideType = ArrayUtils.contains(WIDE_BUTTON_TYPES, type);

        // 1) Выставляем формат: если это тип, для которого изначально должна быть "широкая" кнопка
        // 2) Выставляем формат: если есть только текст и нет иконки, то она должна рендериться "широкой"
        if (isWideType || (format == Format.SMALL && icon == null && !TextUtils.isEmpty(text))) {
            format = Format.WIDE;
        }
    }

    public enum Position {
        LEFT, RIGHT
    }

    public enum Format {
        SMALL, WIDE
    }
}
