// Stands in for the maker's recyclerindicator library (not served): its GBRecyclerView, with only
// the members the project calls, built on AndroidX RecyclerView.
package com.obvizo.recyclerindicator

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

class GBRecyclerView : RecyclerView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    private val pagerSnapHelper = PagerSnapHelper()

    /** Setting it installs a horizontal LinearLayoutManager when none is set yet. */
    var gbAdapter: Adapter<*>?
        get() = adapter
        set(value) {
            ensureLayoutManager()
            adapter = value
        }

    /** CAROUSEL_PAGER_EFFECT pages horizontally, one cell per swipe. */
    var swipeHorizontalEffect: SwipeHorizontalEffect? = null
        set(value) {
            field = value
            ensureLayoutManager()
            pagerSnapHelper.attachToRecyclerView(if (value == SwipeHorizontalEffect.CAROUSEL_PAGER_EFFECT) this else null)
        }

    /**
     * Deferred to after the current event, so a scroll asked for when a touch ends is not undone
     * by the fling or snap that the same touch starts.
     */
    override fun smoothScrollToPosition(position: Int) {
        post { super.smoothScrollToPosition(position) }
    }

    private fun ensureLayoutManager() {
        if (layoutManager == null) {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        }
    }

    enum class SwipeHorizontalEffect {
        CAROUSEL_PAGER_EFFECT
    }
}
