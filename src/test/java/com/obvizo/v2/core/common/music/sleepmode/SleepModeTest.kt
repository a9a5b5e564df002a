/*
 * Tests the sleep timer. The picker popup starts the live playlist and stops playback when the
 * chosen time is up. Playing another source cancels the timer, and a tap outside the popup starts
 * none. The icon view shows its off and on images with a tint. setUp registers very long media for
 * the radio and podcast urls and opens the activity on the radio section. Times are counted from
 * the start click, so looper idling can stop just before the deadline and exactly on it.
 */
package com.obvizo.v2.core.common.music.sleepmode

import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import com.obvizo.ctfbearapp.R
import com.obvizo.gbuikit.components.pickers.GBUITimePicker
import com.obvizo.v2.GBMainActivity
import com.obvizo.v2.TestHost
import com.obvizo.v2.core.common.music.GBSoundPlayerManager
import com.obvizo.v2.core.common.music.PlayerSound
import com.obvizo.v2.core.common.music.PlayerStatus
import com.obvizo.v2.core.common.music.sleepmode.fragments.SleepModeTimePickerPopupFragment
import com.obvizo.v2.core.data.content.DataManager
import com.obvizo.v2.core.live.views.SleepModeIconView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SleepModeTest {

    private val app = RuntimeEnvironment.getApplication()
    private val manager = GBSoundPlayerManager
    private val state get() = manager.playerStateLiveData.value!!
    private lateinit var activity: GBMainActivity
    private var startedAt = 0L

    @Before
    fun setUp() {
        TestHost.startMusic(app)
        // 100 000 000 ms is longer than any wait here, the one-day idle of 86 400 000 ms included,
        // so no sound ends by itself.
        TestHost.addMedia("http://localhost:8765/radio", 100_000_000)
        TestHost.addMedia("https://cdn.example.com/p.mp3", 100_000_000)
        activity = Robolectric.buildActivity(GBMainActivity::class.java,
                Intent(app, GBMainActivity::class.java).putExtra("section_id", "radio")).setup().get()
        TestHost.idle()
    }

    private fun showPopup(): SleepModeTimePickerPopupFragment {
        val popup = SleepModeTimePickerPopupFragment.newInstance("radio", "radio")
        popup.show(activity.supportFragmentManager, SleepModeTimePickerPopupFragment.TAG)
        // Runs the show transaction now, so the dialog exists before its views are read.
        activity.supportFragmentManager.executePendingTransactions()
        TestHost.idle()
        return popup
    }

    /**
     * The popup's views live in its dialog window, not in the activity's view hierarchy.
     */
    private fun SleepModeTimePickerPopupFragment.view(id: Int): View = requireDialog().window!!.decorView.findViewById(id)

    /**
     * Closed means that both the dialog and the tagged fragment are gone.
     */
    private fun assertClosed(popup: SleepModeTimePickerPopupFragment) {
        assertNull(popup.dialog)
        assertNull(activity.supportFragmentManager.findFragmentByTag(SleepModeTimePickerPopupFragment.TAG))
    }

    private fun startFor1h30(): SleepModeTimePickerPopupFragment {
        val popup = showPopup()
        val picker = popup.view(R.id.sleep_mode_time_picker) as GBUITimePicker
        // The time picker's NumberPicker children in order: hours, minutes, seconds. The popup
        // opens at 0 h 30 with the seconds column hidden.
        val (hours, minutes, seconds) = (0 until picker.childCount).map { picker.getChildAt(it) }.filterIsInstance<NumberPicker>()
        assertEquals(listOf(0, 30), listOf(hours.value, minutes.value))
        assertEquals(View.GONE, seconds.visibility)
        hours.value = 1
        minutes.value = 30
        // Recorded just before the click, so idleUntil counts from the moment the timer starts.
        startedAt = SystemClock.uptimeMillis()
        popup.view(R.id.btn_start_timer).performClick()
        TestHost.idle(200)
        return popup
    }

    /**
     * Idles up to startedAt + sinceStart on the looper clock. For example, with 200 ms already
     * spent, idleUntil(5_400_000) idles 5_399_800 ms.
     */
    private fun idleUntil(sinceStart: Long) = TestHost.idle(startedAt + sinceStart - SystemClock.uptimeMillis())

    @Test
    fun startPlaysTheLivePlaylistAndStopsItWhenTheTimeIsUp() {
        val popup = startFor1h30()
        assertClosed(popup)
        assertEquals(PlayerStatus.PLAYING, state.status)
        assertEquals(listOf("radio", "radio"), listOf(state.sectionId, state.playingSoundId))

        // 1 h 30 is 5 400 000 ms, so playback continues one millisecond before the end and stops
        // exactly at it.
        idleUntil(5_399_999)
        assertEquals(PlayerStatus.PLAYING, state.status)
        idleUntil(5_400_000)
        assertEquals(PlayerStatus.STOPPED, state.status)
        assertEquals(emptyList<PlayerSound>(), state.currentPlaylist.value)
    }

    @Test
    fun anotherSourceCancelsTheTimerAndATapOutsideStartsNone() {
        startFor1h30()
        // A podcast replaces the radio, and the deadline then passes without stopping it, so
        // switching sources cancelled the timer.
        manager.playPlaylist("podcasts", "podcasts", listOf(PlayerSound("p", "P", null, "https://cdn.example.com/p.mp3")), "p")
        idleUntil(5_400_000)
        assertEquals(PlayerStatus.PLAYING, state.status)
        assertEquals("p", state.playingSoundId)

        manager.stop()
        // The radio plays again with no timer running before the dismiss path is checked.
        manager.playLivePlaylist("radio", "radio")
        TestHost.idle(200)
        val popup = showPopup()
        // Tapping the dismiss layer closes the popup without starting a timer; a full day later
        // the radio still plays.
        popup.view(R.id.dismiss_layer).performClick()
        TestHost.idle()
        assertClosed(popup)
        TestHost.idle(86_400_000)
        assertEquals(PlayerStatus.PLAYING, state.status)
        assertEquals("radio", state.playingSoundId)
    }

    @Test
    fun iconShowsOffThenOnTinted() {
        val tint = 0xFFE65100.toInt()
        // initUI applies the tint to both the image and the description text.
        val icon = SleepModeIconView(app).apply { initUI(tint) }
        val image = icon.findViewById<ImageView>(R.id.sleep_mode_icon_image)
        fun assertShows(res: Int) {
            val shown = image.drawable as BitmapDrawable
            // The pixels must match the same vector resource rasterised by DataManager, and the
            // tint must be an SRC_IN filter on the drawable.
            assertTrue(shown.bitmap.sameAs((DataManager.getVectorDrawableFromResource(res) as BitmapDrawable).bitmap))
            assertEquals(PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN), shown.colorFilter)
        }
        assertShows(R.drawable.ic_gbicongeneric_sleep_mode_off)
        assertEquals(tint, icon.findViewById<TextView>(R.id.sleep_mode_icon_description).currentTextColor)
        // true switches to the on image and keeps the same tint.
        icon.setIconState(true)
        assertShows(R.drawable.ic_gbicongeneric_sleep_mode_on)
    }
}
