/*
 * Keeps the sleep timer on one main-thread handler with one shared Runnable. Removing that
 * Runnable before posting means at most one stop is ever pending.
 */
package com.obvizo.v2.core.common.music.sleepmode.store

import android.os.Handler
import android.os.Looper
import com.obvizo.v2.core.common.music.GBSoundPlayerManager

/**
 * Sleep-mode timer: stops playback on the main thread once the time is up. Only one timer runs;
 * a new start replaces it.
 */
object SleepModeStoreDispatcher {

    private val handler = Handler(Looper.getMainLooper())

    private val stopPlayback = Runnable { GBSoundPlayerManager.stop() }

    fun startTimer(millis: Int) {
        handler.removeCallbacks(stopPlayback)
        // A value of 0 or less runs the stop on the next turn of the main loop.
        handler.postDelayed(stopPlayback, millis.toLong())
    }

    fun stopTimer() {
        handler.removeCallbacks(stopPlayback)
    }
}
