/*
 * Tracks one scroll gesture at a time: the first non-idle state records the centred page, and the
 * real idle state measures it again and calls back only if the page moved.
 */
package com.obvizo.v2.core.common.utils

import androidx.recyclerview.widget.RecyclerView

/**
 * Calls back with the adapter position of the page a paged RecyclerView settles on, once per
 * scroll that ends on another page than the one it started from.
 */
class OnRecyclerPageChanged(private val callback: (Int) -> Unit) : RecyclerView.OnScrollListener() {

    /**
     * Stays true through both dragging and settling, so the two states together report at most
     * once.
     */
    private var scrolling = false
    private var startPage = RecyclerView.NO_POSITION

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        // A snap helper may start settling from inside the idle dispatch, so the recycler's own
        // state decides whether the scroll has really ended.
        if (newState == RecyclerView.SCROLL_STATE_IDLE && recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
            if (scrolling) {
                scrolling = false
                val page = centeredPage(recyclerView)
                // NO_POSITION means no child is laid out or the nearest child has no adapter
                // position; nothing is reported then.
                if (page != RecyclerView.NO_POSITION && page != startPage) {
                    callback(page)
                }
            }
        } else if (newState != RecyclerView.SCROLL_STATE_IDLE && !scrolling) {
            scrolling = true
            // Taken before the content moves, so a scroll that ends on the page it began on
            // reports nothing.
            startPage = centeredPage(recyclerView)
        }
    }

    /** Adapter position of the child whose centre is nearest the recycler's centre. */
    private fun centeredPage(recyclerView: RecyclerView): Int {
        val center = recyclerView.width / 2
        var page = RecyclerView.NO_POSITION
        var bestDistance = Int.MAX_VALUE
        for (i in 0 until recyclerView.childCount) {
            val child = recyclerView.getChildAt(i)
            // Only horizontal centres are compared. For example, a width of 1080 gives a centre of
            // 540, and a child spanning 500 to 1580 has its centre at 1040, so it is 500 away.
            val distance = Math.abs((child.left + child.right) / 2 - center)
            if (distance < bestDistance) {
                bestDistance = distance
                page = recyclerView.getChildAdapterPosition(child)
            }
        }
        return page
    }
}
