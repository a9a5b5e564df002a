/*
 * Opens the podcast detail page of GBMainActivity under Robolectric and checks what it shows and
 * how its player and thumbnail respond to clicks. setUp starts the test music host, registers
 * every podcast sound's stream as media of length 10_000, and caches one red PNG under each
 * thumbnail URL, so every page gets the same bitmap. Each test opens a page through open, which
 * builds the activity from an intent naming the section and the item and then idles the host.
 * tearDown puts null back into the static settings field that the second test overwrites, so that
 * test's settings do not leak into later tests.
 */
package com.obvizo.v2.core.sounds.detail

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.obvizo.ctfbearapp.R
import com.obvizo.v2.GBMainActivity
import com.obvizo.v2.TestHost
import com.obvizo.v2.core.common.music.GBSoundPlayerManager
import com.obvizo.v2.core.common.music.PlayerStatus
import com.obvizo.v2.core.data.content.DataManager
import com.obvizo.v2.core.data.images.cache.ImageCacheManager
import com.obvizo.v2.core.data.images.models.GBImageData
import com.obvizo.v2.core.data.models.content.GBSound
import com.obvizo.v2.data.Settings
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class SoundPodcastDetailPageTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the one bitmap cached for every thumbnail and the one that showsImage compares
     * against, so a match means the view shows the cached image.
     */
    private val image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

    @Before
    fun setUp() {
        TestHost.startMusic(app)
        // These are the PNG bytes of that same bitmap, passed to the cache together with the
        // decoded image.
        val png = ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        for (sound in DataManager.instance().getSectionItems("podcasts").filterIsInstance<GBSound>()) {
            // The stream URL is asserted non-null, so a podcast sound without one fails setUp with
            // a NullPointerException.
            TestHost.addMedia(sound.streamUrl!!, 10_000)
            // The thumbnails come from the image cache, not the network.
            sound.originalThumbnail?.takeIf { it.isNotEmpty() }?.let {
                // Null or empty thumbnails are skipped, so nothing is cached for them.
                ImageCacheManager.addDownloadedImageToCache(it, GBImageData().apply { mBitmap = image }, png, false)
            }
        }
    }

    @After
    fun tearDown() = ReflectionHelpers.setStaticField(Settings::class.java, "sSettings", null)

    private fun open(itemId: String): Activity {
        val intent = Intent(app, GBMainActivity::class.java).putExtra("section_id", "podcasts").putExtra("item_id", itemId)
        // setup() takes the activity through create, start and resume. Idling afterwards runs the
        // work queued during start-up before the test reads any views.
        return Robolectric.buildActivity(GBMainActivity::class.java, intent).setup().get().also { TestHost.idle() }
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The cast throws ClassCastException if the view holds any drawable other than a
     * BitmapDrawable. sameAs compares size, config and pixels.
     */
    private fun ImageView.showsImage() = (drawable as BitmapDrawable).bitmap.sameAs(image)

    @Test
    fun showsTheSoundPlaysPausesAndZoomsItsThumbnail() {
        val page = open("sound-1")
        assertEquals("Bear Talk #1: Waking up", page.text(R.id.view_sound_title))
        assertEquals("10 March 2024", page.text(R.id.view_sound_date))
        // The description reaches the WebView as HTML, and the shadow keeps the data of the last
        // loadDataWithBaseURL call.
        assertEquals("<p>How bears wake up after the winter.</p>",
                shadowOf(page.findViewById<WebView>(R.id.view_webview)).lastLoadDataWithBaseURL.data)
        val thumb = page.findViewById<ImageView>(R.id.view_sound_thumb)
        assertTrue(thumb.showsImage())

        val play = page.findViewById<View>(R.id.player_play)
        val spinner = page.findViewById<View>(R.id.player_loading)
        // Checks the manager's live-data status together with the play button and the spinner, so
        // both the UI and the player state must agree at each step.
        fun assertPlayer(status: PlayerStatus, enabled: Boolean, selected: Boolean, spinning: Boolean) {
            assertEquals(status, GBSoundPlayerManager.playerStateLiveData.value!!.status)
            assertEquals(listOf(enabled, selected, spinning), listOf(play.isEnabled, play.isSelected, spinner.visibility == View.VISIBLE))
        }
        // The expected sequence runs as follows: STOPPED; one click plus an idle gives LOADING,
        // with the button disabled and the spinner shown; idling with 200 gives PLAYING, with the
        // button selected; a second click gives PAUSED.
        assertPlayer(PlayerStatus.STOPPED, enabled = true, selected = false, spinning = false)
        play.performClick()
        TestHost.idle()
        assertPlayer(PlayerStatus.LOADING, enabled = false, selected = false, spinning = true)
        TestHost.idle(200)
        assertPlayer(PlayerStatus.PLAYING, enabled = true, selected = true, spinning = false)
        assertEquals("sound-1", GBSoundPlayerManager.getCurrentSoundPlaying()?.id)
        // The media length of 10_000 registered in setUp is shown as 0:10.
        assertEquals("0:10", page.text(R.id.player_end))
        play.performClick()
        TestHost.idle()
        assertPlayer(PlayerStatus.PAUSED, enabled = true, selected = false, spinning = false)

        // Under the default settings, a thumbnail click opens a dialog whose content view's first
        // child is an ImageView showing the cached bitmap.
        thumb.performClick()
        TestHost.idle()
        val dialog = ShadowDialog.getLatestDialog()
        // Infix and binds tighter than != and &&, so this reads isShowing && ((flags and
        // FLAG_FULLSCREEN) != 0).
        assertTrue(dialog.isShowing && dialog.window!!.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertTrue((dialog.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ImageView).showsImage())
    }

    @Test
    fun aSectionWithoutInfosOrDiaporamaShowsNoDateNorZoomAndNoThumbnailHidesTheImage() {
        // Reads the app's settings.json asset, turns detail_showinfo off and
        // detail_disablediaporama on for the podcasts section, and installs the result as the
        // static settings for the pages opened below.
        val settings = JSONObject(app.assets.open("settings.json").reader().readText())
        settings.getJSONObject("sections").getJSONObject("podcasts").put("detail_showinfo", false).put("detail_disablediaporama", true)
        ReflectionHelpers.setStaticField(Settings::class.java, "sSettings", settings)

        val page = open("sound-2")
        assertEquals("Bear Talk #2: Fishing", page.text(R.id.view_sound_title))
        // With detail_showinfo off, the date view is left empty.
        assertEquals("", page.text(R.id.view_sound_date))
        page.findViewById<View>(R.id.view_sound_thumb).performClick()
        TestHost.idle()
        // With the zoom disabled, a thumbnail click opens no dialog at all.
        assertNull(ShadowDialog.getLatestDialog())

        // A second page, opened for sound-3 in the same test, is expected to hide its thumbnail
        // view entirely.
        assertEquals(View.GONE, open("sound-3").findViewById<View>(R.id.view_sound_thumb).visibility)
    }
}
