/*
 * Declares the contract that every statistics back end fulfils. Nothing is implemented here, so
 * each subclass supplies its own set-up and every tracking call, and each call must cope with the
 * null arguments its signature allows.
 */
package com.obvizo.v2.externalstats.core.providers

import android.app.Activity
import android.location.Location

import com.obvizo.v2.core.data.stats.StatsManager

/**
 * What a stats provider implements: its set-up, and the tracking of activities, pages, events,
 * locations and shares.
 */
abstract class AbsBaseStatsProvider {

    /**
     * Protected, so only the provider itself runs its set-up, while callers reach the tracking
     * methods alone.
     */
    protected abstract fun initProvider()

    abstract fun startTrackingStats(activity: Activity?)

    abstract fun stopTrackingStats(activity: Activity?)

    abstract fun trackPageView(pageName: String?)

    abstract fun trackEvent(category: String?, action: String?, label: String?)

    abstract fun trackLocation(location: Location?)

    abstract fun trackSharing(item: StatsManager.SharedStatsItem?)
}
