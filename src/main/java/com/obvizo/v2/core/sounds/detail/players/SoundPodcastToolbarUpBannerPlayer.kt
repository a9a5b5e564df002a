/*
 * Styles a sound/podcast player for the toolbar up-banner layout on top of SoundPodcastPlayer.
 * initUI runs the base setup and then resizes the start and end time labels. setButtonsColor sizes
 * the button row, gives the play, forward and rewind buttons state-dependent images, and tints
 * them, the seek bar thumb and the progress track with accentColor using MULTIPLY. Each image is a
 * StateListDrawable that mixes the vector drawable with a half-opacity bitmap copy for pressed or
 * disabled looks. Both methods need a non-null context, and every view id they look up must exist
 * in the inflated layout.
 */
package com.obvizo.v2.core.sounds.detail.players

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import com.obvizo.ctfbearapp.R
import com.obvizo.v2.core.common.utils.ui.UiUtils
import com.obvizo.v2.core.data.content.DataManager
import com.obvizo.v2.core.data.languages.Languages

/**
 * Player for the Toolbar UpBanner layout
 */
class SoundPodcastToolbarUpBannerPlayer : SoundPodcastPlayer {

    constructor(context: Context?): super(context)
    constructor(context: Context?, attrs: AttributeSet?): super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr)

    override fun initUI(context: Context?, accentColor: Int) {
        super.initUI(context, accentColor)
        // res!! on the next line throws a NullPointerException when context is null.
        // getDimensionPixelSize already returns pixels, so the PX unit keeps the size from being
        // scaled a second time.
        val res = context?.resources

        // Text size
        findViewById<TextView>(R.id.player_start).setTextSize(TypedValue.COMPLEX_UNIT_PX, res!!.getDimensionPixelSize(R.dimen.sound_podcast_toolbar_duration_text_size).toFloat())
        // res needs no !! here because the res!! on the previous line smart-casts it to non-null.
        findViewById<TextView>(R.id.player_end).setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.sound_podcast_toolbar_duration_text_size).toFloat())
    }

    /**
     * Builds every drawable again on each call, and setImageDrawable and setColorFilter replace
     * the earlier ones rather than stacking on them. Like initUI, it throws through res!! when
     * context is null.
     */
    override fun setButtonsColor(context: Context?, accentColor: Int) {
        val res = context?.resources

        // Buttons container
        findViewById<LinearLayout>(R.id.buttons_container).layoutParams.height = res!!.getDimensionPixelSize(R.dimen.sound_podcast_buttons_container_height)

        // Play button
        val pauseDrawable = DataManager.getVectorDrawableFromResource(R.drawable.ic_pause_circle_24dp)

        val pauseBitmap = UiUtils.drawableToBitmap(pauseDrawable)
        val pauseBitmapDrawable = BitmapDrawable(res, pauseBitmap)
        // StateListDrawable uses the first entry whose state set matches, so the order of the
        // entries matters. { selected, pressed } has to come before { selected }, and the empty
        // set matches anything, so it has to be last. Setting isSelected switches the button
        // between the pause image and the play image.
        val drawable = StateListDrawable()
        // { selected, pressed } state : 50% opacity
        drawable.addState(intArrayOf(android.R.attr.state_selected, android.R.attr.state_pressed), UiUtils.addOpacity(pauseBitmapDrawable, 0.5f))
        // { selected } state : pause image
        drawable.addState(intArrayOf(android.R.attr.state_selected), pauseDrawable)

        val playDrawable = DataManager.getVectorDrawableFromResource(R.drawable.ic_play_circle_24dp)

        // Trace for an enabled, unselected button: while pressed, the next entry matches and shows
        // the play image at half opacity. When released, it skips the disabled entry and falls
        // through to the default play vector.
        val playBitmap = UiUtils.drawableToBitmap(playDrawable)

        // { pressed } state : 50% opacity
        drawable.addState(intArrayOf(android.R.attr.state_pressed), UiUtils.addOpacity(BitmapDrawable(res, playBitmap), 0.5f))

        // { disabled } state : transparent
        drawable.addState(intArrayOf(-android.R.attr.state_enabled), ColorDrawable(Color.TRANSPARENT))
        // { default } state : Image
        drawable.addState(intArrayOf(), playDrawable)

        val playButton = findViewById<ImageButton>(R.id.player_play)
        playButton.setImageDrawable(drawable)
        // MULTIPLY scales each channel by the accent color, so white parts of an icon take on the
        // accent color. For example, a white pixel under accent 0xFF2196F3 becomes 0xFF2196F3,
        // while transparent pixels stay transparent.
        playButton.setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY)

        // Setting the play button container size and margins
        val playButtonContainer = findViewById<RelativeLayout>(R.id.play_button_container)
        // Width and left margin are written straight into the container's existing layout params.
        // The cast on the next line needs the parent to supply MarginLayoutParams, or it throws a
        // ClassCastException.
        playButtonContainer.layoutParams.width = res.getDimensionPixelSize(R.dimen.sound_podcast_play_button_width)
        (playButtonContainer.layoutParams as ViewGroup.MarginLayoutParams).leftMargin = res.getDimensionPixelSize(R.dimen.sound_podcast_buttons_margin)

        // Other buttons
            // Forward
            val drawableForward = StateListDrawable()
            val forward = DataManager.getVectorDrawableFromResource(R.drawable.ic_skip_next_white_24dp)
            val forwardBitmap = UiUtils.drawableToBitmap(forward)
            val forwardBitmapDrawable = BitmapDrawable(res, forwardBitmap)
            // { pressed } state : 50% opacity
            drawableForward.addState(intArrayOf(android.R.attr.state_pressed), UiUtils.addOpacity(forwardBitmapDrawable, 0.5f))
            // Unlike the play button, a disabled forward button stays visible at half opacity
            // instead of turning transparent.
            drawableForward.addState(intArrayOf(-android.R.attr.state_enabled), UiUtils.addOpacity(forwardBitmapDrawable, 0.5f))
            drawableForward.addState(intArrayOf(), forward)
            val forwardButton = findViewById<ImageButton>(R.id.player_forward)
            forwardButton.contentDescription = Languages.getAccessibilitySoundNextButton()
            forwardButton.setImageDrawable(drawableForward)
            // CENTER_CROP scales the icon to fill the button bounds and trims any overflow rather
            // than leaving empty bands.
            forwardButton.scaleType = ImageView.ScaleType.CENTER_CROP
            forwardButton.setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY)
            (forwardButton.layoutParams as ViewGroup.MarginLayoutParams).leftMargin = res.getDimensionPixelSize(R.dimen.sound_podcast_buttons_margin)

            // Rewind
            val drawableRewind = StateListDrawable()
            val rewind = DataManager.getVectorDrawableFromResource(R.drawable.ic_skip_previous_white_24dp)
            val rewindBitmap = UiUtils.drawableToBitmap(rewind)
            val rewindBitmapDrawable = BitmapDrawable(res, rewindBitmap)
            // { pressed } state : 50% opacity
            drawableRewind.addState(intArrayOf(android.R.attr.state_pressed), UiUtils.addOpacity(rewindBitmapDrawable, 0.5f))
            // Rewind uses the same state order as forward, but no left margin is set for it, so it
            // keeps the margin its layout declares.
            drawableRewind.addState(intArrayOf(-android.R.attr.state_enabled), UiUtils.addOpacity(rewindBitmapDrawable, 0.5f))
            drawableRewind.addState(intArrayOf(), rewind)
            val rewindButton = findViewById<ImageButton>(R.id.player_rewind)
            rewindButton.contentDescription = Languages.getAccessibilitySoundPreviousButton()
            rewindButton.setImageDrawable(drawableRewind)
            rewindButton.scaleType = ImageView.ScaleType.CENTER_CROP
            rewindButton.setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY)

            // Thumb
            val thumb = res.getDrawable(R.drawable.sound_podcast_player_thumb)
            thumb?.setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY)
            val seekBar = findViewById<SeekBar>(R.id.player_seekbar)
            // The seek bar's progressDrawable is cast to LayerDrawable, so the layout must give
            // the bar a layer-list progress drawable, or the cast throws a ClassCastException.
            seekBar.thumb = thumb
            (seekBar.progressDrawable as LayerDrawable).setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY)
    }
}
