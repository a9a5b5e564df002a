/*
 * Fills the article-detail banner with a styled text block drawn over the banner image.
 * newInstance resolves a section-specific HTML template and passes it to the inherited argument
 * builder. onCreateView reads the section's content text from Settings and swaps the article's
 * tags into it. It then styles the text and positions the TextView by the section's alignment
 * setting. It relies on the inherited mSectionId and mArticle being set by the time
 * super.onCreateView returns.
 */
package com.obvizo.v2.core.articles.detail.fragments;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvizo.ctfbearapp.R;
import com.obvizo.v2.core.common.utils.GBLog;
import com.obvizo.v2.core.common.utils.ui.CustomTypefaceSpan;
import com.obvizo.v2.core.common.utils.ui.UiUtils;
import com.obvizo.v2.core.data.content.DataManager;
import com.obvizo.v2.core.data.models.content.GBArticle;
import com.obvizo.v2.data.Settings;

public class ArticleDetailBannerInfosFragment extends ArticleDetailBannerFragment {

    static final String TAG = ArticleDetailBannerInfosFragment.class.getSimpleName();

    private TextView mTitleOverImage;

    public static ArticleDetailBannerInfosFragment newInstance(String sectionId, GBArticle article, int index, int count) {
        ArticleDetailBannerInfosFragment instance = new ArticleDetailBannerInfosFragment();
        // The section's banner template is looked up with an inline content wrapper and the global
        // article template as inputs, and is stored in the arguments bundle.
        String coverTemplate = Settings.getGbsettingsSectionDetailHtmltemplatebannerinfos(sectionId, "<div class=\"content\">[CONTENT]</div>", Settings.getGbsettingsArticlehtmltemplate());
        Bundle args = instance.buildArgumentsBundle(sectionId, article, index, count, coverTemplate);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        GBLog.i(TAG, "onCreateView: ");

        View view = super.onCreateView(inflater, container, savedInstanceState);

        mTitleOverImage = view.findViewById(R.id.title_over_image);

        // Settings hold newlines as the two characters backslash and n, so "Date\nAuthor" is
        // turned into two real lines here before tag replacement.
        String contentText = Settings.getGbsettingsSectionDetailInfoscontenttype(mSectionId).replace("\\n", "\n");

        String replacedContentText = mArticle.replaceTagsInString(contentText);
        mTitleOverImage.setText(formatInfosFont(replacedContentText));

        // addRule changes this params object in place, and setLayoutParams below reapplies it so
        // the new rules affect layout.
        RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams) mTitleOverImage.getLayoutParams();
        // Only the exact value "center" takes this branch. If the conversion yields
        // CENTER_HORIZONTAL, the text is centred in the parent; otherwise it is pinned to the
        // bottom. The text itself is centred either way.
        if (Settings.getGbsettingsSectionsDetailTitleandinfosalign(mSectionId).equals("center")) {
            int gravity = Settings.convertHorizontalSettingsAlignToGravity(Settings.getGbsettingsSectionsDetailTitleandinfosalign(mSectionId), Gravity.START);
            if (gravity == Gravity.CENTER_HORIZONTAL) {
                titleLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            } else {
                titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            mTitleOverImage.setGravity(gravity);
            mTitleOverImage.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        } else {
            // Any value other than "center" gives start-aligned text anchored to the bottom of the
            // parent.
            mTitleOverImage.setGravity(Gravity.START);
            mTitleOverImage.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);

            titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        mTitleOverImage.setLayoutParams(titleLayoutParams);
        view.findViewById(R.id.image_gradient).setVisibility(View.VISIBLE);


        View img = view.findViewById(R.id.image_gradient);
        // Applies the section's image effect setting to the gradient overlay view.
        UiUtils.generateEffectImageOverlay(Settings.getGbsettingsSectionsDetailEffectimage(mSectionId), img);

        img.setVisibility(View.VISIBLE);

        return view;
    }

    /**
     * Styles the whole text with the subtitle font, size and colour, then adds the title spans
     * over the first occurrence of the article title. For rawText "News\nSports" and title "News",
     * the subtitle spans cover 0 to 11 and the title spans cover 0 to 4.
     */
    private SpannableStringBuilder formatInfosFont(String rawText)
    {
        int titleStart;

        String title;
        int titleLength;

        title = mArticle.getTitle();

        // A null title, or a title that indexOf cannot find, leaves titleStart at -1.
        if(title == null)
            titleStart = -1;
        else
            titleStart = rawText.indexOf(title);

        if(title == null)
            titleLength = 0;
        else
            titleLength = title.length();

        // The true flag makes the configured size count in dip rather than pixels.
        AbsoluteSizeSpan titleSS = new AbsoluteSizeSpan(
                Settings.getGbsettingsSectionDetailTitlefontSize(mSectionId), true);

        CustomTypefaceSpan typefaceTitleSS = new CustomTypefaceSpan(
                DataManager.instance().getTypeface(
                        Settings.getGbsettingsSectionDetailTitlefontUrl(mSectionId)));

        ForegroundColorSpan titleColorSS = new ForegroundColorSpan(
                Settings.getGbsettingsSectionDetailTitlefontColor(mSectionId));

        AbsoluteSizeSpan subtitleSS = new AbsoluteSizeSpan(
                Settings.getGbsettingsSectionDetailSubtitlefontSize(mSectionId), true);

        CustomTypefaceSpan typefaceSubtitleSS = new CustomTypefaceSpan(
                DataManager.instance().getTypeface(
                        Settings.getGbsettingsSectionDetailSubtitlefontUrl(mSectionId)));

        ForegroundColorSpan subtitleColorSS = new ForegroundColorSpan(
                Settings.getGbsettingsSectionDetailSubtitlefontColor(mSectionId));

        SpannableStringBuilder ssb = new SpannableStringBuilder(rawText);

        // These spans do not grow over text inserted at their ends.
        ssb.setSpan(subtitleSS, 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(typefaceSubtitleSS, 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(subtitleColorSS, 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // A null, empty or missing title leaves only the subtitle styling, which avoids setting a
        // span at an index of -1.
        if (titleLength == 0 || titleStart == -1)
            return ssb;

        // Title spans are added after the subtitle spans, so the title range carries both sets.
        ssb.setSpan(titleSS, titleStart, titleStart + titleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(typefaceTitleSS, titleStart, titleStart + titleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(titleColorSS, titleStart, titleStart + titleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ssb;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
