/*
 * Owns one MediaPlayer and reports every change through the media session's playback state and
 * metadata. Commands arrive through sessionCallback. startTrack always releases the old player and
 * metadata reader before it builds a new player. The asynchronous listeners check that their
 * player is still the current one, so callbacks from a released player are ignored. publishState
 * stores each state it sends, and later commands branch on that stored state. For LIVEPLUS live
 * streams, a daemon thread reads the Icecast titles and posts them to the main thread as
 * broadcasts.
 */
package com.obvizo.v2.core.common.music

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.media.MediaBrowserServiceCompat

import com.obvizo.v2.core.common.music.utils.MetadataBroadcastReceiver
import com.obvizo.v2.core.common.utils.GBLog
import com.obvizo.v2.core.common.utils.Utils
import com.obvizo.v2.data.Settings
import com.obvizo.v2.data.SettingsConstants

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Plays GBSoundPlayerManager's sounds with a MediaPlayer behind a media session. The queue, loop
 * flag and section come with ACTION_SEND_PLAYLIST (or with playFromMediaId for live streams); each
 * id's stream URL and title are taken from the manager's current playlist. While the live stream
 * of a LIVEPLUS section plays, its Icecast titles are read and broadcast.
 */
class MusicService : MediaBrowserServiceCompat() {

    /**
     * Created in onCreate. Its token is exposed as the service's sessionToken, which lets media
     * browser clients connect to it.
     */
    private lateinit var mediaSession: MediaSessionCompat
    /**
     * The reader thread posts through this handler, so broadcasts run on the main thread, where
     * metadataReader is also changed.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The one current player, or null after releasePlayer. Listeners compare their player against
     * it to ignore players that have been released.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * True only from onPrepared until the next release. The current position and seeks are used
     * only while it holds.
     */
    private var isPrepared = false
    private var currentSound: PlayerSound? = null
    /**
     * The last state passed to publishState; playTrack, resumeTrack and pauseTrack decide from it.
     */
    private var playbackState = PlaybackStateCompat.STATE_NONE

    /**
     * Queue ids in play order, walked by onCompletion.
     */
    private var queueIds: List<String> = emptyList()
    private var loop = false
    /**
     * Section of the last playlist. It decides whether the metadata reader runs and tags the
     * reader's broadcasts.
     */
    private var sectionId: String? = null

    /**
     * At most one reader exists, because every start cancels the previous reader first.
     */
    private var metadataReader: IcyMetadataReader? = null

    private val sessionCallback = object : MediaSessionCompat.Callback() {
        override fun onCustomAction(action: String?, extras: Bundle?) {
            // Takes the new queue, then plays the given id. Without an id, only the queue changes.
            if (action == ACTION_SEND_PLAYLIST && extras != null) {
                setPlaylist(extras)
                extras.getString(BUNDLE_MEDIA_ID)?.let { playTrack(it) }
            }
        }

        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
            // Extras, when given, replace the queue before the id plays; without extras the
            // previous queue stays.
            extras?.let { setPlaylist(it) }
            mediaId?.let { playTrack(it) }
        }

        override fun onPlay() {
            resumeTrack()
        }

        override fun onPause() {
            pauseTrack()
        }

        override fun onStop() {
            stopPlayback()
        }

        override fun onSeekTo(pos: Long) {
            seekTrack(pos)
        }
    }

    override fun onCreate() {
        super.onCreate()
        mediaSession = MediaSessionCompat(this, TAG)
        mediaSession.setCallback(sessionCallback)
        sessionToken = mediaSession.sessionToken
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot {
        // Every client is given the same root id.
        return BrowserRoot(ROOT_ID, null)
    }

    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        // Nothing is browsable: the manager sends its playlists itself.
        result.sendResult(mutableListOf())
    }

    override fun onDestroy() {
        stopMetadataReader()
        releasePlayer()
        mediaSession.release()
        super.onDestroy()
    }

    private fun setPlaylist(extras: Bundle) {
        // A missing id list leaves an empty queue, and then every track stops playback when it
        // completes.
        queueIds = extras.getStringArrayList(BUNDLE_PLAYLIST_TRACKS_IDS) ?: emptyList()
        // getBoolean gives false when the key is missing.
        loop = extras.getBoolean(BUNDLE_IS_PLAYLIST_LOOP)
        sectionId = extras.getString(BUNDLE_SECTION_ID)
    }

    /**
     * The track already loaded and not stopped is not restarted: its state is published again so
     * the manager catches up.
     */
    private fun playTrack(mediaId: String) {
        // Example: a second request for the sound that is already playing republishes PLAYING at
        // its current position instead of restarting it. A sound in STOPPED state is started
        // again.
        if (mediaId == currentSound?.id && playbackState != PlaybackStateCompat.STATE_STOPPED) {
            publishState(playbackState)
        } else {
            startTrack(mediaId)
        }
    }

    private fun startTrack(mediaId: String) {
        // The old reader and player go first, so late callbacks from the old player no longer
        // match mediaPlayer.
        stopMetadataReader()
        releasePlayer()

        // The sound is looked up in the manager's current playlist, which must already hold the
        // id. The service keeps no sound data of its own.
        val sound = GBSoundPlayerManager.playerStateLiveData.value?.currentPlaylist?.value
                ?.firstOrNull { it.id == mediaId }
        val streamUrl = sound?.streamUrl
        if (sound == null || !Utils.isStringValid(streamUrl)) {
            GBLog.e(TAG, "No stream found for the sound $mediaId")
            // A missing sound or stream URL publishes STOPPED instead of leaving the previous
            // state.
            stopPlayback()
            return
        }

        currentSound = sound
        val player = MediaPlayer()
        mediaPlayer = player
        player.setOnPreparedListener { onPrepared(it) }
        player.setOnCompletionListener { onCompletion(it) }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        player.setOnErrorListener { erroredPlayer, what, extra ->
            if (erroredPlayer === mediaPlayer) {
                GBLog.e(TAG, "Playback error $what/$extra on ${sound.id}")
                stopPlayback()
            }
            true
        }

        // Any exception from setDataSource ends in stopPlayback, before anything is published.
        try {
            player.setDataSource(streamUrl)
        } catch (e: Exception) {
            GBLog.e(TAG, "Cannot open $streamUrl: $e")
            stopPlayback()
            return
        }

        // The first metadata carries the playlist's stored duration; onPrepared replaces it with
        // the player's duration.
        publishMetadata(sound, sound.duration)
        // BUFFERING is published before prepareAsync, so the session reports loading until
        // onPrepared.
        publishState(PlaybackStateCompat.STATE_BUFFERING)
        player.prepareAsync()
    }

    private fun onPrepared(player: MediaPlayer) {
        val sound = currentSound
        // A prepare callback from a player that a later startTrack has released is ignored.
        if (player !== mediaPlayer || sound == null) {
            return
        }

        isPrepared = true
        // Live streams report a negative duration.
        publishMetadata(sound, player.duration.coerceAtLeast(0).toLong())
        player.start()
        publishState(PlaybackStateCompat.STATE_PLAYING)
        // The title reader starts only after playback begins, and only for the streams that
        // startMetadataReader accepts.
        startMetadataReader()
    }

    /**
     * Plays the next id of the queue, back to the first only when loop is on; stops at the end.
     */
    private fun onCompletion(player: MediaPlayer) {
        if (player !== mediaPlayer) {
            return
        }

        // indexOf gives -1 for an id missing from the queue, so nextIndex 0 fails the range check
        // and falls to the loop rule. Example with queue [a, b, c]: after a, index 1 plays b.
        // After c, index 3 is past lastIndex 2, so a plays when loop is on and playback stops
        // otherwise. With [a] and loop on, a repeats.
        val nextIndex = queueIds.indexOf(currentSound?.id) + 1
        val nextId = when {
            nextIndex in 1..queueIds.lastIndex -> queueIds[nextIndex]
            loop && queueIds.isNotEmpty() -> queueIds.first()
            else -> null
        }

        if (nextId != null) {
            startTrack(nextId)
        } else {
            stopPlayback()
        }
    }

    private fun resumeTrack() {
        val player = mediaPlayer
        // Only a paused, prepared player resumes, so a play request during BUFFERING does not
        // start early. In every other case the current state is republished, which keeps the
        // controller in sync.
        if (playbackState == PlaybackStateCompat.STATE_PAUSED && isPrepared && player != null) {
            player.start()
            publishState(PlaybackStateCompat.STATE_PLAYING)
            startMetadataReader()
        } else {
            publishState(playbackState)
        }
    }

    private fun pauseTrack() {
        val player = mediaPlayer
        // Pausing stops the title reader; resumeTrack starts a fresh reader.
        if (playbackState == PlaybackStateCompat.STATE_PLAYING && player != null) {
            stopMetadataReader()
            player.pause()
            publishState(PlaybackStateCompat.STATE_PAUSED)
        } else {
            publishState(playbackState)
        }
    }

    private fun seekTrack(positionMs: Long) {
        val player = mediaPlayer
        // A seek before preparation is dropped, and no new state is published.
        if (isPrepared && player != null) {
            val duration = player.duration.toLong()
            // Example: a seek to 90000 on a 60000 ms track goes to 60000. For a live stream, whose
            // duration is not positive, only negative positions are raised to 0.
            val position = if (duration > 0) positionMs.coerceIn(0, duration) else positionMs.coerceAtLeast(0)
            player.seekTo(position.toInt())
            // The clamped position is published directly instead of being read back from the
            // player.
            publishState(playbackState, position)
        }
    }

    private fun stopPlayback() {
        stopMetadataReader()
        releasePlayer()
        // Clearing currentSound makes a later playTrack with the same id start from scratch.
        currentSound = null
        publishState(PlaybackStateCompat.STATE_STOPPED)
    }

    /**
     * Does nothing to the player when there is none; isPrepared is reset in either case.
     */
    private fun releasePlayer() {
        mediaPlayer?.release()
        mediaPlayer = null
        isPrepared = false
    }

    private fun publishState(state: Int,
                             positionMs: Long = if (isPrepared) mediaPlayer!!.currentPosition.toLong() else 0L) {
        // The state is stored before it is sent, so the value the commands branch on matches the
        // session.
        playbackState = state
        mediaSession.setPlaybackState(PlaybackStateCompat.Builder()
                .setActions(PLAYBACK_ACTIONS)
                .setState(state, positionMs, 1f)
                .build())
    }

    private fun publishMetadata(sound: PlayerSound, durationMs: Long) {
        mediaSession.setMetadata(MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, sound.id)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, sound.title)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs)
                .build())
    }

    /**
     * A reader runs only for a current sound with a stream URL and LIVE type, in a section whose
     * service is LIVEPLUS.
     */
    private fun startMetadataReader() {
        stopMetadataReader()

        val sound = currentSound ?: return
        val streamUrl = sound.streamUrl ?: return
        if (sound.soundStreamType == SoundStreamType.LIVE &&
                Settings.getGbsettingsSectionsService(sectionId) == SettingsConstants.Service.LIVEPLUS) {
            metadataReader = IcyMetadataReader(streamUrl, sectionId).also { it.start() }
        }
    }

    private fun stopMetadataReader() {
        metadataReader?.cancel()
        metadataReader = null
    }

    /**
     * Reads the Icecast in-band metadata of a stream: after every icy-metaint audio bytes comes a
     * length byte L and L*16 bytes of text holding StreamTitle='...';. Each new title is broadcast
     * from the main thread, as long as this reader is still the current one.
     */
    private inner class IcyMetadataReader(private val streamUrl: String,
                                          private val readerSectionId: String?) : Thread(TAG) {

        /**
         * Volatile because cancel runs on the main thread while run reads the flag on the reader
         * thread.
         */
        @Volatile
        private var running = true

        /**
         * run sets it, and cancel disconnects it from another thread.
         */
        @Volatile
        private var connection: HttpURLConnection? = null

        init {
            // A daemon thread does not keep the process alive.
            isDaemon = true
        }

        override fun run() {
            try {
                val openedConnection = URL(streamUrl).openConnection() as HttpURLConnection
                connection = openedConnection
                // This request header asks the server to interleave metadata with the audio.
                // Without it, the server sends no icy-metaint header and the reader gives up.
                openedConnection.setRequestProperty("Icy-MetaData", "1")
                openedConnection.connectTimeout = TIMEOUT_MS
                openedConnection.readTimeout = TIMEOUT_MS

                // Reading the first header opens the connection. A missing, non-numeric or
                // non-positive interval goes to the error path.
                val metaInterval = openedConnection.getHeaderField("icy-metaint")?.trim()?.toIntOrNull()
                if (metaInterval == null || metaInterval <= 0) {
                    throw IOException("No icy-metaint header on $streamUrl")
                }

                val input = DataInputStream(BufferedInputStream(openedConnection.inputStream))
                // One buffer receives each block of skipped audio; its bytes are never inspected.
                val audio = ByteArray(metaInterval)
                var lastTitle: String? = null

                while (running) {
                    // readFully blocks until the whole interval has arrived, and throws
                    // EOFException when the stream ends.
                    input.readFully(audio)
                    // Example: a length byte of 2 means 32 bytes of metadata, and 0 means none in
                    // this block. The unsigned byte caps a block at 255 * 16 = 4080 bytes.
                    val metadataLength = input.readUnsignedByte() * 16
                    if (metadataLength > 0) {
                        val metadata = ByteArray(metadataLength)
                        input.readFully(metadata)

                        val title = STREAM_TITLE.find(String(metadata, Charsets.UTF_8))?.groupValues?.get(1)
                        // Only a non-empty title that differs from the previous one is sent, so
                        // blocks repeating the same title send nothing.
                        if (Utils.isStringValid(title) && title != lastTitle) {
                            lastTitle = title
                            broadcast(Intent(MetadataBroadcastReceiver.METADATA_ACTION)
                                    .putExtra(MetadataBroadcastReceiver.EXTRA_TITLE, title))
                        }
                    }
                }
            } catch (e: Exception) {
                // A cancel also ends here, through the closed connection, but running is false
                // then, so no error is logged or broadcast.
                if (running) {
                    GBLog.e(TAG, "Reading the metadata of $streamUrl failed: $e")
                    broadcast(Intent(MetadataBroadcastReceiver.ERROR_ACTION))
                }
            } finally {
                // connection is still null if openConnection itself failed.
                connection?.disconnect()
            }
        }

        private fun broadcast(intent: Intent) {
            // setPackage limits delivery to this app's package, and the section id lets each
            // receiver drop broadcasts for other sections.
            intent.setPackage(packageName)
                    .putExtra(MetadataBroadcastReceiver.EXTRA_SECTION_ID, readerSectionId)
            mainHandler.post {
                // A posted message can run after a newer reader has replaced this one; the check
                // drops those stale titles.
                if (metadataReader === this@IcyMetadataReader) {
                    sendBroadcast(intent)
                }
            }
        }

        fun cancel() {
            // The flag is cleared first, so the exception caused by the disconnect counts as
            // expected.
            running = false
            // Closing the connection ends a read that is waiting for the stream.
            try {
                connection?.disconnect()
            } catch (e: Exception) {
                GBLog.w(TAG, "Closing $streamUrl: $e")
            }
        }
    }

    companion object {
        private val TAG = MusicService::class.java.simpleName

        private const val ROOT_ID = "root"

        /**
         * Action and extra keys read in onCustomAction and setPlaylist.
         */
        private const val ACTION_SEND_PLAYLIST = "ACTION_SEND_PLAYLIST"
        private const val BUNDLE_PLAYLIST_TRACKS_IDS = "BUNDLE_PLAYLIST_TRACKS_IDS"
        private const val BUNDLE_SECTION_ID = "BUNDLE_SECTION_ID"
        private const val BUNDLE_MEDIA_ID = "BUNDLE_MEDIA_ID"
        private const val BUNDLE_IS_PLAYLIST_LOOP = "BUNDLE_IS_PLAYLIST_LOOP"

        /**
         * The same action set is offered in every published state.
         */
        private const val PLAYBACK_ACTIONS = PlaybackStateCompat.ACTION_PLAY or
                PlaybackStateCompat.ACTION_PAUSE or
                PlaybackStateCompat.ACTION_PLAY_PAUSE or
                PlaybackStateCompat.ACTION_STOP or
                PlaybackStateCompat.ACTION_SEEK_TO or
                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID

        /**
         * Used as both the connect and the read timeout; a stream silent this long ends in the
         * error path.
         */
        private const val TIMEOUT_MS = 10000

        /**
         * DOT_MATCHES_ALL lets a title span line breaks, and the lazy group stops at the first
         * closing quote followed by a semicolon.
         */
        private val STREAM_TITLE = Regex("StreamTitle='(.*?)';", RegexOption.DOT_MATCHES_ALL)
    }
}
