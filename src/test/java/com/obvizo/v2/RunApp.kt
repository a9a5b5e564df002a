/*
 * Renders the main activity off screen for a visual check. The music host is started first.
 * Optional system properties become intent extras. The main looper then runs for a second so
 * posted work can finish. Finally the decor view is drawn into a bitmap and written out as a PNG.
 */
package com.obvizo.v2

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app under Robolectric, doing only the host's part, and saves its window to
 * target/screenshot.png: mvn -B test -Dtest=RunApp [-Dsection_id=...] [-Ditem_id=...]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
class RunApp {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        TestHost.startMusic(app)
        val intent = Intent(app, GBMainActivity::class.java)
        // Only properties that are set become extras, so an absent one adds nothing to the intent.
        for (extra in listOf("section_id", "item_id")) System.getProperty(extra)?.let { intent.putExtra(extra, it) }
        val window = Robolectric.buildActivity(GBMainActivity::class.java, intent).setup().get().window
        // Without idling, posted work such as loading and layout passes would not have run before
        // the window is drawn.
        TestHost.idle(1_000)

        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        window.decorView.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
