/*
 * Keeps one shared record of audio playback and drives the MusicService media browser service
 * through a media controller. Callers such as playPlaylist, play, nextSound or stop change a
 * PlayerState held in LiveData, then send transport commands or custom actions carrying a Bundle
 * that describes the playlist. The controller callback reports buffering, playing, paused, stopped
 * and metadata changes back, and these rewrite the same PlayerState. Most state changes pass
 * through updatePlayerStateData, which turns differences between the old and new state into
 * SoundEventData events. Requests made before the browser connects only store the wanted sound and
 * start connecting, and initMediaController plays it once connected.
 */
package com.obvizo.v2.core.common.music

import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.obvizo.v2.GBApplication
import com.obvizo.v2.core.common.music.sleepmode.store.SleepModeStoreDispatcher
import com.obvizo.v2.core.common.music.utils.MetadataBroadcastReceiver
import com.obvizo.v2.core.common.utils.GBLog
import com.obvizo.v2.core.common.utils.Utils
import com.obvizo.v2.data.Settings
import com.obvizo.v2.data.SettingsConstants

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Kotlin object, so every caller shares one instance and its state. Methods that assign
 * LiveData.value must run on the main thread, because setValue rejects other threads.
 */
internal object GBSoundPlayerManager {

    private val TAG = GBSoundPlayerManager::class.java.simpleName

    /**
     * Key names for entries in PlayerState.metadata; this file writes only METADATA_TITLE_SONG.
     */
    val METADATA_LIVEPLUS_LIST = "METADATA_LIVEPLUS_LIST"
    val METADATA_TITLE_SONG = MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE

    /**
     * Non-null only while a receiver is registered for a LIVEPLUS section; addPlaylistSounds
     * clears it each time it runs.
     */
    private var metadataBroadcastReceiver: MetadataBroadcastReceiver? = null
    /**
     * Set to true only by initMediaController after the browser connects, and never set back in
     * this file.
     */
    private var isInitialized: Boolean = false
    /**
     * Set by play and playPlaylist when they run before connection, and read by
     * initMediaController to decide whether to start the stored sound.
     */
    private var tempPlaySoundAfterInit: Boolean = false

    /**
     * First bound to the local session in initManager, so commands sent before connection have a
     * target, then replaced by a controller on the service's session token.
     */
    private var sysMediaController: MediaControllerCompat? = null
    /**
     * Local session used only to build that first controller.
     */
    private var sysMediaSession: MediaSessionCompat? = null
    /**
     * Non-null from the start of initManager until a connection failure.
     */
    private var sysMediaBrowser: MediaBrowserCompat? = null

    /**
     * Built when the object is first used; its plain Handler() binds to that thread's Looper, so
     * the object must first be touched on a thread that has one.
     */
    private val timerProgressHandler = TimeProgressHandler()

    /**
     * Registered on both the local and the service controller, and it maps service playback states
     * onto PlayerStatus.
     */
    private val mediaControllerCallback = object : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            super.onPlaybackStateChanged(state)

            // Other states, such as error or none, and a null state match no branch, so the stored
            // status stays as it was.
            when (state?.state) {
                PlaybackStateCompat.STATE_BUFFERING ->
                    updatePlayerStatus(PlayerStatus.LOADING)
                PlaybackStateCompat.STATE_PLAYING ->
                    updatePlayerStatus(PlayerStatus.PLAYING)
                PlaybackStateCompat.STATE_PAUSED ->
                    updatePlayerStatus(PlayerStatus.PAUSED)
                PlaybackStateCompat.STATE_STOPPED ->
                    updatePlayerStatus(PlayerStatus.STOPPED)
            }
        }

        override fun onAudioInfoChanged(info: MediaControllerCompat.PlaybackInfo?) {
            super.onAudioInfoChanged(info)
        }

        override fun onQueueTitleChanged(title: CharSequence?) {
            super.onQueueTitleChanged(title)
        }

        override fun onQueueChanged(queue: MutableList<MediaSessionCompat.QueueItem>?) {
            super.onQueueChanged(queue)
        }

        // Bundle.getLong returns 0 when no duration is present, so a stream without one stores a
        // duration of 0.
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            super.onMetadataChanged(metadata)

            val title: String? = metadata!!.bundle.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
            val mediaId: String? = metadata.bundle.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
            val duration: Long = metadata.bundle.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)

            // Runs before the duration update so that the duration is stored on the sound the
            // service just reported, not on the previous one.
            mediaId?.let  { updateCurrentSoundId(mediaId)}
            updateDurationCurrentSound(duration)

            // Starts from the current metadata map so keys set elsewhere, such as by the Icecast
            // listener, are kept and only the title entry is replaced.
            var newMetadata = hashMapOf<String, Any>()

            if (playerStateLiveData.value != null
                    && playerStateLiveData.value?.metadata != null) {
                newMetadata = playerStateLiveData.value?.metadata!!
            }
            if (title != null) {
                newMetadata[METADATA_TITLE_SONG] = title
            }

            updateMetaDataState(newMetadata)

            GBLog.d(TAG, "onMetadataChanged: Title: $title mediaId: $mediaId duration: $duration")
        }
    }

    /**
     * Single source of truth for playback; callers outside this package see it only through
     * playerStateLiveData.
     */
    internal val playerStateData = MutableLiveData<PlayerState>()

    val playerStateLiveData: LiveData<PlayerState>
        get() = playerStateData

    /**
     * Written by the progress timer with postValue, so it can be updated from any thread.
     */
    private val _currentSoundPositionMillis = MutableLiveData<Long>()

    val currentSoundPositionMillis: LiveData<Long>
        get() = _currentSoundPositionMillis

    /**
     * Active observers receive each value in turn, but an observer that becomes active later
     * receives only the latest, so back-to-back events can collapse into the last one.
     */
    private val _soundEventDispatcher = MutableLiveData<SoundEventData>()

    val soundEventDispatcherLiveData: LiveData<SoundEventData>
        get() = _soundEventDispatcher

    /**
     * Seeds all three LiveData values, so the many !! reads of playerStateData.value find a state.
     * No event is sent here, because updatePlayerStateData has no earlier state to compare
     * against.
     */
    init {
        updatePlayerStateData(PlayerState())
        _currentSoundPositionMillis.value = 0L
        _soundEventDispatcher.value = SoundEventData(SoundEventType.NOTHING_PLAYING)
    }

    fun initManager() {
        // sysMediaBrowser is set before connect() completes, so repeated calls made while waiting
        // for onConnected do not create a second session or browser. A failed connection clears it,
        // so the next call connects again.
        if (!isInitialized && sysMediaBrowser == null) {
            // Media-button and transport-control flags are set on the local session before the
            // controller is created from it.
            sysMediaSession = MediaSessionCompat(GBApplication.getAppContext(), TAG)
            sysMediaSession?.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
            sysMediaController = MediaControllerCompat(GBApplication.getAppContext(), sysMediaSession!!)
            sysMediaController?.registerCallback(mediaControllerCallback)

            // Connection results arrive in mediaBrowserConnectionCallback; only onConnected
            // finishes initialization.
            sysMediaBrowser = MediaBrowserCompat(GBApplication.getAppContext(),
                    ComponentName(GBApplication.getAppContext(), MusicService::class.java),
                    mediaBrowserConnectionCallback,
                    null)
            sysMediaBrowser?.connect()
        }
    }

    private fun initTransversalPlayerUI() {
        val playerState: PlayerState? = playerStateData.value
        if (playerState?.sectionId != null) {

        }
    }

    private val mediaBrowserConnectionCallback = object: MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            super.onConnected()

            // The session token is read here because it is only available once the browser is
            // connected.
            initMediaController(sysMediaBrowser?.sessionToken!!)
        }

        override fun onConnectionSuspended() {
            super.onConnectionSuspended()
        }

        override fun onConnectionFailed() {
            super.onConnectionFailed()
            GBLog.e(TAG, "Something happened on connecting the MediaBrowserConnection")
            sysMediaBrowser = null
        }
    }

    /**
     * Swaps the callback from the local controller to one bound to the service session, so each
     * event arrives once. It also marks the manager initialized, and then starts the stored sound
     * if a request is pending.
     */
    private fun initMediaController(token: MediaSessionCompat.Token) {
        sysMediaController?.unregisterCallback(mediaControllerCallback)
        sysMediaController = MediaControllerCompat(GBApplication.getAppContext(), token)
        sysMediaController?.registerCallback(mediaControllerCallback)

        // Must come before the play call below, so that play takes its initialized branch instead
        // of calling initManager again.
        isInitialized = true

        // A pending play runs only if a playlist id is set and playingSoundId matches a sound in
        // the current playlist.
        val playerState: PlayerState? = playerStateData.value
        if (tempPlaySoundAfterInit && playerState != null && !playerState.playlistId.isNullOrEmpty() &&
                getCurrentSoundPlaying() != null) {
            play(getCurrentSoundPlaying()?.id)
        }
    }

    /**
     * Stores a playlist and tells the service, but only when playlistId differs from the stored
     * one. For example, calling it twice with the same id changes nothing beyond unregistering the
     * metadata receiver.
     */
    fun addPlaylistSounds(sectionId: String?,
                          playlistId: String?,
                          listSounds: List<PlayerSound>?,
                          soundId: String?,
                          replace: Boolean,
                          fromBookmarks: Boolean) {
        // Runs for every call, so a LIVEPLUS receiver is always dropped. playLivePlaylist
        // registers it again afterwards.
        unregisterIcecastMetadatReceiver()

        val newPlayerState = playerStateData.value!!.copy()
        // Compared before sectionId is overwritten below, so it reflects the section that was
        // active before this call.
        val changedPlaylist = sectionId != newPlayerState.sectionId

        //Check if is the same playlist to avoid sending information to the MusicService
        if (playlistId != newPlayerState.playlistId ) {
            newPlayerState.playlistId = playlistId
            newPlayerState.sectionId  = sectionId

            // With replace and a null list the playlist becomes empty; without replace and with a
            // null list the old tracks stay.
            if (listSounds != null) {
                //Should replace all tracks on playlist
                if (replace) {
                    newPlayerState.currentPlaylist.value = ArrayList(listSounds)
                    newPlayerState.playingSoundId = null
                } else {
                    //Append the tracks to the current playlist
                    newPlayerState.currentPlaylist.value!!.addAll(listSounds)
                }
            } else if (replace) {
                newPlayerState.currentPlaylist.value = ArrayList()
            }

            // The new playlist starts as STOPPED with cleared metadata. soundId then overrides the
            // null set in the replace branch.
            newPlayerState.metadata.clear()
            newPlayerState.status = PlayerStatus.STOPPED
            newPlayerState.playingSoundId = soundId
            newPlayerState.fromBookmark  = fromBookmarks

            // The state is stored before the Bundle is built, because getBundleForMusicService
            // reads playerStateData.value rather than the local copy.
            updatePlayerStateData(newPlayerState)
            sysMediaController?.transportControls?.sendCustomAction("ACTION_SEND_PLAYLIST",
                    getBundleForMusicService())

            if (changedPlaylist) {
                initTransversalPlayerUI()
            }
        }
    }

    /**
     * Returns the position of playingSoundId in the playlist, -1 when that id is not in it, and 0
     * when no sound is set. For [a, b, c], playing b gives 1, playing x gives -1 and none gives 0.
     */
    fun getCurrentSoundIndex(): Int {
        val playerState = playerStateData.value!!
        var i = 0


        if (playerState.playingSoundId != null) {
            playerState.currentPlaylist.value!!.forEach {
                if(it.id == playerState.playingSoundId) {
                    return i
                }
                i++
            }

            return -1
        }

        return 0
    }

    /**
     * Assigns the value directly, so no sound events are sent and the service is not told about
     * the new list.
     */
    fun updatePlaylistSounds(listSounds: ArrayList<PlayerSound>) {
        val newPlayerState = playerStateData.value!!.copy()
        newPlayerState.currentPlaylist.value = listSounds
        playerStateData.value = newPlayerState
    }

    /**
     * Builds the extras sent with ACTION_SEND_PLAYLIST and playFromMediaId from the currently
     * stored state, including the loop option.
     */
    private fun getBundleForMusicService() : Bundle {
        val playerState: PlayerState = playerStateData.value!!
        val bundle = Bundle()

        // Track ids are added only for a non-empty playlist, and the media id only when
        // playingSoundId is found in it.
        if (!getPlaylistSoundIds().isEmpty()) {
            bundle.putStringArrayList("BUNDLE_PLAYLIST_TRACKS_IDS", getPlaylistSoundIds())
        }

        bundle.putString("BUNDLE_SECTION_ID", playerState.sectionId)
        bundle.putString("BUNDLE_PLAYLIST_ID", playerState.playlistId)

        if (getCurrentSoundPlaying() != null) {
            bundle.putString("BUNDLE_MEDIA_ID", getCurrentSoundPlaying()?.id)
        }

        bundle.putBoolean("BUNDLE_IS_BOOKMARK", playerState.fromBookmark)
        bundle.putBoolean("BUNDLE_IS_PLAYLIST_LOOP", playerState.options.loop)


        return bundle
    }

    /**
     * Ids come back in playlist order; the stored playlist value is expected to be non-null.
     */
    fun getPlaylistSoundIds(): ArrayList<String> {
        var listIds = ArrayList<String>()

        playerStateData.value?.currentPlaylist?.value!!.forEach {
            listIds.add(it.id)
        }

        return listIds
    }

    /**
     * The section id serves as both the live playlist's only sound and the sound to play.
     */
    fun playLivePlaylist(sectionId: String, playlistId: String?) {
        playPlaylist(sectionId, playlistId,
                GBSoundDataParser.createLiveRadioPlaylist(sectionId),
                sectionId)

        // Registration follows playPlaylist because addPlaylistSounds unregisters any receiver and
        // stores the sectionId that registerIcecastMetadatReceiver reads.
        val service = Settings.getGbsettingsSectionsService(sectionId)
        if (service != null && service == SettingsConstants.Service.LIVEPLUS) {
            registerIcecastMetadatReceiver()
        }
    }


    /**
     * Method allows to set a playlist of sound and play one
     */
    fun playPlaylist(sectionId: String?,
                playlistId: String?,
                listSounds: List<PlayerSound>?,
                soundIdToPlay: String?,
                fromBookmark: Boolean = false) {
        //Stopping Sleep Mode timer if is a playlist of diff source
        if (playlistId != playerStateLiveData.value?.playlistId &&
                Settings.getGbsettingsSectionsService(sectionId) != SettingsConstants.Service.LIVEPLUS) {
            // LIVEPLUS sections keep a running sleep timer even when the playlist changes.
            SleepModeStoreDispatcher.stopTimer()
        }

        // Always replaces the tracks. If playlistId is unchanged, addPlaylistSounds returns
        // without touching the state.
        addPlaylistSounds(sectionId,
                playlistId,
                listSounds,
                soundIdToPlay,
                true,
                fromBookmark)

        // Before connection, the sound id already stored by addPlaylistSounds is what
        // initMediaController later plays.
        if (!isInitialized) {
            tempPlaySoundAfterInit = true
            initManager()
        } else {
            val soundToPlay = getCurrentSoundPlaying()

            // A new playlist is stored as STOPPED, so it always reaches play. Only the same
            // playlist and sound can toggle: PLAYING pauses, PAUSED resumes and LOADING calls play
            // again.
            if (soundToPlay?.id == soundIdToPlay &&
                    playerStateData.value?.status != PlayerStatus.STOPPED) {
                //Same sound requested again: toggle between pause and resume
                GBLog.d(TAG, "Tried to play the same sound that is currently " +
                        "playing, so was considered the intention of pausing the sound")

                when (playerStateData.value?.status) {
                    PlayerStatus.PLAYING -> pause()
                    PlayerStatus.PAUSED  -> resume()
                    else -> play(soundIdToPlay)
                }
            } else {
                play(soundIdToPlay)
            }
        }
    }

    /**
     * Has three outcomes. Before connection it stores the id and connects. With an empty playlist
     * that is not live it logs and returns. Otherwise it marks the sound LOADING and tells the
     * service.
     */
    fun play(soundId: String?, fromMini : Boolean = false) {
        if (!isInitialized) {
            tempPlaySoundAfterInit = true
            // Stored so that initMediaController plays the requested sound once connected.
            updatePlayerStateData(playerStateData.value!!.copy(playingSoundId = soundId), fromMini)
            initManager()
        } else if (playerStateData.value == null ||
                (playerStateData.value?.currentPlaylist?.value!!.isEmpty() &&
                playerStateData.value?.soundStreamType != SoundStreamType.LIVE)) {
            GBLog.e(TAG, "You tried to play a song, but the playlist is empty")
            return
        } else {
            // LOADING is set locally before the service reports, so observers get SOUND_LOADING at
            // once.
            val playerStateNew = playerStateData.value!!.copy()

            playerStateNew.playingSoundId = soundId
            playerStateNew.status = PlayerStatus.LOADING

            updatePlayerStateData(playerStateNew, fromMini)

            // Checks the requested sound after the state update. A live sound is started by media
            // id; anything else, including an id not in the playlist, resends the whole playlist
            // with that id in the Bundle.
            if (getCurrentSoundPlaying()?.soundStreamType == SoundStreamType.LIVE) {
                sysMediaController?.transportControls?.playFromMediaId(soundId,
                        getBundleForMusicService())
            } else {
                sysMediaController?.transportControls?.sendCustomAction("ACTION_SEND_PLAYLIST",
                        getBundleForMusicService())
            }
        }
    }

    /**
     * Play the sound on index:
     * - If the sound is already the one playing and the state is the current one, will dispatch an event
     * with the status corresponding
     * - Otherwise the sound is played
     *
     * @param index Int to be played
     * @param fromMini true when triggered from the transversal player
     */
    fun playByIndex(index: Int, fromMini : Boolean = false) {
        // The index must be below the playlist size; larger values only log.
        val playerState = playerStateData.value!!

        if (playerState.currentPlaylist.value!!.size > index) {
            val soundId = playerState.currentPlaylist.value!![index].id

            // A different sound is played through play and reaches the service.
            if (soundId != getCurrentSoundPlaying()?.id) {
                play(soundId, fromMini)
            } else {
                // For the sound that is already current, nothing goes to the service.
                // SOUND_CHANGED and then the event for the current status are emitted again, so
                // observers resynchronize.
                _soundEventDispatcher.value = SoundEventData(SoundEventType.SOUND_CHANGED, playerState.playingSoundId)
                when (playerState.status) {
                    PlayerStatus.PAUSED   -> _soundEventDispatcher.value = SoundEventData(SoundEventType.SOUND_PAUSED, playerState.playingSoundId)
                    PlayerStatus.STOPPED  -> _soundEventDispatcher.value = SoundEventData(SoundEventType.NOTHING_PLAYING)
                    PlayerStatus.PLAYING  -> _soundEventDispatcher.value = SoundEventData(SoundEventType.SOUND_PLAYING, playerState.playingSoundId)
                    PlayerStatus.LOADING  -> _soundEventDispatcher.value = SoundEventData(SoundEventType.SOUND_LOADING, playerState.playingSoundId)
                }
            }
        } else {
            GBLog.e(TAG, "Tried to run the on index $index but was not found")
        }
    }

    fun playByIndexPlaylist(index: Int,
                       sectionId: String?,
                       playlistId: String?,
                       listSounds: List<PlayerSound>?,
                       fromBookmark: Boolean) {

        // Called with index 2 for the stored playlist, it defers to playByIndex. Called with
        // another playlist, it replaces the tracks and starts the third sound.
        val playerState = playerStateData.value!!

        if (playlistId == playerState.playlistId &&
                playerState.currentPlaylist.value?.isNotEmpty() == true) {
            playByIndex(index)
        } else {
            if (listSounds != null && !listSounds.isEmpty()) {
                // An index outside the new list falls back to its first sound; a null or empty
                // list does nothing.
                playPlaylist(sectionId, playlistId, listSounds, listSounds[if (index in listSounds.indices) index else 0].id, fromBookmark)
            }
        }
    }

    /**
     * Returns the first playlist entry whose id equals playingSoundId, or null when none is set or
     * none matches.
     */
    fun getCurrentSoundPlaying(): PlayerSound? {
        val playerState = playerStateData.value!!

        if (playerState.playingSoundId != null) {
            return playerState.currentPlaylist.value!!
                    .filter { it.id == playerState.playingSoundId}
                    .firstOrNull()
        }

        return null
    }

    /**
     * Compares the current index with the last index. For [a, b, c], playing c gives 2 == 2, so
     * true. An empty playlist with a set id gives -1 == -1, so also true.
     */
    fun isOnLastSound(): Boolean {
        val playerState = playerStateData.value!!

        return getCurrentSoundIndex() == playerState.currentPlaylist.value!!.size - 1
    }

    fun isPlayingSound(): Boolean {
        val playerState = playerStateData.value!!

        return playerState.status == PlayerStatus.PLAYING
    }

    /**
     * Sends play whatever the stored status is; the status changes only when the controller
     * callback reports it.
     */
    fun resume() {
        sysMediaController?.transportControls?.play()
    }

    /**
     * Acts only when PLAYING, so a LOADING sound is not paused.
     */
    fun pause() {
        if (playerStateData.value != null &&
                playerStateData.value?.status == PlayerStatus.PLAYING) {
            sysMediaController?.transportControls?.pause()
        }
    }

    /**
     * Plays the next sound of the current playlist. If that is not possible, sets the given tracks
     * as playlist to the player and then skips to the next sound.
     *
     * @param soundIdToPlay sound played when the given playlist is set
     */
    fun playNextSound(sectionId: String?,
                      playlistId: String?,
                      listSounds: List<PlayerSound>?,
                      soundIdToPlay: String?,
                      fromBookmark: Boolean) {
        // nextSound fails only when there is no state or the playlist is null or empty. In that
        // case soundIdToPlay becomes current first, and nextSound then moves to the sound after
        // it.
        if (!nextSound()) {
            playPlaylist(sectionId, playlistId, listSounds, soundIdToPlay, fromBookmark)
            nextSound()
        }
    }

    /**
     * Wraps around. For [a, b, c], playing c gives index 3, past the end, so a plays. With no
     * current sound the index is 0 + 1, so b plays. An id not in the list gives -1 + 1, so a
     * plays.
     */
    fun nextSound() : Boolean {
        val playerState = playerStateData.value ?: return false

        if (playerState.currentPlaylist.value != null
                && !playerState.currentPlaylist.value!!.isEmpty()) {
            val newIndex = getCurrentSoundIndex() + 1
            val nextSound = if (newIndex > playerState.currentPlaylist.value!!.lastIndex)
                playerState.currentPlaylist.value!!.first()
            else
                playerState.currentPlaylist.value!!.get(newIndex)

            play(nextSound.id)

            return true
        }

        return false
    }

    fun playPreviousSound(sectionId: String?,
                          playlistId: String?,
                          listSounds: List<PlayerSound>?,
                          soundIdToPlay: String?,
                          fromBookmark: Boolean) {
        if (!previousSound()) {
            playPlaylist(sectionId, playlistId, listSounds, soundIdToPlay, fromBookmark)
            previousSound()
        }
    }

    /**
     *
     * @return true on succeed, false on error
     */
    fun previousSound() : Boolean {
        // Wraps backwards. For [a, b, c], playing a gives -1, so c plays. No current sound gives
        // -1, and an unknown id gives -2, so c plays in both cases.
        val playerState = playerStateData.value!!

        if (playerState.currentPlaylist.value != null
                && !playerState.currentPlaylist.value!!.isEmpty()) {
            val newIndex = getCurrentSoundIndex() - 1
            val previousSound = if (newIndex < 0)
                playerState.currentPlaylist.value!!.last()
            else
                playerState.currentPlaylist.value!!.get(newIndex)

            play(previousSound.id)

            return true
        }

        return false
    }

    /**
     * Does nothing when already STOPPED. Otherwise it replaces the local state with a default
     * PlayerState before telling the service to stop.
     */
    fun stop() {
        if (playerStateData.value != null &&
                playerStateData.value?.status != PlayerStatus.STOPPED) {
            updatePlayerStateData(PlayerState())
            sysMediaController?.transportControls?.stop()
        }
    }

    /**
     * Also returns true when both the stored and the given section id are null.
     */
    fun isSectionCurrentPlaylist(sectionId: String?): Boolean {
        val playerState = playerStateData.value

        return playerState?.sectionId == sectionId
    }

    /**
     * The comparison uses the copy, but the new options are written onto the stored value without
     * setValue. Observers are therefore not notified, and the values only reach the service in the
     * next Bundle built.
     */
    fun updateCurrentPlayListOptions(autoplay: Boolean, loop: Boolean) {
        val newPlayerState = playerStateData.value!!.copy()

        if (newPlayerState.options.loop != loop ||
                newPlayerState.options.autoplay != autoplay) {
            playerStateData.value?.options = PlaylistOptions(autoplay, loop)
        }
    }

    /**
     * Changes nothing on a repeated status. Any status other than PLAYING, for example LOADING
     * during buffering, stops the progress timer.
     */
    private fun updatePlayerStatus(status: PlayerStatus) {
        val newPlayerState = playerStateData.value!!.copy()

        if (newPlayerState.status != status) {
            newPlayerState.status = status
            updatePlayerStateData(newPlayerState)

            // The timer runs only while PLAYING, so positions are not pushed while paused or
            // loading.
            if (newPlayerState.status == PlayerStatus.PLAYING) {
                timerProgressHandler.start()
            } else {
                timerProgressHandler.stopTimerUpdate()
            }
        }
    }

    /**
     * Sets the duration on the current sound in place, then stores the same state again to notify
     * observers. Since the ids and status match, no sound events result.
     */
    private fun updateDurationCurrentSound(duration: Long) {
        getCurrentSoundPlaying()?.duration = duration
        updatePlayerStateData(playerStateLiveData.value)
    }

    /**
     * Replaces the whole metadata map on a copy of the state and stores it through
     * updatePlayerStateData.
     */
    internal fun updateMetaDataState(metaDataMap: HashMap<String, Any>) {
        val newPlayerState = playerStateLiveData.value?.copy()

        newPlayerState?.metadata = metaDataMap

        updatePlayerStateData(newPlayerState)
    }

    /**
     * Ids reported by the service that are not in the playlist are ignored, so playingSoundId
     * stays as it was.
     */
    internal fun updateCurrentSoundId(mediaId: String) {
        var isMediaIdPresentOnPlaylist = false
        val newPlayerState = playerStateLiveData.value?.copy()

        newPlayerState?.currentPlaylist?.value!!.forEach {
            if (it.id == mediaId) {
                isMediaIdPresentOnPlaylist = true
            }
        }

        if (isMediaIdPresentOnPlaylist) {
            newPlayerState.playingSoundId = mediaId
            updatePlayerStateData(newPlayerState)
        }
    }

    /**
     * Derives events by comparing the stored state with the new one, then stores the new one. For
     * example, a PLAYING to b LOADING sends SOUND_FINISHED(a), SOUND_CHANGED(b) and
     * SOUND_LOADING(b). A new id of null sends no sound event.
     */
    private fun updatePlayerStateData(playerState: PlayerState?,
                                      fromTransversalPlayer: Boolean = false) {
        val lPlayerState = playerStateLiveData.value?.copy()

        // fromTransversalPlayer only swaps which change event is sent; the finished and status
        // events are the same.
        val state : SoundEventType  = if (fromTransversalPlayer)
                                          SoundEventType.SOUND_CHANGED_FROM_TRASNVERSAL_PLAYER
                                      else
                                          SoundEventType.SOUND_CHANGED

        // With no earlier state, as in the init block, no events are sent and the value is simply
        // stored.
        if (lPlayerState != null) {
            if (lPlayerState.playingSoundId != null
                    && playerState?.playingSoundId != null
                    && lPlayerState.playingSoundId != playerState.playingSoundId) {
                //Skiping sound
                _soundEventDispatcher.value = SoundEventData(SoundEventType.SOUND_FINISHED, lPlayerState.playingSoundId)
                _soundEventDispatcher.value = SoundEventData(state, playerState.playingSoundId)
            } else if (lPlayerState.playingSoundId == null
                    && playerState?.playingSoundId != null) {
                //Playing new sound
                _soundEventDispatcher.value = SoundEventData(state, playerState.playingSoundId)
            }

            // The status event always follows the sound events, so observers see the change of
            // sound before the new status.
            if (lPlayerState.status != playerState?.status) {
                playerState?.status?.let {
                    when (it) {
                        PlayerStatus.PAUSED   -> _soundEventDispatcher.value = SoundEventData(SoundEventType.SOUND_PAUSED, playerState.playingSoundId)
                        PlayerStatus.STOPPED  -> _soundEventDispatcher.value = SoundEventData(SoundEventType.NOTHING_PLAYING)
                        PlayerStatus.PLAYING  -> _soundEventDispatcher.value = SoundEventData(SoundEventType.SOUND_PLAYING, playerState.playingSoundId)
                        PlayerStatus.LOADING  -> _soundEventDispatcher.value = SoundEventData(SoundEventType.SOUND_LOADING, playerState.playingSoundId)
                    }
                }
            }
        }

        GBLog.d(TAG, "UpdatedState - SoundId: ${playerState?.playingSoundId}")
        // Set last, so an observer reacting to an event above still reads the previous state from
        // playerStateLiveData.
        playerStateData.value = playerState
    }

    /**
     * Several posts made before the main thread runs collapse into the last value.
     */
    private fun updateCurrentSoundPositionMs(currentTimeMs: Long) {
        _currentSoundPositionMillis.postValue(currentTimeMs)
    }

    /**
     * The value goes straight to seekTo, which takes a position in milliseconds.
     */
    fun moveToPercentagePlayed(position: Long) {
        sysMediaController?.transportControls?.seekTo(position)
    }

   /**
    * Any existing receiver is removed first, so at most one is registered. The new one listens for
    * both the metadata and the error action and is tied to the current sectionId.
    */
   private fun registerIcecastMetadatReceiver() {
        if (metadataBroadcastReceiver != null) {
            unregisterIcecastMetadatReceiver()
        }

        val playerState = playerStateData.value

        if (playerState != null
                && Utils.isStringValid(playerState.sectionId)) {

            // Receives the stored sectionId, so addPlaylistSounds must already have stored the
            // live section.
            metadataBroadcastReceiver = MetadataBroadcastReceiver(IcecastMetadataListener(), playerState.sectionId)

            val intentFilter = IntentFilter("com.obvizo.v2.core.common.music.player.METADATA_ACTION")
            intentFilter.addAction("com.obvizo.v2.core.common.music.player.ERROR_ACTION")

            GBApplication.getAppContext()
                    .registerReceiver(metadataBroadcastReceiver, intentFilter)
        } else {
            GBLog.e(TAG, "Tried to register a brodcast receiver to get IceCastMetadata, but the " +
                    "player stat is not valid")
        }
    }

    /**
     * Clearing the field after unregistering means a second call does nothing. Android throws when
     * asked to unregister a receiver that is not registered.
     */
    private fun unregisterIcecastMetadatReceiver() {
        if (metadataBroadcastReceiver != null) {
            GBApplication.getAppContext()
                    .unregisterReceiver(metadataBroadcastReceiver)
            metadataBroadcastReceiver = null
        }
    }

    /**
     * A single scheduler thread ticks at a fixed rate and posts updateProgress to mHandler. The
     * position is therefore read on the Handler's thread, the one that created this object.
     */
    class TimeProgressHandler {
        /**
         * Delay before the first tick and the period between ticks, both in milliseconds.
         */
        private val PROGRESS_UPDATE_INITIAL_INTERVAL = 100L
        private val PROGRESS_UPDATE_INTERVAL = 1000L

        private var mExecutorService : ScheduledExecutorService
        private var mScheduleFuture: ScheduledFuture<*>? = null
        private var mHandler : Handler

        private val mUpdateProgressTask = Runnable {
            updateProgress()
        }

        init {
            // Executor
            mExecutorService = Executors.newSingleThreadScheduledExecutor()
            mHandler         = Handler()
        }

        fun start() {
            scheduleTimeUpdate()
        }

        /**
         * Publishes a position only while the service reports STATE_PLAYING; otherwise the last
         * published value stays.
         */
        private fun updateProgress() {
            if (sysMediaController?.playbackState != null) {
                val currentPosition = sysMediaController?.playbackState!!.position

                if (sysMediaController?.playbackState!!.state == PlaybackStateCompat.STATE_PLAYING) {
                    // Extrapolates from the last reported position. For example, a position of
                    // 30000 ms reported 2000 ms ago at speed 1.0 gives 32000 ms, and at speed 0.5
                    // gives 31000 ms.
                    val timeDelta = (SystemClock.elapsedRealtime() -
                            sysMediaController?.playbackState!!.lastPositionUpdateTime).toInt()
                    val playbackRate = sysMediaController?.playbackState!!.playbackSpeed

                    updateCurrentSoundPositionMs(currentPosition + (timeDelta * playbackRate).toLong())
                }
            }
        }

        /**
         * Cancels any earlier schedule first, so repeated calls to start never run two tickers at
         * once.
         */
        private fun scheduleTimeUpdate() {
            stopTimerUpdate()
            if (!mExecutorService.isShutdown) {
                mScheduleFuture = mExecutorService.scheduleAtFixedRate(
                        {
                            mHandler.post(mUpdateProgressTask)
                        }, PROGRESS_UPDATE_INITIAL_INTERVAL,
                        PROGRESS_UPDATE_INTERVAL, TimeUnit.MILLISECONDS)
            }
        }

        /**
         * cancel(false) lets a tick that is already running finish, and an update already posted
         * to the Handler still runs once.
         */
        fun stopTimerUpdate() {
            if (mScheduleFuture != null) {
                mScheduleFuture?.cancel(false)
                mScheduleFuture = null
            }
        }
    }
}
