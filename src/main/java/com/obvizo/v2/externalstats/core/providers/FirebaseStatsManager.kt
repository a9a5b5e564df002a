/*
 * Sends app analytics to Firebase Analytics through a process-wide singleton stats provider.
 * initProvider creates the FirebaseAnalytics instance only when the google_app_id string passes
 * isFirebaseConfigured. Until then mFirebaseAnalytics stays null and every tracking method returns
 * without logging. Events, shares, logins, searches and sign-ups become Bundles of parameters;
 * activity start and stop, page views and locations are accepted and ignored. Event labels and
 * shared item names go through helperFormatLabelString to fit within 100 characters.
 */
package com.obvizo.v2.externalstats.core.providers

import android.app.Activity
import android.location.Location
import android.os.Bundle

import com.obvizo.ctfbearapp.R
import com.obvizo.v2.GBApplication
import com.obvizo.v2.core.common.utils.Utils
import com.obvizo.v2.core.data.stats.StatsManager
import com.obvizo.v2.core.users.data.GBApiUserManager
import com.google.firebase.analytics.FirebaseAnalytics

object FirebaseStatsManager :
    AbsBaseStatsProvider() {

    /**
     * Every tracking method reads this; only initProvider assigns it, and outside code can read it
     * but not set it.
     */
    var mFirebaseAnalytics: FirebaseAnalytics? = null
        private set

    private const val VALUE_NOTSET = "Not Set"

    public override fun initProvider() {
        // The null check makes repeated calls keep the first instance. While the app id is not
        // configured, nothing is created, so a later call can still try again.
        if (mFirebaseAnalytics == null && isFirebaseConfigured()) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(GBApplication.getAppContext())
        }
    }

    override fun startTrackingStats(activity: Activity?) {
    }
    override fun stopTrackingStats(activity: Activity?) {
    }

    override fun trackPageView(pageName: String?) {
    }

    override fun trackEvent(category: String?, action: String?, label: String?) {
        // Nothing is logged for commerce API users, or when Utils.areStringValid rejects category
        // or label. action is not checked and may be stored as null.
        if (mFirebaseAnalytics != null && !GBApiUserManager.isCommerceAPI() && Utils.areStringValid(category, label)) {
            val params = Bundle().apply {
                putString("label", helperFormatLabelString(label!!))
                putString("action", action)
            }

            // The !! is needed because a mutable object property cannot be smart-cast after its
            // null check.
            mFirebaseAnalytics!!.logEvent(category!!, params)
        }
    }

    override fun trackLocation(location: Location?) {
    }

    /**
     * Tracks share actions for the specified item
     */
    override fun trackSharing(item: StatsManager.SharedStatsItem?) {
        if (mFirebaseAnalytics != null && item != null){
            val params = Bundle().apply {
                // All four parameters depend only on contentType. If it fails isStringValid, each
                // one becomes VALUE_NOTSET. Otherwise itemId, itemName and method are passed as
                // they are, without their own check.
                putString(FirebaseAnalytics.Param.CONTENT_TYPE, if (Utils.isStringValid(item.contentType)) item.contentType else VALUE_NOTSET)
                putString(FirebaseAnalytics.Param.ITEM_ID, if (Utils.isStringValid(item.contentType)) item.itemId else VALUE_NOTSET)
                putString(FirebaseAnalytics.Param.ITEM_NAME, if (Utils.isStringValid(item.contentType)) helperFormatLabelString(item.itemName) else VALUE_NOTSET)
                putString(FirebaseAnalytics.Param.METHOD, if (Utils.isStringValid(item.contentType)) item.method else VALUE_NOTSET)
            }

            mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SHARE, params)
        }
    }

    /**
     * Tracks a login with the given method
     */
    fun trackLogin(method: String) {
        if (mFirebaseAnalytics != null) {
            val params = Bundle().apply {
                putString(FirebaseAnalytics.Param.METHOD, method)
            }

            mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.LOGIN, params)
        }
    }

    /**
     * Tracks when user performs a search
     */
    fun trackSearch(searchTerms: String) {
        if (mFirebaseAnalytics != null) {
            val params = Bundle().apply {
                putString(FirebaseAnalytics.Param.SEARCH_TERM, searchTerms)
            }

            mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SEARCH, params)
        }
    }

    /**
     * Tracks a sign up with the given method
     */
    fun trackSignUp(method: String) {
        if (mFirebaseAnalytics != null) {
            val params = Bundle().apply {
                putString(FirebaseAnalytics.Param.METHOD, method)
            }

            mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SIGN_UP, params)
        }
    }

    /**
     * Checks if the google_app_id resource holds a valid value
     * rather than the placeholder
     */
    private fun isFirebaseConfigured(): Boolean {
        // Returns false for an invalid id or for the placeholder value, so initProvider creates no
        // analytics instance in that case.
        val googleAppId = GBApplication.getAppContext().resources
                                                        .getString(R.string.google_app_id)
        return Utils.isStringValid(googleAppId)
                && !googleAppId.contentEquals("000000000")
    }

    /**
     * Formats a label entry to conform to firebase requirements,
     * such as: having a maximum length of 100 chars.
     */
    fun helperFormatLabelString(label: String?): String? {
        // Null or invalid labels come back unchanged, and only labels longer than 100 UTF-16
        // characters are cut. For example, a 150-character label keeps indices 0 to 99, while one
        // of exactly 100 is left as it is.
        var formatedLabel = label
        if(Utils.isStringValid(label)) {
            if (label!!.length > 100) {
                formatedLabel = label.substring(0, 100)
            }
        }

        return formatedLabel
    }
}
