/*
 * Checks how the article banner renders its title over the image: the text and size and colour
 * spans built from the article, the alignment set by the section's style, and the HTML body given
 * to the web view. Each test gets its own lazily built activity. It is created after TestHost and
 * opens directly on one article through its extras. The second test swaps a banner fragment for
 * another article and section into the container.
 */
package com.obvizo.v2.core.articles.detail

import android.content.Intent
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.widget.RelativeLayout
import android.widget.TextView
import com.obvizo.ctfbearapp.R
import com.obvizo.v2.GBMainActivity
import com.obvizo.v2.TestHost
import com.obvizo.v2.core.articles.detail.fragments.ArticleDetailBannerInfosFragment
import com.obvizo.v2.core.data.content.DataManager
import com.obvizo.v2.core.data.models.content.GBArticle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArticleDetailBannerInfosTest {

    /**
     * JUnit makes a new instance per test, so each test builds its own activity on first use; idle
     * lets posted work finish before views are read.
     */
    private val activity by lazy {
        TestHost.startMusic(RuntimeEnvironment.getApplication())
        val intent = Intent(RuntimeEnvironment.getApplication(), GBMainActivity::class.java)
                .putExtra("section_id", "news").putExtra("item_id", "article-1")
        Robolectric.buildActivity(GBMainActivity::class.java, intent).setup().get().also { TestHost.idle() }
    }

    private fun title() = activity.findViewById<TextView>(R.id.title_over_image)

    /**
     * RelativeLayout stores TRUE for a rule that is set and 0 otherwise, so [TRUE, 0] means
     * centred in the parent and [0, TRUE] means anchored to its bottom.
     */
    private fun rules(view: View) = (view.layoutParams as RelativeLayout.LayoutParams).rules
            .let { listOf(it[RelativeLayout.CENTER_IN_PARENT], it[RelativeLayout.ALIGN_PARENT_BOTTOM]) }

    @Test
    fun showsTheArticleWithItsInfosInTheSectionStyle() {
        val text = title().text as Spanned
        assertEquals("The bears are back in town\nJane Doe - 14 March 2024", text.toString())
        val end = "The bears are back in town".length
        // Two nested size spans: the outer one covers the whole text at 13 and the inner one
        // covers only the title at 26, so the title's own span wins there.
        assertEquals(listOf("0-${text.length}:13", "0-$end:26"), text.getSpans(0, text.length, AbsoluteSizeSpan::class.java)
                .map { "${text.getSpanStart(it)}-${text.getSpanEnd(it)}:${it.size}" })
        // Colours are compared as six hex digits after the alpha byte is masked off.
        assertEquals(listOf("0-${text.length}:B3E5FC", "0-$end:FFEB3B"), text.getSpans(0, text.length, ForegroundColorSpan::class.java)
                .map { "${text.getSpanStart(it)}-${text.getSpanEnd(it)}:%06X".format(it.foregroundColor and 0xFFFFFF) })

        assertEquals(Gravity.CENTER_HORIZONTAL, title().gravity and Gravity.HORIZONTAL_GRAVITY_MASK)
        assertEquals(listOf(RelativeLayout.TRUE, 0), rules(title()))

        // The article body is wrapped in a viewport meta tag and a content div before it is
        // loaded.
        assertEquals("<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body><div class=\"content\">" +
                "<p>Spring brings the bears out of their dens, and the town gets ready.</p></div></body></html>",
                shadowOf(activity.findViewById<WebView>(R.id.article_webview)).lastLoadDataWithBaseURL.data)
    }

    @Test
    fun anyOtherAlignmentAnchorsTheTextToTheBottomAtTheStart() {
        // No shipped article's section has another alignment: "podcasts" has none, so the default.
        val article = DataManager.instance().getItemFromCacheForDetails("article-2") as GBArticle
        activity.supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, ArticleDetailBannerInfosFragment.newInstance("podcasts", article, 1, 2)).commitNow()
        TestHost.idle()
        assertEquals("Honey prices climb", title().text.toString())
        // The relative mask keeps START apart from LEFT; the plain horizontal mask would reduce
        // START to LEFT.
        assertEquals(Gravity.START, title().gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK)
        assertEquals(listOf(0, RelativeLayout.TRUE), rules(title()))
    }
}
