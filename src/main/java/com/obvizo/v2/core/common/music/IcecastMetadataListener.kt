/*
 * Turns the stream-title callbacks of MetadataBroadcastReceiver into player metadata. Each
 * callback copies the current metadata map, changes its title entries and publishes the copy
 * through GBSoundPlayerManager.updateMetaDataState.
 */
package com.obvizo.v2.core.common.music

import com.obvizo.v2.core.common.music.utils.MetadataBroadcastReceiver
import com.obvizo.v2.core.common.utils.GBLog

/**
 * Stores the live stream's current title in the player metadata, and appends it to the titles
 * heard so far unless it repeats the last one. The other metadata keys are kept.
 */
internal class IcecastMetadataListener : MetadataBroadcastReceiver.Listener {

    override fun onStreamTitle(title: String) {
        val metadata = currentMetadata()

        // Only String entries of the stored list are kept, and a missing or non-list value starts
        // an empty list. Example: stored [A, B] with title B stays [A, B], and with title C
        // becomes [A, B, C]. Because only the last entry is compared, A after B is appended again.
        val titles = ArrayList<String>()
        (metadata[GBSoundPlayerManager.METADATA_LIVEPLUS_LIST] as? List<*>)?.filterIsInstanceTo(titles)
        if (titles.lastOrNull() != title) {
            titles.add(title)
        }

        metadata[GBSoundPlayerManager.METADATA_LIVEPLUS_LIST] = titles
        metadata[GBSoundPlayerManager.METADATA_TITLE_SONG] = title
        GBSoundPlayerManager.updateMetaDataState(metadata)
    }

    /**
     * The stream's title is unknown, so the title falls back to the live sound's own title.
     */
    override fun onStreamError() {
        GBLog.w(TAG, "The live stream's metadata could not be read")
        val metadata = currentMetadata()

        // When no sound is playing, the song title key is dropped rather than left stale.
        val liveTitle = GBSoundPlayerManager.getCurrentSoundPlaying()?.title
        if (liveTitle != null) {
            metadata[GBSoundPlayerManager.METADATA_TITLE_SONG] = liveTitle
        } else {
            metadata.remove(GBSoundPlayerManager.METADATA_TITLE_SONG)
        }
        GBSoundPlayerManager.updateMetaDataState(metadata)
    }

    /**
     * Works on a copy, so the map inside the current PlayerState is not changed before
     * updateMetaDataState receives the new one.
     */
    private fun currentMetadata(): HashMap<String, Any> =
            HashMap(GBSoundPlayerManager.playerStateLiveData.value?.metadata ?: hashMapOf())

    companion object {
        private val TAG = IcecastMetadataListener::class.java.simpleName
    }
}
