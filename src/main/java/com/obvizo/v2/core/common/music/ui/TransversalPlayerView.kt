/*
 * Shows a compact player bar: a cover image, a carousel of sound titles you can swipe sideways, a
 * progress bar, and play, pause and close buttons, all driven by GBSoundPlayerManager. After
 * inflation, initUI must be called to build the title adapter and register three forever-observers
 * on the manager: player state, current playlist and position in milliseconds. resetData removes
 * those same observers and drops the adapter. Each state change moves the playlist observer if
 * needed, scrolls the carousel, recolors the view from section settings and switches the visible
 * button. Button taps and carousel page changes call back into the manager.
 */
package com.obvizo.v2.core.common.music.ui

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.obvizo.ctfbearapp.R
import com.obvizo.recyclerindicator.GBRecyclerView
import com.obvizo.redux.ObserverStateChanges
import com.obvizo.v2.core.common.music.GBSoundPlayerManager
import com.obvizo.v2.core.common.music.PlayerSound
import com.obvizo.v2.core.common.music.PlayerState
import com.obvizo.v2.core.common.music.PlayerStatus
import com.obvizo.v2.core.common.music.SoundStreamType
import com.obvizo.v2.core.common.music.ui.transversal.adapters.TransversalPlayerSoundTitleAdapater
import com.obvizo.v2.core.common.utils.OnRecyclerPageChanged
import com.obvizo.v2.core.common.utils.Utils
import com.obvizo.v2.core.common.utils.ui.UiUtils
import com.obvizo.v2.core.common.views.GBImageView
import com.obvizo.v2.core.data.content.DataManager
import com.obvizo.v2.core.data.languages.Languages
import com.obvizo.v2.data.Settings
import com.obvizo.v2.data.SettingsConstants

import kotlinx.android.synthetic.main.transversal_player_view.view.*

import java.util.ArrayList

/**
 * Every constructor inflates the same layout into this view and creates fresh listener instances;
 * no observer is registered until initUI runs.
 */
class TransversalPlayerView:RelativeLayout {

    /**
     * X coordinate of the last ACTION_DOWN on the title carousel, written and then compared by
     * TitleSwipeListener on ACTION_UP to tell the swipe direction.
     */
    var mLastPositionX = 0f
    /**
     * Created in configureSoundTitleRecyclerView and set to null in resetData; every later call
     * goes through ?. so it does nothing after a reset.
     */
    var transversalPlayerAdapater: TransversalPlayerSoundTitleAdapater?=null
    /**
     * Scale of the progress bar. The elapsed fraction is multiplied by it, so 30 s played out of
     * 120 s gives 250.
     */
    private val MAX_PROGRESS = 1000
    /**
     * Colors chosen by refreshView from the section settings; until the first refresh they stay
     * black tint on a white background.
     */
    var uiParams = UIParams()
    /**
     * Title cell width in pixels that the adapter reads. It is handed over as read-only LiveData,
     * so only this view writes it, on the first pre-draw and in refreshView.
     */
    var soundTitleCellWidth: MutableLiveData<Int>? = MutableLiveData<Int>()
    /**
     * These listener fields are assigned in each constructor and only attached to the views in
     * initUI.
     */
    private var onPlayClickListener: OnClickListener
    private var onPauseClickListener: OnClickListener
    private var onCloseClickListener: OnClickListener
    private var onTitleSwipeListener: OnTouchListener? = null

    // Kept as fields so the same instances can be removed in resetData()
    private val playerStateObserver = onPlayerStateObserver()
    /**
     * Registered on whichever playlist LiveData the current player state holds, and moved between
     * playlists by the player state observer.
     */
    private val currentPlayListObserver = onCurrentPlayListObserver()
    private val currentSoundPositionObserver = onCurrentSoundPositionObserver()

    /**
     * Inflating with attachToRoot true makes the layout's children children of this view, which
     * the synthetic view accessors used below rely on.
     */
    constructor(context: Context?) : super(context) {

        LayoutInflater.from(context).inflate(R.layout.transversal_player_view, this, true)
        onPlayClickListener = PlayClickListener()
        onPauseClickListener = PauseClickListener()
        onCloseClickListener = CloseClickListener()
        onTitleSwipeListener = TitleSwipeListener(this)
    }

    /**
     * Same setup as the one-argument constructor; the attribute set only reaches the
     * RelativeLayout superclass.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {

        LayoutInflater.from(context).inflate(R.layout.transversal_player_view, this, true)
        onPlayClickListener = PlayClickListener()
        onPauseClickListener = PauseClickListener()
        onCloseClickListener = CloseClickListener()
        onTitleSwipeListener = TitleSwipeListener(this)
    }

    /**
     * Same setup again; attrs and defStyle only reach the superclass.
     */
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {

        LayoutInflater.from(context).inflate(R.layout.transversal_player_view, this, true)
        onPlayClickListener = PlayClickListener()
        onPauseClickListener = PauseClickListener()
        onCloseClickListener = CloseClickListener()
        onTitleSwipeListener = TitleSwipeListener(this)
    }

    /**
     * The adapter is built first because observeForever sends an already set value at once, so the
     * state observer can run refreshView and touch the adapter during this call.
     */
    fun initUI(){
        configureSoundTitleRecyclerView()
        GBSoundPlayerManager.playerStateLiveData.observeForever(playerStateObserver)
        // If the state has no value yet this does nothing, and the playlist registration is left
        // to the player state observer when a state with a new playlist id arrives.
        GBSoundPlayerManager.playerStateLiveData.value?.currentPlaylist?.observeForever(currentPlayListObserver)
        GBSoundPlayerManager.currentSoundPositionMillis.observeForever(currentSoundPositionObserver)
        transversal_play_button_container.setOnClickListener(onPlayClickListener)
        transversal_pause_button_container.setOnClickListener(onPauseClickListener)
        transversal_close_button_container.setOnClickListener(onCloseClickListener)
        // The same localized descriptions are set on both the container and the inner button, so
        // accessibility finds a label on whichever one gets focus.
        transversal_play_button_container.contentDescription = Languages.getAccessibilitySoundPlayButton()
        transversal_pause_button_container.contentDescription = Languages.getAccessibilitySoundPauseButton()
        transversal_close_button_container.contentDescription = Languages.getAccessibilityPlayerCloseButton()
        transversal_play_button.contentDescription = Languages.getAccessibilitySoundPlayButton()
        transversal_pause_button.contentDescription = Languages.getAccessibilitySoundPauseButton()
        transversal_close_button.contentDescription = Languages.getAccessibilityPlayerCloseButton()
    }

    /**
     * The adapter takes the section id held by the state at this moment; a later section change
     * does not update the adapter's section.
     */
    fun configureSoundTitleRecyclerView() {

        view_sound_title_recycler_view.swipeHorizontalEffect = GBRecyclerView.SwipeHorizontalEffect.CAROUSEL_PAGER_EFFECT
        transversalPlayerAdapater =
            TransversalPlayerSoundTitleAdapater(
                context,
                GBSoundPlayerManager.playerStateLiveData.value?.sectionId,
                soundTitleCellWidth as LiveData<Int>
            )
        view_sound_title_recycler_view.gbAdapter = transversalPlayerAdapater
        // The measured width is 0 until layout. This listener waits for the first pre-draw with a
        // positive width, then publishes the width, rebinds the cells, jumps to the current sound
        // and removes itself. It always returns true so drawing is never cancelled.
        view_sound_title_recycler_view.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (view_sound_title_recycler_view.measuredWidth > 0) {
                    soundTitleCellWidth?.value = view_sound_title_recycler_view.measuredWidth
                    transversalPlayerAdapater?.notifyDataSetChanged()
                    view_sound_title_recycler_view.scrollToPosition(GBSoundPlayerManager.getCurrentSoundIndex())
                    view_sound_title_recycler_view.viewTreeObserver.removeOnPreDrawListener(this)
                }
                return true
            }
        })
        view_sound_title_recycler_view.setOnTouchListener(onTitleSwipeListener)
        // Each page change reported by the carousel asks the manager to play the sound at that
        // index.
        view_sound_title_recycler_view.addOnScrollListener(OnRecyclerPageChanged { position ->
            GBSoundPlayerManager.playByIndex(position, true)
        })
    }

    /**
     * ObserverStateChanges passes both the previous and the new state, which the playlist id
     * comparison below needs.
     */
    private fun onPlayerStateObserver(): Observer<PlayerState> {
        return object: ObserverStateChanges<PlayerState>() {
            override fun onChanged(oldValue: PlayerState?, newValue: PlayerState?) {

                if (newValue == null) return
                // When the playlist id changes, also on stop, the shared observer moves from the
                // previous state's playlist to the one now held by the state, so it stays
                // registered there once.
                if (newValue.playlistId != oldValue?.playlistId) {
                    oldValue?.currentPlaylist?.removeObserver(currentPlayListObserver)
                    newValue.currentPlaylist.observeForever(currentPlayListObserver)
                }
                // When no sound is current, nothing below runs, so the previous title, colors and
                // buttons stay on screen.
                GBSoundPlayerManager.getCurrentSoundPlaying()?.let {

                    view_sound_title_recycler_view.scrollToPosition(GBSoundPlayerManager.getCurrentSoundIndex())
                    refreshView(newValue.sectionId, it)

                    // STOPPED shows the play button like PAUSED; LOADING hides both buttons and
                    // shows the spinner instead.
                    when (newValue.status) {
                        PlayerStatus.PLAYING -> resumePlayer()
                        PlayerStatus.PAUSED,PlayerStatus.STOPPED -> pausePlayer()
                        PlayerStatus.LOADING -> loadingPlayer()
                    }
                }
            }
        }
    }

    /**
     * An empty list is ignored, so the adapter keeps its previous titles.
     */
    private fun onCurrentPlayListObserver(): Observer<ArrayList<PlayerSound>> {

        return Observer { playlist ->
            if (!playlist.isEmpty()) {
                val sectionId = GBSoundPlayerManager.playerStateLiveData.value?.sectionId
                // LIVEPLUS sections only show the newest entry. A five-item playlist passes just
                // index 4; other services pass the whole list.
                if(Settings.getGbsettingsSectionsService(sectionId) == SettingsConstants.Service.LIVEPLUS){
                    transversalPlayerAdapater?.addListData(arrayListOf(playlist[playlist.size - 1]), true)
                }else {
                    transversalPlayerAdapater?.addListData(playlist, true)
                }
            }
        }
    }

    /**
     * Progress is whole elapsed seconds divided by the duration in seconds, times MAX_PROGRESS.
     * For a 200000 ms sound at 50700 ms: 50.7 s is truncated to 50, and 50 / 200 × 1000 = 250.
     * Because of the truncation the bar moves in one-second steps.
     */
    private fun onCurrentSoundPositionObserver(): Observer<Long> {

        return Observer { positionMillis ->

            GBSoundPlayerManager.getCurrentSoundPlaying()?.let {
                val durationInSeconds = it.duration.toFloat() / 1000
                val positionInSecondsFloat = positionMillis.toFloat() / 1000

                val positionInSeconds = (positionInSecondsFloat).toInt()

                val newProgress = ((positionInSeconds/durationInSeconds) * MAX_PROGRESS).toInt()

                // Jump directly when the position moved back, otherwise animate forward
                if (newProgress < player_progress_bar.progress) {
                    player_progress_bar.progress = newProgress
                } else {

                    val animation = ObjectAnimator.ofInt(player_progress_bar,
                        "progress", player_progress_bar.progress, newProgress)
                    // Auto-cancel makes a newer progress animator on the same bar cancel the one
                    // still running, so frequent updates don't pile up.
                    animation.setAutoCancel(true)
                    animation.start()
                }

            }
        }
    }

    /**
     * SOUND items use the section's detail-player tint with the detail mini-player background;
     * LIVE items use the mini-player tint and background. Then the layout variant is chosen and
     * colors are applied to the loader, progress bar and buttons.
     */
    private fun refreshView(sectionId: String?, sound:PlayerSound){

        when(sound.soundStreamType){

            SoundStreamType.SOUND -> {
                uiParams.tintColor = Settings.getGbsettingsSectionDetailPlayertintcolor(sectionId)
                uiParams.backgroundColor = Settings.getGbsettingsSectionDetailMiniplayerbackgroundcolor(sectionId)
                refreshSoundPlayer()
            }
            SoundStreamType.LIVE -> {
                uiParams.tintColor = Settings.getGbsettingsSectionsMiniplayertintcolor(sectionId)
                uiParams.backgroundColor = Settings.getGbsettingsSectionMiniplayerbackgroundcolor(sectionId)
                if(Settings.getGbsettingsSectionsService(sectionId) == SettingsConstants.Service.LIVEPLUS){
                    refreshLivePlusPlayer()
                }else {
                    refreshLiveClassicPlayer()
                }
            }
        }

        player_view_container.setBackgroundColor(uiParams.backgroundColor)
        // Classic live streams skip the cover and cell-width update, since
        // refreshLiveClassicPlayer has already hidden the cover.
        if(sound.soundStreamType != SoundStreamType.LIVE || Settings.getGbsettingsSectionsService(sectionId) == SettingsConstants.Service.LIVEPLUS){
            if(Utils.isStringValid(sound.thumbnail)) {
                // The placeholder is the section's default thumbnail bitmap if DataManager has it,
                // otherwise a generated solid-color bitmap.
                val placeholder = DataManager.instance().getSettingsBitmap(Settings.getGbsettingsSectionsDefaultthumbImageUrl(sectionId))
                    ?: UiUtils.generateColorBitmap(Color.parseColor("#F1F1F1"))
                DataManager.instance().loadItemImage(sound.thumbnail, iv_transversal_cover, placeholder)
            }else{
                // This runs after the layout variant set the cover VISIBLE, so a sound without a
                // valid thumbnail ends up with the cover hidden.
                iv_transversal_cover.visibility = View.GONE
            }
            // Uses the laid-out width, which is 0 before the first layout; in that case the
            // pre-draw listener sets the real width later.
            soundTitleCellWidth?.value = view_sound_title_recycler_view.width
            transversalPlayerAdapater?.notifyDataSetChanged()
        }
        // mutate() keeps the color filter on this view's drawable instead of changing the shared
        // drawable state used by other views.
        transversal_loading_bar.indeterminateDrawable.mutate().setColorFilter(uiParams.tintColor,PorterDuff.Mode.SRC_ATOP)
        refreshProgressBar()
        refreshPlayerButtons()
    }

    private fun refreshProgressBar(){

        // Mutated for the same reason as the loading bar, so the tint stays on this bar.
        player_progress_bar.progressDrawable.mutate().setColorFilter(uiParams.tintColor,PorterDuff.Mode.SRC_ATOP)
        player_progress_bar.setBackgroundColor(UiUtils.addOpacity(uiParams.tintColor,0.2f ))
        // Re-applied on every refresh so it always matches the 0 to 1000 scale used by the
        // position observer.
        player_progress_bar.max = MAX_PROGRESS
    }

    private fun refreshPlayerButtons(){

        // StateListDrawable uses the first state set that matches. The not-pressed entry uses the
        // plain tint and the pressed entry passes the tint to addOpacity with 0.5. The same
        // pattern is used for all three buttons, and new drawables are built on each refresh.
        val closeButtonBackground = StateListDrawable().apply {
            addState(intArrayOf(-android.R.attr.state_pressed), UiUtils.createColoredDrawable(DataManager.getVectorDrawableFromResource(R.drawable.transversal_player_close_button),uiParams.tintColor))
            addState(intArrayOf(android.R.attr.state_pressed), UiUtils.createColoredDrawable(DataManager.getVectorDrawableFromResource(R.drawable.transversal_player_close_button),UiUtils.addOpacity(uiParams.tintColor,0.5f)))
        }
        transversal_close_button.background = closeButtonBackground


        val playButtonBackground = StateListDrawable().apply {
            addState(intArrayOf(-android.R.attr.state_pressed), UiUtils.createColoredDrawable(DataManager.getVectorDrawableFromResource(R.drawable.transversal_player_play_button),uiParams.tintColor))
            addState(intArrayOf(android.R.attr.state_pressed), UiUtils.createColoredDrawable(DataManager.getVectorDrawableFromResource(R.drawable.transversal_player_play_button),UiUtils.addOpacity(uiParams.tintColor,0.5f)))
        }
        transversal_play_button.background = playButtonBackground

        val pauseButtonBackground = StateListDrawable().apply {
            addState(intArrayOf(-android.R.attr.state_pressed), UiUtils.createColoredDrawable(DataManager.getVectorDrawableFromResource(R.drawable.transversal_player_pause_button),uiParams.tintColor))
            addState(intArrayOf(android.R.attr.state_pressed), UiUtils.createColoredDrawable(DataManager.getVectorDrawableFromResource(R.drawable.transversal_player_pause_button),UiUtils.addOpacity(uiParams.tintColor,0.5f)))
        }
        transversal_pause_button.background = pauseButtonBackground
    }

    /**
     * Classic live shows neither progress nor cover, LIVEPLUS shows the cover without progress,
     * and plain sounds show both.
     */
    fun refreshLiveClassicPlayer(){
        player_progress_container.visibility = View.GONE
        iv_transversal_cover.visibility = View.GONE
    }

    fun refreshLivePlusPlayer(){
        player_progress_container.visibility = View.GONE
        iv_transversal_cover.visibility = View.VISIBLE
    }

    fun refreshSoundPlayer(){
        player_progress_container.visibility = View.VISIBLE
        iv_transversal_cover.visibility = View.VISIBLE
    }

    /**
     * Each of these three methods leaves exactly one of pause button, play button or loading bar
     * visible.
     */
    fun pausePlayer(){
        transversal_pause_button_container.visibility = View.GONE
        transversal_play_button_container.visibility = View.VISIBLE
        transversal_loading_bar.visibility = View.GONE
    }

    fun resumePlayer(){
        transversal_pause_button_container.visibility = View.VISIBLE
        transversal_play_button_container.visibility = View.GONE
        transversal_loading_bar.visibility = View.GONE
    }

    fun loadingPlayer(){
        transversal_pause_button_container.visibility = View.GONE
        transversal_play_button_container.visibility = View.GONE
        transversal_loading_bar.visibility = View.VISIBLE
    }

    /**
     * Consumes every touch that reaches the layout itself, so touches don't fall through to views
     * behind the player bar; child views still handle their own touches first.
     */
    override fun onTouchEvent(motionEvent: MotionEvent?): Boolean {

        return true
    }

    /**
     * Called when the finger lifts to the left of where it went down. Only when the manager is on
     * its last sound does it scroll the carousel back to the first title.
     */
    internal fun onSwipeToRight() {
        if (GBSoundPlayerManager.isOnLastSound()) {
            view_sound_title_recycler_view.smoothScrollToPosition(0)
        }
    }

    /**
     * Called when the finger lifts to the right of where it went down. On the first sound it
     * scrolls to the last title, for example index 3 of 4 items. The null check is what makes the
     * !! below hold.
     */
    internal fun onSwipeToLeft() {
        if (GBSoundPlayerManager.getCurrentSoundIndex() == 0 && transversalPlayerAdapater != null) {
            view_sound_title_recycler_view.smoothScrollToPosition(transversalPlayerAdapater?.getGBItemsCount()!! -1)
        }
    }

    /**
     * These getters expose the inner views to callers; getPlayPauseButton returns only the play
     * button, not the pause button.
     */
    fun getTitleView(): GBRecyclerView{

        return view_sound_title_recycler_view
    }

    fun getCoverImageView(): GBImageView{

        return iv_transversal_cover
    }

    fun getCloseButton(): AppCompatImageButton {

        return transversal_close_button
    }

    fun getPlayPauseButton(): AppCompatImageButton{

        return transversal_play_button
    }

    fun getProgressBar(): ProgressBar {

        return player_progress_bar
    }

    /**
     * Holds the colors chosen for the current refresh; the defaults apply until the first refresh.
     */
    data class UIParams(var tintColor:Int = Color.BLACK,
                        var backgroundColor: Int = Color.WHITE)


    /**
     * Removes the exact observer instances registered in initUI. The playlist observer is removed
     * from the playlist held by the state at this moment.
     */
    fun resetData(){
        transversalPlayerAdapater = null
        GBSoundPlayerManager.playerStateLiveData.removeObserver(playerStateObserver)
        GBSoundPlayerManager.playerStateLiveData.value?.currentPlaylist?.removeObserver(currentPlayListObserver)
        GBSoundPlayerManager.currentSoundPositionMillis.removeObserver(currentSoundPositionObserver)
    }

    /**
     * Each click listener only forwards to the manager; the view itself changes later, when the
     * player state observer receives the resulting state.
     */
    private class PlayClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            GBSoundPlayerManager.resume()
        }
    }

    private class PauseClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            GBSoundPlayerManager.pause()
        }
    }

    private class CloseClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            GBSoundPlayerManager.stop()
        }
    }

    // Wraps the title carousel around when swiping past its first or last sound
    private class TitleSwipeListener(private val playerView: TransversalPlayerView) : View.OnTouchListener {
        /**
         * Always returns false, so it only watches the gesture and the carousel still gets every
         * event and scrolls normally. If the finger lifts at the same x where it went down,
         * nothing happens.
         */
        override fun onTouch(view: View?, event: MotionEvent?): Boolean {
            if (event == null) return false
            when (event.action) {
                MotionEvent.ACTION_DOWN -> playerView.mLastPositionX = event.x
                MotionEvent.ACTION_UP -> {
                    if (event.x < playerView.mLastPositionX) {
                        playerView.onSwipeToRight()
                    } else if (event.x > playerView.mLastPositionX) {
                        playerView.onSwipeToLeft()
                    }
                }
            }
            return false
        }
    }


}
