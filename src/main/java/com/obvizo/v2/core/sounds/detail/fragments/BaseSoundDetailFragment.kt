/*
 * Base for sound detail pages. A subclass sets the ids, the sound and the views, then calls the
 * configure methods. configureSoundPlayerView wires the controls to GBSoundPlayerManager.
 * updateDuration and updateProgress then copy the player's state onto the seek bar and time
 * labels.
 */
package com.obvizo.v2.core.sounds.detail.fragments

import android.graphics.Color
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obvizo.ctfbearapp.R
import com.obvizo.v2.core.ads.views.GBAdBannerView
import com.obvizo.v2.core.common.music.GBSoundPlayerManager
import com.obvizo.v2.core.common.music.PlayerSound
import com.obvizo.v2.core.data.content.DataManager
import com.obvizo.v2.core.data.models.content.GBSound
import com.obvizo.v2.core.sounds.detail.players.SoundPodcastPlayer
import com.obvizo.v2.data.Settings
import java.util.Locale

/**
 * What the sound detail pages share: the sound shown, its player joined to GBSoundPlayerManager
 * with the section's sounds as playlist, its HTML description and its full-screen image.
 */
abstract class BaseSoundDetailFragment : Fragment() {

    protected var mSectionId: String? = null
    protected var mSoundId: String? = null
    protected var mSound: GBSound? = null
    /**
     * A value of 0 or below keeps the WebView's default font size.
     */
    protected var mTextFontSize: Int = 0

    protected lateinit var mScrollView: ScrollView
    protected lateinit var mWebView: WebView
    protected lateinit var mAdView: GBAdBannerView
    protected lateinit var mPlayer: SoundPodcastPlayer
    /**
     * Set by configureSoundPlayerView. updateDuration and updateProgress use mSeekBar, so they
     * must not run before it.
     */
    protected lateinit var mPlayButton: ImageButton
    protected lateinit var mSeekBar: SeekBar
    protected lateinit var mProgressBar: ProgressBar

    protected var mHeaderImageId: String? = null
    protected var mOpenPhotoJavascriptInterface: OpenPhotoInterface? = null

    protected fun configureOpenPhotoInterface() {
        // The thumbnail url serves as the id, matching OpenPhotoInterface, which loads images by
        // url. requireContext throws if the fragment is not attached.
        mHeaderImageId = mSound?.originalThumbnail
        mOpenPhotoJavascriptInterface = OpenPhotoInterface(requireContext())
    }

    /** True when the player's current sound is the one shown on this page. */
    protected fun isSongCurrentlyPlayed(): Boolean {
        // Compares ids only. A null mSoundId is never current, even when the playing sound's id is
        // null too.
        return mSoundId != null && GBSoundPlayerManager.getCurrentSoundPlaying()?.id == mSoundId
    }

    protected fun updateDuration(sound: PlayerSound) {
        // The bar counts milliseconds. For example, a duration of 65000 gives max 65000 and the
        // end label 1:05. The Long is cast to Int.
        mSeekBar.max = sound.duration.toInt()
        mPlayer.findViewById<TextView>(R.id.player_end).text = formatTime(sound.duration)
    }

    protected fun updateProgress(millis: Long) {
        // Setting progress calls onProgressChanged with fromUser false, which rewrites
        // player_start again but does not seek.
        mSeekBar.progress = millis.toInt()
        mPlayer.findViewById<TextView>(R.id.player_start).text = formatTime(millis)
    }

    /** Wires the player's controls; the layout gives its stopped look until a state arrives. */
    protected fun configureSoundPlayerView() {
        mPlayer.initUI(context, Settings.getGbsettingsSectionDetailPlayertintcolor(mSectionId))
        mPlayButton = mPlayer.findViewById(R.id.player_play)
        mSeekBar = mPlayer.findViewById(R.id.player_seekbar)
        mProgressBar = mPlayer.findViewById(R.id.player_loading)

        // Playing the sound shown again pauses or resumes it (GBSoundPlayerManager.playPlaylist).
        mPlayButton.setOnClickListener {
            // The playlist is rebuilt from the section's current items on every tap.
            GBSoundPlayerManager.playPlaylist(mSectionId, mSectionId, getSectionSounds(), mSoundId)
        }
        mPlayer.findViewById<View>(R.id.player_forward).setOnClickListener {
            GBSoundPlayerManager.playNextSound(mSectionId, mSectionId, getSectionSounds(), mSoundId, false)
        }
        mPlayer.findViewById<View>(R.id.player_rewind).setOnClickListener {
            GBSoundPlayerManager.playPreviousSound(mSectionId, mSectionId, getSectionSounds(), mSoundId, false)
        }
        // The bar runs in milliseconds, its max being the duration.
        mSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                mPlayer.findViewById<TextView>(R.id.player_start).text = formatTime(progress.toLong())
                // Only the user's drags seek, so progress pushed by updateProgress does not send
                // the player to where it already is.
                if (fromUser) GBSoundPlayerManager.moveToPercentagePlayed(progress.toLong())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    protected fun configureWebView() {
        mWebView.setBackgroundColor(Color.TRANSPARENT)
        if (mTextFontSize > 0) mWebView.settings.defaultFontSize = mTextFontSize
        // Loaded as HTML with no base URL. A null sound or description gives an empty page.
        mWebView.loadDataWithBaseURL(null, mSound?.description ?: "", "text/html", "UTF-8", null)
    }

    /** Parallax: the thumbnail moves at half the scroll speed inside its clipping container. */
    protected fun setOnScrollCallListener() {
        val scrollView = mScrollView
        val thumb = scrollView.findViewById<ImageView>(R.id.view_sound_thumb)
        scrollView.viewTreeObserver.addOnScrollChangedListener {
            // For example, a scrollY of 200 moves the thumbnail down 100, so it appears to scroll
            // only 100 while the content scrolls 200.
            thumb.translationY = scrollView.scrollY / 2f
        }
    }

    private fun getSectionSounds(): List<PlayerSound> {
        // Keeps only GBSound items, in the section's order, and turns each into a PlayerSound with
        // id, title, thumbnail and stream url.
        return DataManager.instance().getSectionItems(mSectionId).filterIsInstance<GBSound>()
                .map { PlayerSound(it.id, it.title, it.originalThumbnail, it.streamUrl) }
    }

    /** m:ss, e.g. 65000 ms gives 1:05. */
    private fun formatTime(millis: Long): String {
        val seconds = millis / 1000
        // Integer division truncates and minutes are not wrapped. For example, 65999 ms gives 1:05
        // and 3661000 ms gives 61:01.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
    }
}
