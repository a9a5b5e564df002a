/*
 * A settings button's background colour and font, both read once in the constructor.
 */
package com.obvizo.v2.core.data.models.settings;

import org.json.JSONObject;

/** A button of the settings: {"backgroundcolor": "#RRGGBB", "font": {...}}. */
public class GBSettingsButton {

    private final int mBackgroundColor;
    private final GBSettingsFont mFont;

    /**
     * A null object gives colour 0 and the empty font, because both parseColor and GBSettingsFont
     * accept null.
     */
    public GBSettingsButton(JSONObject json) {
        mBackgroundColor = GBSettingsFont.parseColor(json, "backgroundcolor");
        mFont = new GBSettingsFont(json != null ? json.optJSONObject("font") : null);
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public GBSettingsFont getFont() {
        return mFont;
    }
}
