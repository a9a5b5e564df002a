/*
 * Answers typed settings lookups over one JSON document loaded lazily from the assets. Every
 * getter goes through value(), which tries the section's object under "sections" and then falls
 * back to "global". string, color, bool, number and object accept the value only when it has the
 * expected JSON type; otherwise they return the getter's default. A null section id reads only the
 * global values.
 */
package com.obvizo.v2.data;

import android.graphics.Color;
import android.view.Gravity;

import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.common.utils.GBLog;
import com.obvizo.v2.core.common.utils.Utils;
import com.obvizo.v2.core.data.models.settings.GBSettingsButton;
import com.obvizo.v2.core.data.models.settings.GBSettingsFont;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The app's settings, read from the settings.json asset: "global" values, and "sections" values
 * by section id. A section's value wins over the global one; a value missing from both gives the
 * getter's default.
 */
public final class Settings {

    private static final String TAG = Settings.class.getSimpleName();
    private static final String SETTINGS_ASSET = "settings.json";

    /**
     * Parsed once and kept for the life of the process. After a failed read it holds an empty
     * object, so later calls do not retry and every getter returns its default.
     */
    private static JSONObject sSettings;

    private Settings() {
    }

    /**
     * synchronized so that concurrent first calls parse the file only once. try-with-resources
     * closes the asset stream.
     */
    private static synchronized JSONObject settings() {
        if (sSettings == null) {
            try (InputStream input = GBApplication.getAppContext().getAssets().open(SETTINGS_ASSET)) {
                sSettings = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                GBLog.e(TAG, "Could not read the settings: " + e);
                sSettings = new JSONObject();
            }
        }
        return sSettings;
    }

    /**
     * A missing or non-object "global" gives an empty object, so lookups return null instead of
     * throwing.
     */
    private static JSONObject global() {
        JSONObject global = settings().optJSONObject("global");
        return global != null ? global : new JSONObject();
    }

    private static Object value(String sectionId, String key) {
        JSONObject sections = settings().optJSONObject("sections");
        JSONObject section = sections != null && sectionId != null ? sections.optJSONObject(sectionId) : null;
        // A section that has the key wins whatever its value's type. For example, a section
        // "playertintcolor" of 5 with a global "#FF0000" gives the default black, because the
        // global value is never consulted.
        if (section != null && section.has(key)) {
            return section.opt(key);
        }
        return global().opt(key);
    }

    private static String string(String sectionId, String key, String defaultValue) {
        Object value = value(sectionId, key);
        // Only JSON strings count. A number such as 3 is not converted and gives the default.
        return value instanceof String ? (String) value : defaultValue;
    }

    private static int color(String sectionId, String key, int defaultColor) {
        String value = string(sectionId, key, null);
        // Color.parseColor accepts forms like "#RRGGBB" and "#AARRGGBB". A string it cannot read
        // throws IllegalArgumentException rather than giving the default.
        return value != null ? Color.parseColor(value) : defaultColor;
    }

    private static boolean bool(String sectionId, String key, boolean defaultValue) {
        Object value = value(sectionId, key);
        // Only JSON true or false count. The string "true" gives the default.
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    private static double number(String sectionId, String key, double defaultValue) {
        Object value = value(sectionId, key);
        // Accepts any JSON number, integer or decimal. Callers that cast to int truncate, so 30.9
        // becomes 30.
        return value instanceof Number ? ((Number) value).doubleValue() : defaultValue;
    }

    private static JSONObject object(String sectionId, String key) {
        Object value = value(sectionId, key);
        // Returns null when the value is absent or not an object. GBSettingsFont and
        // GBSettingsButton turn null into their empty form.
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /** "left", "center" and "right" give START, CENTER_HORIZONTAL and END; anything else the default. */
    public static int convertHorizontalSettingsAlignToGravity(String align, int defaultGravity) {
        if ("left".equals(align)) {
            return Gravity.START;
        } else if ("center".equals(align)) {
            return Gravity.CENTER_HORIZONTAL;
        } else if ("right".equals(align)) {
            return Gravity.END;
        }
        return defaultGravity;
    }

    // Global values

    public static int getGbsettingsBackgroundcolor() {
        // Global getters pass a null section id, so section values never override them.
        return color(null, "backgroundcolor", Color.WHITE);
    }

    public static String getGbsettingsArticlehtmltemplate() {
        // The default keeps a [CONTENT] tag, which
        // getGbsettingsSectionDetailHtmltemplatebannerinfos fills with a content template.
        return string(null, "articlehtmltemplate", "<html><body>[CONTENT]</body></html>");
    }

    public static int getGbsettingsSleepModeDefaultValue() {
        return (int) number(null, "sleepmode_defaultvalue", 30);
    }

    public static GBSettingsButton getGbsettingsSleepModeSaveButton() {
        // Builds a new button on each call. Without the object, the button has colour 0 and the
        // empty font.
        return new GBSettingsButton(object(null, "sleepmode_savebutton"));
    }

    public static boolean getGbsettingsCommerceApi() {
        return bool(null, "commerceapi", false);
    }

    // Section values

    public static SettingsConstants.Service getGbsettingsSectionsService(String sectionId) {
        // The value must match a constant's name exactly. An unknown name gives null rather than
        // an exception, and the null check keeps valueOf from receiving null.
        String service = string(sectionId, "service", null);
        try {
            return service != null ? SettingsConstants.Service.valueOf(service) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String getGbsettingsSectionsDefaultthumbImageUrl(String sectionId) {
        return string(sectionId, "defaultthumb_image_url", null);
    }

    /** The distinct default thumbnail urls of all sections, for the settings image cache. */
    public static List<String> getGbsettingsSectionsDefaultthumbImageUrls() {
        // Each id goes through the same lookup as any getter, so a section without its own url
        // contributes the global one. For example, one section with "a.png" and two without, under
        // a global "b.png", give a.png and b.png once each. Urls failing Utils.isStringValid are
        // skipped.
        List<String> urls = new ArrayList<>();
        JSONObject sections = settings().optJSONObject("sections");
        if (sections != null) {
            for (Iterator<String> ids = sections.keys(); ids.hasNext(); ) {
                String url = getGbsettingsSectionsDefaultthumbImageUrl(ids.next());
                if (Utils.isStringValid(url) && !urls.contains(url)) {
                    urls.add(url);
                }
            }
        }
        return urls;
    }

    public static String getGbsettingsSectionsLiveStreamUrl(String sectionId) {
        return string(sectionId, "live_streamurl", null);
    }

    public static String getGbsettingsSectionsLiveTitle(String sectionId) {
        return string(sectionId, "live_title", null);
    }

    public static int getGbsettingsSectionsListbackgroundcolorWithdefaultcolor(String sectionId, int defaultColor) {
        // The caller supplies the default, so only colours that are explicitly set apply.
        return color(sectionId, "listbackgroundcolor", defaultColor);
    }

    public static int getGbsettingsSectionsPlayertintcolor(String sectionId) {
        return color(sectionId, "playertintcolor", Color.BLACK);
    }

    public static int getGbsettingsSectionsMiniplayertintcolor(String sectionId) {
        return color(sectionId, "miniplayertintcolor", Color.BLACK);
    }

    public static int getGbsettingsSectionMiniplayerbackgroundcolor(String sectionId) {
        return color(sectionId, "miniplayerbackgroundcolor", Color.WHITE);
    }

    public static GBSettingsFont getGbsettingsSectionsTextfont(String sectionId) {
        return new GBSettingsFont(object(sectionId, "textfont"));
    }

    public static boolean getGbsettingsSectionsNavbarTransparent(String sectionId) {
        return bool(sectionId, "navbar_transparent", false);
    }

    public static int getGbsettingsSectionsNavbarCollapsedheight(String sectionId) {
        return (int) number(sectionId, "navbar_collapsedheight", 56);
    }

    public static boolean getGbsettingsSectionsDetailShowInfo(String sectionId) {
        // Defaults to true: the info shows unless a section or the globals set it to false.
        return bool(sectionId, "detail_showinfo", true);
    }

    public static String getGbsettingsSectionsDetailTitleandinfosalign(String sectionId) {
        // The default "left" maps to START through convertHorizontalSettingsAlignToGravity.
        return string(sectionId, "detail_titleandinfosalign", "left");
    }

    public static String getGbsettingsSectionsDetailEffectimage(String sectionId) {
        return string(sectionId, "detail_effectimage", "none");
    }

    public static int getGbsettingsSectionDetailListbackgroundcolor(String sectionId) {
        return color(sectionId, "detail_listbackgroundcolor", Color.WHITE);
    }

    public static float getGbsettingsSectionDetailListbackgroundopacity(String sectionId) {
        // The default is 1. The value is not clamped, so 2 or -1 come back as they are.
        return (float) number(sectionId, "detail_listbackgroundopacity", 1);
    }

    public static int getGbsettingsSectionDetailPlayertintcolor(String sectionId) {
        return color(sectionId, "detail_playertintcolor", Color.BLACK);
    }

    public static int getGbsettingsSectionDetailMiniplayerbackgroundcolor(String sectionId) {
        return color(sectionId, "detail_miniplayerbackgroundcolor", Color.WHITE);
    }

    public static boolean getGbsettingsSectionDetailCoverbordersenabled(String sectionId) {
        return bool(sectionId, "detail_coverbordersenabled", false);
    }

    public static boolean getGbsettingsSectionDetailDisableDiaporama(String sectionId) {
        return bool(sectionId, "detail_disablediaporama", false);
    }

    public static String getGbsettingsSectionDetailInfoscontenttype(String sectionId) {
        // The default shows only the title, through the [TITLE] tag that
        // GBArticle.replaceTagsInString fills.
        return string(sectionId, "detail_infoscontenttype", "[TITLE]");
    }

    /** The section's template, else the article template with the content template in its [CONTENT]. */
    public static String getGbsettingsSectionDetailHtmltemplatebannerinfos(String sectionId, String contentTemplate, String articleTemplate) {
        String template = string(sectionId, "detail_htmltemplatebannerinfos", null);
        // replace changes every [CONTENT]. For example, the article
        // "<html><body>[CONTENT]</body></html>" with the content "<p>x</p>" gives
        // "<html><body><p>x</p></body></html>".
        return template != null ? template : articleTemplate.replace("[CONTENT]", contentTemplate);
    }

    public static GBSettingsFont getGbsettingsSectionDetailTitlefont(String sectionId) {
        return new GBSettingsFont(object(sectionId, "detail_titlefont"));
    }

    public static String getGbsettingsSectionDetailTitlefontUrl(String sectionId) {
        // Each of these accessors builds a new font from the settings. A caller that needs url,
        // size and colour does three lookups unless it keeps the result of
        // getGbsettingsSectionDetailTitlefont.
        return getGbsettingsSectionDetailTitlefont(sectionId).getUrl();
    }

    public static int getGbsettingsSectionDetailTitlefontSize(String sectionId) {
        return getGbsettingsSectionDetailTitlefont(sectionId).getSize();
    }

    public static int getGbsettingsSectionDetailTitlefontColor(String sectionId) {
        return getGbsettingsSectionDetailTitlefont(sectionId).getColor();
    }

    public static GBSettingsFont getGbsettingsSectionDetailSubtitlefont(String sectionId) {
        // Uses the same lookup as the title font, under "detail_subtitlefont". A missing object
        // gives a null url, size 0 and colour 0.
        return new GBSettingsFont(object(sectionId, "detail_subtitlefont"));
    }

    public static String getGbsettingsSectionDetailSubtitlefontUrl(String sectionId) {
        return getGbsettingsSectionDetailSubtitlefont(sectionId).getUrl();
    }

    public static int getGbsettingsSectionDetailSubtitlefontSize(String sectionId) {
        return getGbsettingsSectionDetailSubtitlefont(sectionId).getSize();
    }

    public static int getGbsettingsSectionDetailSubtitlefontColor(String sectionId) {
        return getGbsettingsSectionDetailSubtitlefont(sectionId).getColor();
    }
}
