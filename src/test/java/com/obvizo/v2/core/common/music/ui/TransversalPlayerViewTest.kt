/*
 * Tests the player bar shown across screens. It checks which of cover, progress, loading bar, play
 * and pause are visible in each state, how the buttons drive GBSoundPlayerManager, and how closing
 * hides the bar and stops it observing the closed playlist. It also checks that swiping the title
 * carousel changes the sound, with wrap-around at both ends. The activity controller is created
 * lazily, and setup runs in setUp after TestHost. tearDown removes the event observer and destroys
 * the activity, so the shared manager does not keep dispatching to this test.
 */
package com.obvizo.v2.core.common.music.ui

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import com.obvizo.ctfbearapp.R
import com.obvizo.v2.GBMainActivity
import com.obvizo.v2.TestHost
import com.obvizo.v2.core.common.music.GBSoundPlayerManager
import com.obvizo.v2.core.common.music.PlayerSound
import com.obvizo.v2.core.common.music.PlayerStatus
import com.obvizo.v2.core.common.music.SoundEventData
import com.obvizo.v2.core.common.music.SoundEventType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TransversalPlayerViewTest {

    /**
     * Only a has a cover url; the swipe test ends on b and expects no cover.
     */
    private val sounds = listOf("a", "b", "c").map {
        PlayerSound(it, "Sound $it", if (it == "a") "https://cdn.example.com/a.png" else null, "https://cdn.example.com/$it.mp3")
    }
    private val manager = GBSoundPlayerManager
    private val events = ArrayList<SoundEventData>()
    private val eventObserver = Observer<SoundEventData> { events.add(it) }
    /**
     * lazy keeps one controller, so tearDown destroys the same activity that setUp built.
     */
    private val activity = lazy { Robolectric.buildActivity(GBMainActivity::class.java) }
    private lateinit var player: TransversalPlayerView

    @Before
    fun setUp() {
        TestHost.startMusic(RuntimeEnvironment.getApplication())
        sounds.forEach { TestHost.addMedia(it.streamUrl!!, 60_000) }
        player = activity.value.setup().get().findViewById(R.id.transversal_player)!!
        TestHost.idle()
        manager.soundEventDispatcherLiveData.observeForever(eventObserver)
    }

    @After
    fun tearDown() {
        manager.soundEventDispatcherLiveData.removeObserver(eventObserver)
        activity.value.destroy()
    }

    private val state get() = manager.playerStateLiveData.value!!

    /**
     * Visible ids are listed in this fixed order, so the ids passed must follow it; all five views
     * must exist.
     */
    private fun assertShown(vararg ids: Int) = assertEquals(ids.toList(), listOf(R.id.iv_transversal_cover,
            R.id.player_progress_container, R.id.transversal_loading_bar, R.id.transversal_play_button_container,
            R.id.transversal_pause_button_container).filter { player.findViewById<View>(it)!!.visibility == View.VISIBLE })

    /** The title of the carousel cell under the carousel's centre. */
    private fun title(): String {
        val titles = player.getTitleView()
        // Several cells are laid out side by side. The one shown spans the centre: in a 200 px
        // carousel, a cell from left 0 to right 150 covers x 100.
        val cell = (0 until titles.childCount).map { titles.getChildAt(it)!! }.first { it.left <= titles.width / 2 && it.right > titles.width / 2 }
        return cell.findViewById<TextView>(R.id.transversal_player_sound_title)!!.text.toString()
    }

    private fun click(id: Int) {
        player.findViewById<View>(id)!!.performClick()
        TestHost.idle()
    }

    /** Drags a finger across the title carousel from x [from] to x [to], then lets it settle. */
    private fun swipe(from: Float, to: Float) {
        val titles = player.getTitleView()
        val t = SystemClock.uptimeMillis()
        // All events share the down time t and advance by the given offset, at a fixed y of 10.
        val move = { time: Long, action: Int, x: Float -> titles.dispatchTouchEvent(MotionEvent.obtain(t, t + time, action, x, 10f, 0)) }
        move(0, MotionEvent.ACTION_DOWN, from)
        // Five moves in even steps; from 50 to 150 they land at 70, 90, 110, 130 and 150.
        for (i in 1..5) move(i * 10L, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5)
        move(60, MotionEvent.ACTION_UP, to)
        // A second of looper time lets the carousel settle and the chosen sound reach the manager.
        TestHost.idle(1_000)
    }

    private fun assertSettledOn(id: String) {
        assertEquals(id, state.playingSoundId)
        assertEquals(PlayerStatus.PLAYING, state.status)
        assertEquals("Sound $id", title())
        // remove both checks that the event came and consumes it, so the next swipe must raise its
        // own.
        assertTrue(events.remove(SoundEventData(SoundEventType.SOUND_CHANGED_FROM_TRASNVERSAL_PLAYER, id)))
    }

    @Test
    fun showsThePlayingSoundAndItsButtonsDriveThePlayer() {
        manager.playPlaylist("podcasts", "podcasts", sounds, "a")
        TestHost.idle()
        assertEquals(PlayerStatus.LOADING, state.status)
        // Just after the request the sound is loading, so the loading bar shows instead of play or
        // pause.
        assertShown(R.id.iv_transversal_cover, R.id.player_progress_container, R.id.transversal_loading_bar)
        TestHost.idle(200)
        assertEquals("Sound a", title())
        assertShown(R.id.iv_transversal_cover, R.id.player_progress_container, R.id.transversal_pause_button_container)

        click(R.id.transversal_pause_button_container)
        assertEquals(PlayerStatus.PAUSED, state.status)
        assertShown(R.id.iv_transversal_cover, R.id.player_progress_container, R.id.transversal_play_button_container)
        click(R.id.transversal_play_button_container)
        assertEquals(PlayerStatus.PLAYING, state.status)
        // Kept so the test can check, after closing, that the player no longer observes it.
        val closedPlaylist = state.currentPlaylist
        click(R.id.transversal_close_button_container)
        assertEquals(PlayerStatus.STOPPED, state.status)
        assertEquals(null, manager.getCurrentSoundPlaying())
        assertEquals(View.GONE, player.visibility)

        // The live stream needs its own media entry, or the player cannot prepare it.
        TestHost.addMedia("http://localhost:8765/classic", 60_000)
        manager.playLivePlaylist("radio_classic", "radio_classic")
        TestHost.idle(200)
        assertEquals(View.VISIBLE, player.visibility)
        assertEquals("CTF Bear Classic", title())
        // A live source shows only the pause button, with no cover and no progress.
        assertShown(R.id.transversal_pause_button_container)
        assertFalse(closedPlaylist.hasObservers())
    }

    @Test
    fun swipingTheTitlesPlaysTheSettledSoundAndWrapsAroundAtTheEnds() {
        manager.playPlaylist("podcasts", "podcasts", sounds, "a")
        TestHost.idle(200)
        // Dragging right moves back from a to c, wrapping at the start; the next two left drags
        // advance to a and then b.
        swipe(50f, 150f)
        assertSettledOn("c")
        swipe(150f, 50f)
        assertSettledOn("a")
        swipe(150f, 50f)
        assertSettledOn("b")
        // b has no cover url, so only progress and pause remain visible.
        assertShown(R.id.player_progress_container, R.id.transversal_pause_button_container)
    }
}
