/*
 * Data types shared by the player. PlayerState is the snapshot that GBSoundPlayerManager
 * publishes, PlayerSound is one playable item, and the enums give the player status, the stream
 * kind and the events for the UI.
 */
package com.obvizo.v2.core.common.music

import androidx.lifecycle.MutableLiveData

/**
 * State of the sound player. copy() is shallow, so a copy shares the same currentPlaylist LiveData.
 */
data class PlayerState(var sectionId: String? = null,
                       var playlistId: String? = null,
                       var currentPlaylist: MutableLiveData<ArrayList<PlayerSound>> = MutableLiveData(ArrayList()),
                       var playingSoundId: String? = null,
                       var status: PlayerStatus = PlayerStatus.STOPPED,
                       var metadata: HashMap<String, Any> = hashMapOf(),
                       var fromBookmark: Boolean = false,
                       var options: PlaylistOptions = PlaylistOptions()) {

    /**
     * Stream type of the playing sound, or of the first sound when none is selected.
     */
    val soundStreamType: SoundStreamType?
        get() {
            // Example: with playlist [a SOUND, b LIVE] and playingSoundId b, the result is LIVE.
            // With no playing id, or an unknown one, it is SOUND from a. An unset or empty
            // playlist gives null.
            val playlist = currentPlaylist.value ?: return null
            return (playlist.firstOrNull { it.id == playingSoundId } ?: playlist.firstOrNull())?.soundStreamType
        }
}

/**
 * duration is in milliseconds, and MusicService sends it as the first metadata duration.
 */
data class PlayerSound(val id: String,
                       val title: String?,
                       val thumbnail: String?,
                       val streamUrl: String?,
                       val soundStreamType: SoundStreamType = SoundStreamType.SOUND,
                       var duration: Long = 0L)

enum class PlayerStatus {
    LOADING,
    PLAYING,
    PAUSED,
    STOPPED
}

enum class SoundStreamType {
    SOUND,
    LIVE
}

data class SoundEventData(val eventType: SoundEventType, val soundId: String? = null)

enum class SoundEventType {
    NOTHING_PLAYING,
    SOUND_LOADING,
    SOUND_PLAYING,
    SOUND_PAUSED,
    SOUND_CHANGED,
    SOUND_CHANGED_FROM_TRASNVERSAL_PLAYER,
    SOUND_FINISHED
}

data class PlaylistOptions(var autoplay: Boolean = false, var loop: Boolean = false)
