/*
 * Shows one article page. buildArgumentsBundle packs the section id, the article id, the position
 * and an HTML template. onCreate finds the article again in DataManager's detail cache.
 * onCreateView loads the image over a placeholder, sets the title and renders the template with
 * the article's content in the web view. mSectionId and mArticle are protected, so subclasses can
 * read them.
 */
package com.obvizo.v2.core.articles.detail.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obvizo.ctfbearapp.R;
import com.obvizo.v2.core.common.utils.ui.UiUtils;
import com.obvizo.v2.core.common.views.GBImageView;
import com.obvizo.v2.core.data.content.DataManager;
import com.obvizo.v2.core.data.models.content.GBArticle;
import com.obvizo.v2.data.Settings;

/**
 * Article detail page with the article image as a banner, the title over it, and the article's
 * HTML content below, shown in the cover template.
 */
public class ArticleDetailBannerFragment extends Fragment {

    /**
     * Bundle keys written by buildArgumentsBundle and read back in onCreate.
     */
    private static final String ARG_SECTION_ID = "section_id";
    private static final String ARG_ARTICLE_ID = "article_id";
    private static final String ARG_INDEX = "index";
    private static final String ARG_COUNT = "count";
    private static final String ARG_COVER_TEMPLATE = "cover_template";

    /**
     * Marker in the cover template; String.replace swaps every occurrence for the article's HTML.
     */
    private static final String CONTENT_TAG = "[CONTENT]";
    /**
     * Colour of the generated placeholder used when the section has no default thumbnail bitmap.
     */
    private static final int PLACEHOLDER_COLOR = Color.DKGRAY;

    protected String mSectionId;
    protected GBArticle mArticle;
    private String mCoverTemplate;

    /** The arguments of the page: the article is passed by id and found again in onCreate. */
    public Bundle buildArgumentsBundle(String sectionId, GBArticle article, int index, int count, String coverTemplate) {
        Bundle args = new Bundle();
        args.putString(ARG_SECTION_ID, sectionId);
        // Only the id is stored, so onCreate finds the article only while the detail cache still
        // holds that id.
        args.putString(ARG_ARTICLE_ID, article.getId());
        args.putInt(ARG_INDEX, index);
        args.putInt(ARG_COUNT, count);
        args.putString(ARG_COVER_TEMPLATE, coverTemplate);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws IllegalStateException when no arguments were set, so the bundle
        // from buildArgumentsBundle must be passed with setArguments first.
        Bundle args = requireArguments();
        mSectionId = args.getString(ARG_SECTION_ID);
        // The cast throws ClassCastException if the id belongs to a cached item that is not an
        // article.
        mArticle = (GBArticle) DataManager.instance().getItemFromCacheForDetails(args.getString(ARG_ARTICLE_ID));
        mCoverTemplate = args.getString(ARG_COVER_TEMPLATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.article_detail_banner_fragment, container, false);

        // The section's default thumbnail is shown until the image arrives, or a plain colour when
        // the section has none.
        Bitmap placeholder = DataManager.instance().getSettingsBitmap(Settings.getGbsettingsSectionsDefaultthumbImageUrl(mSectionId));
        if (placeholder == null) {
            placeholder = UiUtils.generateColorBitmap(PLACEHOLDER_COLOR);
        }
        GBImageView imageView = view.findViewById(R.id.article_image);
        DataManager.instance().loadItemImage(mArticle.getImageUrl(), imageView, placeholder);

        TextView titleOverImage = view.findViewById(R.id.title_over_image);
        titleOverImage.setText(mArticle.getTitle());

        // Null content becomes an empty string, so the marker is still removed from the template.
        String content = mArticle.getContent() != null ? mArticle.getContent() : "";
        WebView webView = view.findViewById(R.id.article_webview);
        // With a null base URL the page loads as about:blank. mCoverTemplate must not be null, or
        // replace throws.
        webView.loadDataWithBaseURL(null, mCoverTemplate.replace(CONTENT_TAG, content), "text/html", "UTF-8", null);

        return view;
    }
}
