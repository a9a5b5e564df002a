/*
 * Filters MusicService's broadcasts by section id and passes each action to the matching Listener
 * method. The action and extra names declared here are the ones the service sends.
 */
package com.obvizo.v2.core.common.music.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the stream titles MusicService broadcasts while a LIVEPLUS live stream plays, and its
 * read errors, and hands them to [listener]. Broadcasts for another section are ignored.
 */
class MetadataBroadcastReceiver(private val listener: Listener,
                                private val sectionId: String?) : BroadcastReceiver() {

    interface Listener {
        fun onStreamTitle(title: String)
        fun onStreamError()
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The ids are compared by equality, so two nulls match: a receiver with a null section
        // accepts broadcasts whose section extra is null or missing.
        if (intent.getStringExtra(EXTRA_SECTION_ID) != sectionId) {
            return
        }

        when (intent.action) {
            // A title broadcast without a title extra is dropped, and unknown actions are ignored.
            METADATA_ACTION -> intent.getStringExtra(EXTRA_TITLE)?.let { listener.onStreamTitle(it) }
            ERROR_ACTION -> listener.onStreamError()
        }
    }

    companion object {
        /**
         * Internal, so MusicService in the same module builds its intents with these exact names.
         */
        internal const val METADATA_ACTION = "com.obvizo.v2.core.common.music.player.METADATA_ACTION"
        internal const val ERROR_ACTION = "com.obvizo.v2.core.common.music.player.ERROR_ACTION"
        internal const val EXTRA_TITLE = "EXTRA_TITLE"
        internal const val EXTRA_SECTION_ID = "EXTRA_SECTION_ID"
    }
}
