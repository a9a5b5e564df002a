/*
 * Immutable font values read once from a settings object. Settings builds a new one on every
 * getter call.
 */
package com.obvizo.v2.core.data.models.settings;

import android.graphics.Color;

import org.json.JSONObject;

/**
 * A font of the settings: {"url": ..., "size": ..., "color": "#RRGGBB", "selectedcolor": ...}.
 * A null object gives the empty font: no url, size 0, colours 0.
 */
public class GBSettingsFont {

    private final String mUrl;
    private final int mSize;
    private final int mColor;
    private final int mSelectedColor;

    public GBSettingsFont(JSONObject json) {
        mUrl = json != null ? json.optString("url", null) : null;
        // optInt gives 0 when "size" is missing or is not a number.
        mSize = json != null ? json.optInt("size") : 0;
        mColor = parseColor(json, "color");
        mSelectedColor = parseColor(json, "selectedcolor");
    }

    /**
     * Shared with GBSettingsButton. A missing key gives 0, which is fully transparent. A string
     * that Color.parseColor cannot read throws IllegalArgumentException, and the whole object then
     * fails to build.
     */
    static int parseColor(JSONObject json, String key) {
        String value = json != null ? json.optString(key, null) : null;
        return value != null ? Color.parseColor(value) : 0;
    }

    public String getUrl() {
        return mUrl;
    }

    public int getSize() {
        return mSize;
    }

    public int getColor() {
        return mColor;
    }

    public int getSelectedColor() {
        return mSelectedColor;
    }
}
