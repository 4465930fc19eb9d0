/*
 * Holds one page's settings, read from a JSON object. Strings are copied with empty-string
 * defaults. Flags are read as strings and turned into booleans by Utils.yesOrTrue. A nested title
 * block becomes a PageTitleParams. The no-argument constructor leaves titleParams null, while the
 * JSON constructor always creates both titleParams and textPanelParams.
 */
package com.midavel.android.app.tabs;

import com.midavel.tools.Utils;

import org.json.JSONObject;

public class PageModel {
    public String page_id = "";
    public String url = "";
    public String data = "";
    public String title = "";
    public boolean modal;
    public boolean unique;
    public boolean bx24ModernStyle;
    public boolean closeModal;
    public boolean useSlidingNavBar;
    public PageTitleParams titleParams;
    public JSONObject textPanelParams = new JSONObject();

    public PageModel() {

    }

    /**
     * A missing flag key gives optString an empty string, and that empty string is what
     * Utils.yesOrTrue receives.
     */
    public PageModel(JSONObject model) {
        this.page_id = model.optString("page_id", "");
        this.url = model.optString("url", "");
        this.data = model.optString("data", "");
        this.title = model.optString("title", "");
        this.modal = Utils.yesOrTrue(model.optString("modal"));
        this.unique = Utils.yesOrTrue(model.optString("unique"));
        this.bx24ModernStyle = Utils.yesOrTrue(model.optString("bx24ModernStyle"));
        this.closeModal = Utils.yesOrTrue(model.optString("closeModal"));

        // A missing key or a non-object value is replaced by an empty JSONObject, so this field is
        // never null after this constructor.
        this.textPanelParams = (model.optJSONObject("textPanelParams") != null) ?
                model.optJSONObject("textPanelParams") : new JSONObject();

        // titleParams is always built, from an empty object when the key is absent, so its fields
        // then take their defaults.
        JSONObject titleParams = (model.optJSONObject("titleParams") != null) ?
                model.optJSONObject("titleParams") : new JSONObject();
        this.titleParams = new PageTitleParams(titleParams);
    }

    public static class PageTitleParams {
        public String text = "";
        public String detailText = "";
        public String imageUrl = "";
        public String imageColor = "";
        public boolean useLetterImage;
        public String callback = "";

        public PageTitleParams() {}

        public PageTitleParams(JSONObject titleParams) {
            this.text = titleParams.optString("text", "");
            this.detailText = titleParams.optString("detailText", "");
            this.imageUrl = titleParams.optString("imageUrl", "");
            this.useLetterImage = Utils.yesOrTrue(titleParams.optString("useLetterImage"));
            // Unlike the other title strings, imageColor falls back to a fixed hex colour rather
            // than to an empty string.
            this.imageColor = titleParams.optString("imageColor", "#556574");
            this.callback = titleParams.optString("callback", "");
        }
    }
}
