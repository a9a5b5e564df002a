// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics, not served here):
// each logged event is written to the log with its parameters, "<event> {key=value, ...}".
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    @Suppress("DEPRECATION")
    fun logEvent(name: String, params: Bundle?) {
        val paramsText = params?.keySet()?.sorted()?.joinToString(", ") { "$it=${params.get(it)}" } ?: ""
        Log.i(TAG, "$name {$paramsText}")
    }

    /** The parameter names documented by Firebase. */
    object Param {
        const val CONTENT_TYPE = "content_type"
        const val ITEM_ID = "item_id"
        const val ITEM_NAME = "item_name"
        const val METHOD = "method"
        const val SEARCH_TERM = "search_term"
    }

    /** The event names documented by Firebase. */
    object Event {
        const val LOGIN = "login"
        const val SEARCH = "search"
        const val SHARE = "share"
        const val SIGN_UP = "sign_up"
    }

    companion object {
        const val TAG = "FirebaseAnalytics"

        private var sInstance: FirebaseAnalytics? = null

        /** The one instance of the app. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): FirebaseAnalytics {
            // This stub ignores the context, whereas the real getInstance uses it to set up
            // Analytics for the app.
            return sInstance ?: FirebaseAnalytics().also { sInstance = it }
        }
    }
}
