/*
 * A vertical LinearLayout that inflates its own controls and colours them. The page finds the
 * controls by id and attaches the listeners.
 */
package com.obvizo.v2.core.sounds.detail.players

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import com.obvizo.ctfbearapp.R

/**
 * Sound player of the podcast detail pages: elapsed and total time around a seek bar, then
 * rewind, play/pause (with its loading spinner) and forward buttons. The page wires the controls.
 */
open class SoundPodcastPlayer : LinearLayout {

    /**
     * Every constructor inflates, so the player is built the same way from code or from XML.
     */
    constructor(context: Context?) : super(context) { inflateLayout() }
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) { inflateLayout() }
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { inflateLayout() }

    private fun inflateLayout() {
        orientation = VERTICAL
        // Passing this as root attaches the layout's views to the player, so findViewById on the
        // player reaches them.
        inflate(context, R.layout.sound_podcast_player, this)
    }

    /** Colours the player with the section's accent colour. */
    open fun initUI(context: Context?, accentColor: Int) {
        setButtonsColor(context, accentColor)
        findViewById<TextView>(R.id.player_start).setTextColor(accentColor)
        findViewById<TextView>(R.id.player_end).setTextColor(accentColor)
    }

    /** Tints the white button icons and the seek bar with the accent colour. */
    open fun setButtonsColor(context: Context?, accentColor: Int) {
        for (buttonId in intArrayOf(R.id.player_play, R.id.player_forward, R.id.player_rewind)) {
            // MULTIPLY multiplies each pixel by the colour, so white turns into the accent colour
            // and transparent stays transparent.
            findViewById<ImageButton>(buttonId).setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY)
        }
        val seekBar = findViewById<SeekBar>(R.id.player_seekbar)
        seekBar.progressDrawable.setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY)
        // The thumb can be null, so it is tinted only when present.
        seekBar.thumb?.setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY)
    }
}
