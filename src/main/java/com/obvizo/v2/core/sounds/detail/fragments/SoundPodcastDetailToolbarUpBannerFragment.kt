/*
 * Shows the detail page of one podcast sound in a section. The sound is looked up in the details
 * cache by the id passed in the arguments, and its cover, title, optional date, player, web
 * content and ad banner are bound once the view exists. For a non-transparent navbar, onCreateView
 * shifts the content below the collapsed navbar. Player controls follow the shared
 * GBSoundPlayerManager LiveData streams for the lifetime of the view: full state and progress
 * apply only while this sound is the one playing, and stop or finish signals reset the controls.
 */
package com.obvizo.v2.core.sounds.detail.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import com.obvizo.ctfbearapp.R
import com.obvizo.v2.CommonConstants
import com.obvizo.v2.core.common.music.GBSoundPlayerManager
import com.obvizo.v2.core.common.music.PlayerState
import com.obvizo.v2.core.common.music.PlayerStatus
import com.obvizo.v2.core.common.music.SoundEventData
import com.obvizo.v2.core.common.music.SoundEventType
import com.obvizo.v2.core.common.navbar.utils.NavbarUtils
import com.obvizo.v2.core.common.utils.Utils
import com.obvizo.v2.core.common.utils.ui.UiUtils
import com.obvizo.v2.core.common.views.GBTextView
import com.obvizo.v2.core.data.content.DataManager
import com.obvizo.v2.core.data.languages.Languages
import com.obvizo.v2.core.data.models.content.GBSound
import com.obvizo.v2.data.Settings

class SoundPodcastDetailToolbarUpBannerFragment : BaseSoundDetailFragment() {

    /**
     * Arguments come from newInstance. getInt never returns null, so each throw fires only when
     * the arguments bundle is missing. The cast throws if the cache has no item for the id or the
     * item is not a GBSound, so the sound must be cached before this fragment is created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mSectionId = arguments?.getString("section_id")

        arguments?.getInt("subsection_index") ?: throw NullPointerException()

        mSoundId = arguments?.getString("sound_id")
        mTextFontSize = arguments?.getInt("text_size") ?: throw NullPointerException()
        mSound = DataManager.instance().getItemFromCacheForDetails(mSoundId) as GBSound

        configureOpenPhotoInterface()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val lRootView = inflater.inflate(R.layout.sound_podcast_detail_toolbarup_banner_fragment, container, false)

        val mainContainer = lRootView?.findViewById<RelativeLayout>(R.id.view_main_container)
        // A non-transparent navbar gives the container a top margin equal to the navbar's
        // collapsed height, so the container starts below it; a transparent navbar leaves the
        // layout margin as it is.
        if (NavbarUtils.isNavbarTransparent(mSectionId).not()) {
            // The cast requires the container's parent to be a LinearLayout; a missing container
            // also fails here, because null cannot be cast to a non-null type.
            val containerLayoutParams: LinearLayout.LayoutParams = mainContainer?.layoutParams as LinearLayout.LayoutParams
            containerLayoutParams.topMargin = NavbarUtils.getCollapsedNavbarHeight(mSectionId)
            mainContainer.layoutParams = containerLayoutParams
        }

        return lRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before mScrollView is used below.
        initBaseViews()
        // The observers are bound to viewLifecycleOwner, so they are removed with the view and
        // receive their first values only once the view lifecycle has started, after this method
        // returns.
        initObservers()
        mScrollView.setBackgroundColor(UiUtils.addOpacity(Settings.getGbsettingsSectionDetailListbackgroundcolor(mSectionId), Settings.getGbsettingsSectionDetailListbackgroundopacity(mSectionId)))

        configureSoundImageDisplay()
        requireView().findViewById<GBTextView>(R.id.view_sound_title)
                .setGBSettingsFont(Settings.getGbsettingsSectionDetailTitlefont(mSectionId))
        requireView().findViewById<GBTextView>(R.id.view_sound_title).text = mSound?.title
        // The date is set only when the section shows info; otherwise the date view keeps what the
        // layout gives it.
        if (Settings.getGbsettingsSectionsDetailShowInfo(mSectionId)) {
            requireView().findViewById<GBTextView>(R.id.view_sound_date)
                    .setGBSettingsFont(Settings.getGbsettingsSectionDetailSubtitlefont(mSectionId))
            requireView().findViewById<GBTextView>(R.id.view_sound_date).text =
                    mSound?.getFormattedDate(CommonConstants.DATE_OUTPUT_FORMATTER_GB_DATETXT4, mSound?.date)
        }

        configureSoundPlayerView()
        configureWebView()
        setOnScrollCallListener()
    }

    private fun initBaseViews() {
        mScrollView = requireView().findViewById(R.id.view_scrollview)
        mWebView = requireView().findViewById(R.id.view_webview)
        mAdView = requireView().findViewById(R.id.ad_view)
        mAdView.initializeAdBanner(mSectionId)
        mPlayer = requireView().findViewById(R.id.view_sound_player)
    }

    private fun initObservers() {
        with(GBSoundPlayerManager) {
            playerStateLiveData.observe(viewLifecycleOwner, object : Observer<PlayerState> {
                override fun onChanged(playerState: PlayerState?) {
                    // Only the sound the manager is currently playing gets the full state. For any
                    // other sound, only a STOPPED status is applied, so this player resets when
                    // playback stops; a null state reaching that branch throws on the !!.
                    if (isSongCurrentlyPlayed()) {
                        updatePlayerState(playerState)
                    } else playerState!!.status.let {
                        if (it == PlayerStatus.STOPPED) {
                            updatePlayerStatus(it)
                        }
                    }
                }
            })

            currentSoundPositionMillis.observe(viewLifecycleOwner, object : Observer<Long> {
                override fun onChanged(timeMillis: Long?) {
                    // Progress moves only for the sound being played; a null position throws.
                    if (isSongCurrentlyPlayed()) updateProgress(timeMillis!!)
                }
            })

            soundEventDispatcherLiveData.observe(viewLifecycleOwner, object : Observer<SoundEventData> {
                override fun onChanged(soundEventData: SoundEventData?) {
                    soundEventData?.let {
                        // A finished event resets the controls without checking which sound
                        // finished.
                        if (soundEventData.eventType == SoundEventType.SOUND_FINISHED)
                            updatePlayerStatus(PlayerStatus.STOPPED)
                    }
                }
            })
        }
    }

    private fun configureSoundImageDisplay() {
        mSound ?: throw NullPointerException()

        // Without a valid thumbnail the image is hidden, and no load, border or zoom click is set
        // up.
        if (Utils.isStringValid(mSound!!.originalThumbnail).not()) {
            requireView().findViewById<ImageView>(R.id.view_sound_thumb).visibility = View.GONE
            return
        }

        if (Settings.getGbsettingsSectionDetailCoverbordersenabled(mSectionId)) {
            requireView().findViewById<ImageView>(R.id.view_sound_thumb).setBackgroundColor(
                    UiUtils.addOpacity(Settings.getGbsettingsSectionDetailPlayertintcolor(mSectionId), 0.25f))
        }

        DataManager.instance().loadItemImage(mSound!!.originalThumbnail, requireView().findViewById<ImageView>(R.id.view_sound_thumb),
                DataManager.instance().getSettingsBitmap(Settings.getGbsettingsSectionsDefaultthumbImageUrl(mSectionId)))

        // The accessibility label and the zoom click are attached only for a non-empty thumbnail
        // URL.
        if (mSound?.originalThumbnail?.isNotEmpty() == true) {
            requireView().findViewById<ImageView>(R.id.view_sound_thumb).apply {
                contentDescription = Languages.getAccessibilitySoundZoomImageButton()
            }

            requireView().findViewById<ImageView>(R.id.view_sound_thumb).setOnClickListener { view ->
                if (!Settings.getGbsettingsSectionDetailDisableDiaporama(mSectionId)) {
                    // Pixels are converted to dp by dividing by the density. With density 2.0,
                    // tops of 10, 100, 40 and 50 px give an absoluteTop of 100, and a view 300 px
                    // tall gives a displayHeight of 150. The parent casts require three enclosing
                    // ViewGroups.
                    val lMetrics = resources.displayMetrics
                    val screenDensity: Float = lMetrics.density
                    // The photo interface is read when the click happens, and a null one throws.
                    val openPhotoInterface = mOpenPhotoJavascriptInterface ?: throw NullPointerException()
                    // Top offset of the thumbnail summed over its three enclosing containers, in dp
                    val absoluteTop = Math.round((view.top + (view.parent as ViewGroup).top + (view.parent.parent as ViewGroup).top
                            + (view.parent.parent.parent as ViewGroup).top) / screenDensity)
                    val displayHeight = Math.round((view.height) / screenDensity)

                    // The gallery receives the header image id, true, and the computed dp top and
                    // height; the last two arguments are always 0.
                    openPhotoInterface.showDetailGalleryImage(
                            mHeaderImageId,
                            true, absoluteTop, displayHeight, 0, 0)
                }
            }

        }
    }

    private fun updatePlayerState(playerState: PlayerState?) {
        playerState?.let {
            with(GBSoundPlayerManager) {
                // Nothing changes when the manager has no current sound; otherwise the duration is
                // refreshed before the status.
                getCurrentSoundPlaying()?.let { soundPlaying ->
                    updateDuration(soundPlaying)
                    updatePlayerStatus(playerState.status)
                }
            }
        }
    }

    /**
     * Only PLAYING selects the play button and sets the pause label. Only LOADING disables the
     * button and shows the progress bar, and it leaves the content description unchanged. STOPPED
     * and LOADING both disable seeking, but only STOPPED rewinds the seek bar to 0, so PAUSED
     * keeps its position.
     */
    private fun updatePlayerStatus(status: PlayerStatus) {
        when (status) {
            PlayerStatus.STOPPED -> {
                mPlayButton.isSelected = false
                mPlayButton.isEnabled = true
                mSeekBar.isEnabled = false
                mProgressBar.visibility = View.GONE
                mSeekBar.progress = 0
                mPlayButton.contentDescription = Languages.getAccessibilitySoundPlayButton()
            }
            PlayerStatus.PAUSED -> {
                mPlayButton.isSelected = false
                mPlayButton.isEnabled = true
                mSeekBar.isEnabled = true
                mProgressBar.visibility = View.GONE
                mPlayButton.contentDescription = Languages.getAccessibilitySoundPlayButton()
            }
            PlayerStatus.PLAYING -> {
                mPlayButton.isSelected = true
                mPlayButton.isEnabled = true
                mSeekBar.isEnabled = true
                mProgressBar.visibility = View.GONE
                mPlayButton.contentDescription = Languages.getAccessibilitySoundPauseButton()
            }
            PlayerStatus.LOADING -> {
                mPlayButton.isEnabled = false
                mPlayButton.isSelected = false
                mSeekBar.isEnabled = false
                mProgressBar.visibility = View.VISIBLE
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Only the sound's id is stored, because onCreate resolves the sound from the details
         * cache; the keys must match the ones onCreate reads.
         */
        fun newInstance(sectionId: String?, sound: GBSound, textSize: Int, subSectionIndex: Int): SoundPodcastDetailToolbarUpBannerFragment {
            return SoundPodcastDetailToolbarUpBannerFragment().apply {
                arguments = Bundle().apply {
                    putString("section_id", sectionId)
                    putInt("subsection_index", subSectionIndex)
                    putString("sound_id", sound.id)
                    putInt("text_size", textSize)
                }
            }
        }
    }
}
