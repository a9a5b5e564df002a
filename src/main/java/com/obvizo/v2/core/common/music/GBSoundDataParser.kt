/*
 * Builds player playlists from section settings. A live radio section becomes a one-item list
 * typed LIVE, which MusicService and the title carousel treat as a stream.
 */
package com.obvizo.v2.core.common.music

import com.obvizo.v2.data.Settings

object GBSoundDataParser {

    /**
     * The one live sound of a live radio section, with the section id as its id, and the stream
     * URL, title and default thumbnail of the section's settings.
     */
    fun createLiveRadioPlaylist(sectionId: String): List<PlayerSound> {
        return listOf(PlayerSound(sectionId,
                Settings.getGbsettingsSectionsLiveTitle(sectionId),
                Settings.getGbsettingsSectionsDefaultthumbImageUrl(sectionId),
                Settings.getGbsettingsSectionsLiveStreamUrl(sectionId),
                SoundStreamType.LIVE))
    }
}
