/*
 * Drives GBSoundPlayerManager through the fake host: playing, pausing and resuming by repeating
 * the same play request, stopping, moving through a playlist with wrap-around, recovering from a
 * failed bind, and reading a live stream's title from ICY metadata. Each test starts the host,
 * registers 10 s of media for the three sounds, initialises the manager and records its events.
 * tearDown stops playback so the shared static manager leaves nothing playing for the next test.
 * Robolectric's MediaPlayer prepares in 100 ms, so a 200 ms wait lets a sound reach PLAYING.
 */
package com.obvizo.v2.core.common.music

import androidx.lifecycle.Observer

import com.obvizo.v2.TestHost
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class SoundPlaybackTest {

    private val sounds = listOf("a", "b", "c").map { PlayerSound(it, "Sound $it", null, "https://cdn.example.com/$it.mp3") }
    private val events = ArrayList<SoundEventData>()
    private val manager = GBSoundPlayerManager

    @Before
    fun setUp() {
        TestHost.startMusic(RuntimeEnvironment.getApplication())
        sounds.forEach { TestHost.addMedia(it.streamUrl!!, 10_000) }
        manager.initManager()
        TestHost.idle()
        // Events raised during set-up are cleared, so each test sees only its own; observeForever
        // needs no lifecycle owner.
        manager.soundEventDispatcherLiveData.observeForever(Observer { events.add(it) })
        events.clear()
    }

    @After
    fun tearDown() {
        manager.stop()
        TestHost.idle()
    }

    /**
     * A getter, so each access reads the state the manager published most recently.
     */
    private val state get() = manager.playerStateLiveData.value!!

    @Test
    fun playsPausesResumesAndStops() {
        manager.playPlaylist("podcasts", "podcasts", sounds, "a")
        assertEquals(PlayerStatus.LOADING, state.status)
        TestHost.idle(200)
        assertEquals(PlayerStatus.PLAYING, state.status)
        assertEquals("a", manager.getCurrentSoundPlaying()?.id)
        assertEquals(10_000L, manager.getCurrentSoundPlaying()?.duration)
        // distinct() collapses repeated events, so only the order in which each type first appears
        // is checked.
        assertEquals(listOf(SoundEventType.SOUND_CHANGED, SoundEventType.SOUND_LOADING, SoundEventType.SOUND_PLAYING),
                events.map { it.eventType }.distinct())

        // Repeating the request for the sound that is already current toggles it: first to PAUSED,
        // then back to PLAYING.
        manager.playPlaylist("podcasts", "podcasts", sounds, "a")
        TestHost.idle()
        assertEquals(PlayerStatus.PAUSED, state.status)
        manager.playPlaylist("podcasts", "podcasts", sounds, "a")
        TestHost.idle()
        assertEquals(PlayerStatus.PLAYING, state.status)

        manager.stop()
        TestHost.idle()
        // After stop the state equals a fresh one except for the playlist holder, which is kept
        // but emptied.
        assertEquals(PlayerState(currentPlaylist = state.currentPlaylist), state)
        assertEquals(emptyList<PlayerSound>(), state.currentPlaylist.value)
        assertEquals(SoundEventType.NOTHING_PLAYING, events.last().eventType)
    }

    @Test
    fun nextAndPreviousWrapAroundAndTheEndPlaysTheNext() {
        // Starts on the last sound, so next wraps to the first and previous wraps back to the
        // last.
        manager.playPlaylist("podcasts", "podcasts", sounds, "c")
        TestHost.idle(200)
        manager.nextSound()
        TestHost.idle(200)
        assertEquals("a", state.playingSoundId)
        manager.previousSound()
        TestHost.idle(200)
        assertEquals("c", state.playingSoundId)
        manager.playByIndex(0)
        TestHost.idle(200)
        events.clear()
        // b now reports 20 s. The last assertion shows each sound's duration is written from what
        // the player reported when that sound loaded: 10 s for a and 20 s for b.
        TestHost.addMedia(sounds[1].streamUrl!!, 20_000)

        // Ten seconds is a's full length, so its completion fires and the manager moves on to b by
        // itself.
        TestHost.idle(10_000)
        assertEquals("b", state.playingSoundId)
        assertEquals(PlayerStatus.PLAYING, state.status)
        // The events were cleared just before, so the first event after the end must be a's
        // finish.
        assertEquals(SoundEventData(SoundEventType.SOUND_FINISHED, "a"), events.first())
        assertEquals(listOf(10_000L, 20_000L), sounds.take(2).map { it.duration })
    }

    @Test
    fun aFailedConnectionIsRetriedByTheNextRequest() {
        val app = RuntimeEnvironment.getApplication()
        TestHost.startMusic(app)
        // Makes the first bindService throw, so the manager's first connection attempt fails.
        shadowOf(app).setThrowInBindService(SecurityException("MusicService unavailable"))
        manager.playPlaylist("podcasts", "podcasts", sounds, "a")
        TestHost.idle()
        shadowOf(app).setThrowInBindService(null)

        // The next request retries the connection. With a null second argument nothing plays, so
        // the status is STOPPED; the playPlaylist that follows shows the connection now works.
        manager.playLivePlaylist("radio_classic", null)
        TestHost.idle()
        assertEquals(PlayerStatus.STOPPED, state.status)
        manager.playPlaylist("podcasts", "podcasts", sounds, "a")
        TestHost.idle(200)
        assertEquals(PlayerStatus.PLAYING, state.status)
    }

    @Test
    fun livePlusStreamTitleReachesTheState() {
        // One local listener on the port the registered stream url points at; a backlog of 1 is
        // enough for the single connection.
        val server = ServerSocket(8765, 1, InetAddress.getByName("127.0.0.1"))
        thread {
            server.accept().use {
                it.getOutputStream().run {
                    // ICY framing: metaint 4 means 4 audio bytes, then a length byte of 2, which
                    // announces 2 × 16 = 32 bytes of metadata.
                    write("HTTP/1.0 200 OK\r\nicy-metaint: 4\r\n\r\n".toByteArray() + ByteArray(4) + 2)
                    // copyOf(32) pads the title text with zero bytes up to the 32 bytes announced.
                    write("StreamTitle='Bear Song';".toByteArray().copyOf(32))
                    flush()
                }
                // Keeps the socket open while the player's reader parses the metadata.
                Thread.sleep(3_000)
            }
        }
        TestHost.addMedia("http://localhost:8765/radio", 3_600_000)
        manager.playLivePlaylist("radio", "radio")
        TestHost.idle(200)
        // The metadata is read on another thread, so the loop polls up to 100 × 20 ms = 2 s and
        // idles the looper each time so that posted state updates land.
        for (i in 1..100) {
            if (state.metadata[manager.METADATA_TITLE_SONG] == "Bear Song") break
            Thread.sleep(20)
            TestHost.idle()
        }
        server.close()

        assertEquals(PlayerStatus.PLAYING, state.status)
        assertEquals("Bear Song", state.metadata[manager.METADATA_TITLE_SONG])
        // The same title is also appended to the list kept under METADATA_LIVEPLUS_LIST.
        assertEquals(listOf("Bear Song"), state.metadata[manager.METADATA_LIVEPLUS_LIST])
    }
}
