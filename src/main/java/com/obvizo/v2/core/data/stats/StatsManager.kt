/*
 * Groups a shared item's content type, id, name and sharing method for stats reporting.
 */
package com.obvizo.v2.core.data.stats

class StatsManager {

    /** A shared item as the stats providers report it: what was shared and how. */
    class SharedStatsItem(
        val contentType: String?,
        val itemId: String?,
        val itemName: String?,
        val method: String?
    )
}
