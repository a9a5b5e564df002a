/*
 * Checks the events FirebaseStatsManager sends by reading back the lines that the
 * FirebaseAnalytics stub logs under its tag. logged returns those messages and clears the log, so
 * each assertion sees only the calls made since the previous one.
 */
package com.obvizo.v2.externalstats

import com.obvizo.v2.core.data.stats.StatsManager.SharedStatsItem
import com.obvizo.v2.externalstats.core.providers.FirebaseStatsManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FirebaseStatsManagerTest {

    private val stats = FirebaseStatsManager

    private fun logged() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }.also { ShadowLog.clear() }

    @Test
    fun logsEventsWithTheLabelCutSkipsThoseWithoutCategoryAndSharesWithNotSet() {
        // The label is 120 characters long, and only its first 100 (sixty a's and forty b's) are
        // expected in the output.
        val label = "a".repeat(60) + "b".repeat(60)
        stats.trackEvent("play", "tap", label)
        // An event with an empty category logs nothing.
        stats.trackEvent("", "tap", "x")
        assertEquals(listOf("play {action=tap, label=${label.take(100)}}"), logged())

        stats.trackSharing(SharedStatsItem("article", "article-1", label, "mail"))
        // A share with an empty content type logs every parameter as Not Set, even the ones that
        // are not empty.
        stats.trackSharing(SharedStatsItem("", "article-1", "Bears", "mail"))
        assertEquals(listOf("share {content_type=article, item_id=article-1, item_name=${label.take(100)}, method=mail}",
                "share {content_type=Not Set, item_id=Not Set, item_name=Not Set, method=Not Set}"), logged())

        stats.trackLogin("apple"); stats.trackSearch("honey"); stats.trackSignUp("mail")
        assertEquals(listOf("login {method=apple}", "search {search_term=honey}", "sign_up {method=mail}"), logged())
    }
}
