/*
 * A lazily created singleton that holds the content items and fronts typeface, bitmap and image
 * loading. The first call to instance() parses the bundled JSON asset into a map from item id to
 * item, in file order, and later lookups by id or section read only that map. Typefaces come from
 * font files already in the cache folder, and images go through GBImageLoader.
 */
package com.obvizo.v2.core.data.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.appcompat.content.res.AppCompatResources;

import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.common.utils.GBLog;
import com.obvizo.v2.core.common.utils.Utils;
import com.obvizo.v2.core.common.utils.ui.UiUtils;
import com.obvizo.v2.core.data.images.GBImageLoader;
import com.obvizo.v2.core.data.models.content.GBArticle;
import com.obvizo.v2.core.data.models.content.GBContentItem;
import com.obvizo.v2.core.data.models.content.GBSound;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Entry point to the app's data: the details cache of the content items shipped in the
 * content.json asset, typefaces, settings bitmaps and item images.
 */
public class DataManager {

    private static final String TAG = DataManager.class.getSimpleName();
    private static final String CONTENT_ASSET = "content.json";
    private static final String FONTS_FOLDER = "fonts";

    /**
     * Created and filled inside the synchronized instance(), so concurrent first calls parse the
     * asset only once and never see a half-filled cache.
     */
    private static DataManager sInstance;

    /**
     * Insertion order drives getSectionItems. A repeated id replaces the earlier item but keeps
     * its first position.
     */
    private final Map<String, GBContentItem> mDetailsCache = new LinkedHashMap<>();

    public static synchronized DataManager instance() {
        if (sInstance == null) {
            sInstance = new DataManager();
            // A failed or partial load is never retried, because the instance already exists by
            // the time loading ends.
            sInstance.loadContent(GBApplication.getAppContext());
        }
        return sInstance;
    }

    private void loadContent(Context context) {
        try (InputStream input = context.getAssets().open(CONTENT_ASSET)) {
            // The asset must be an object with an items array. A missing key throws and ends the
            // load, while items parsed before a failure stay cached.
            JSONArray items = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // A missing type reads as an empty string, so only "sound" makes a GBSound and
                // every other item becomes a GBArticle.
                GBContentItem contentItem = "sound".equals(item.optString("type")) ? new GBSound(item) : new GBArticle(item);
                mDetailsCache.put(contentItem.getId(), contentItem);
            }
        } catch (IOException | JSONException e) {
            // Errors are only logged, so the app runs with whatever items were parsed before the
            // failure.
            GBLog.e(TAG, "Could not read the content: " + e);
        }
    }

    /**
     * Returns null for an unknown id; the result is typed Object, so callers cast it.
     */
    public Object getItemFromCacheForDetails(String itemId) {
        return mDetailsCache.get(itemId);
    }

    /** The items of a section in content order; a null section gives every item. */
    public List<GBContentItem> getSectionItems(String sectionId) {
        List<GBContentItem> items = new ArrayList<>();
        for (GBContentItem item : mDetailsCache.values()) {
            if (sectionId == null || sectionId.equals(item.getSectionId())) {
                items.add(item);
            }
        }
        return items;
    }

    /** The settings font file once it is cached, else the default typeface. */
    public Typeface getTypeface(String fontUrl) {
        if (Utils.isStringValid(fontUrl)) {
            // Only the last path segment of the url names the file; for example, x/y/Font.ttf maps
            // to fonts/Font.ttf, and two urls with the same file name share one file.
            File fontFile = new File(new File(GBApplication.getAppContext().getCacheDir(), FONTS_FOLDER), FilenameUtils.getName(fontUrl));
            if (fontFile.isFile()) {
                try {
                    // A new Typeface is read on every call; a file it cannot read throws and falls
                    // through to the default.
                    return Typeface.createFromFile(fontFile);
                } catch (RuntimeException e) {
                    GBLog.e(TAG, "Could not read the font " + fontFile + ": " + e);
                }
            }
        }
        return Typeface.DEFAULT;
    }

    public Bitmap getSettingsBitmap(String imageUrl) {
        return GBImageLoader.Companion.init().loadBitmap(imageUrl, GBImageLoader.BitmapOriginType.SETTINGS, -1, -1);
    }

    public void loadItemImage(String imageUrl, ImageView imageView, Bitmap placeholder) {
        // Each call makes a fresh loader, configures it through the chain, and starts the request
        // with loadImage.
        GBImageLoader.Companion.init()
                .url(imageUrl)
                .displayInto(imageView)
                .useCache()
                .defaultBitmap(placeholder)
                .loadImage();
    }

    public Bitmap getBitmapFromResources(int resId) {
        // Non-bitmap drawables such as vectors are rendered at their intrinsic size, while a
        // bitmap resource yields the drawable's own bitmap.
        return UiUtils.drawableToBitmap(getVectorDrawableFromResource(resId));
    }

    public static Drawable getVectorDrawableFromResource(int resId) {
        return AppCompatResources.getDrawable(GBApplication.getAppContext(), resId);
    }
}
