/*
 * Tests GBImageLoader against a local HTTP server. Concurrent loads of one url share a download,
 * and the memory and disk caches serve later loads. A failure hides the view only when asked, and
 * a reused loader or recycled view follows its latest url. A download started without a view
 * serves the view that joins it, plugins run stage by stage in order, and ChatUtils picks a
 * default icon. The server counts hits per path and can hold every response on a latch, so several
 * loads can start before any completes. Results are polled while idling the main looper, where
 * callbacks and display run.
 */
package com.obvizo.v2.core.data.images

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.obvizo.ctfbearapp.R
import com.obvizo.v2.core.common.utils.ChatUtils
import com.obvizo.v2.core.data.images.cache.ImageCacheManager
import com.obvizo.v2.core.data.images.models.GBImageResponse
import com.obvizo.v2.core.data.images.plugins.AbsBaseImagePlugin
import com.obvizo.v2.core.data.images.plugins.AbsSynchronizedImagePlugin
import com.obvizo.v2.data.Settings
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GBImageLoaderTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Concurrent maps, because the server answers requests on its own threads.
     */
    private val images = ConcurrentHashMap<String, ByteArray>()
    private val hits = ConcurrentHashMap<String, Int>()
    private val log = ArrayList<String>()
    /**
     * Volatile so that server threads see the latch a test installs; a count of 0 lets requests
     * through at once.
     */
    @Volatile private var gate = CountDownLatch(0)
    private lateinit var server: HttpServer
    private val base get() = "http://127.0.0.1:${server.address.port}"

    @Before
    fun setUp() {
        // Port 0 picks a free port, and base reads it back from the server address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            hits.merge(path, 1, Int::plus)
            gate.await(5, TimeUnit.SECONDS)
            val body = images[path]
            // A missing image gets 404 with length -1, which means no body.
            ex.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
    }

    @After
    fun tearDown() = server.stop(0)

    private fun png(color: Int, size: Int) = ByteArrayOutputStream().also {
        // PNG ignores the quality value; the result is a square of one colour.
        Bitmap.createBitmap(IntArray(size * size) { color }, size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, it)
    }.toByteArray()

    private inner class Result : ImageFileListener {
        // null until a callback arrives, which is how await tells which results are still pending.
        var ok: Boolean? = null
        var response: GBImageResponse? = null
        override fun onImageFileLoadStarted() { log.add("started") }
        override fun onImageFileLoadSuccess(gbImageResponse: GBImageResponse) { ok = true; response = gbImageResponse; log.add("success") }
        // Failure writes nothing to the log, so the log holds only starts and successes.
        override fun onImageFileLoadFailed(gbImageResponse: GBImageResponse) { ok = false; response = gbImageResponse }
    }

    private fun load(path: String, view: ImageView, build: GBImageLoader.() -> Unit = {}) = Result().also {
        // Every load goes through the cache; build adds options before loadImage runs.
        GBImageLoader.init().url(base + path).displayInto(view).useCache().listener(it).apply(build).loadImage()
    }

    private fun await(vararg results: Result) {
        // Waits at most 5 s (5e9 ns), idling the main looper every 5 ms so that posted callbacks
        // run.
        val end = System.nanoTime() + 5e9
        while (results.any { it.ok == null } && System.nanoTime() < end) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private val ImageView.bitmap get() = (drawable as BitmapDrawable).bitmap

    @Test
    fun twoLoadersShareOneDownloadThenTheCachesServe() {
        images["/shared.png"] = png(Color.RED, 16)
        val views = List(4) { ImageView(app) }
        gate = CountDownLatch(1)
        // Both loads start while the server holds the response, so the second must join the first
        // download.
        val first = views.take(2).map { load("/shared.png", it) }
        gate.countDown()
        await(*first.toTypedArray())

        // One hit proves the download was shared, and both views hold the very same bitmap.
        assertEquals(1, hits["/shared.png"])
        first.forEach { assertEquals(true, it.ok); assertEquals(false, it.response!!.isFromCache) }
        assertEquals(Color.RED, views[0].bitmap.getPixel(3, 3))
        assertTrue(views[0].bitmap === views[1].bitmap)

        val fromMemory = load("/shared.png", views[2])
        // Given a 4 × 4 size, this view's load comes from disk and is decoded to 4 px wide, while
        // the unsized view gets the memory-cached bitmap itself.
        views[3].layout(0, 0, 4, 4)
        val fromDisk = load("/shared.png", views[3])
        await(fromMemory, fromDisk)
        assertEquals(1, hits["/shared.png"])
        listOf(fromMemory, fromDisk).forEach { assertEquals(true, it.ok); assertEquals(true, it.response!!.isFromCache) }
        assertTrue(views[2].bitmap === views[0].bitmap)
        assertEquals(4, views[3].bitmap.width)
        assertEquals(Color.RED, views[3].bitmap.getPixel(1, 1))
    }

    @Test
    fun failedDownloadHidesTheView() {
        val view = ImageView(app)
        // hideViewIfFails makes a failed load set the view to GONE.
        val result = load("/missing.png", view) { hideViewIfFails() }
        await(result)

        assertEquals(false, result.ok)
        assertEquals(404, result.response!!.httpResponse!!.statusCode)
        assertEquals(View.GONE, view.visibility)
    }

    @Test
    fun aReusedLoaderFetchesItsNewUrlAndAStaleFailureLeavesTheRecycledViewShown() {
        images["/new.png"] = png(Color.YELLOW, 8)
        val view = ImageView(app)
        val failed = Result()
        // One loader kept for reuse; its first url has no image, so the first load fails.
        val loader = GBImageLoader.init().url("$base/old.png").displayInto(view).useCache().listener(failed)
        loader.loadImage()
        await(failed)
        val retried = Result()
        // Setting a new url and listener on the same loader fetches the new url exactly once.
        loader.url("$base/new.png").listener(retried).loadImage()
        await(retried)
        assertEquals(1, hits["/new.png"])
        assertEquals(Color.YELLOW, view.bitmap.getPixel(2, 2))

        // Holding the server keeps both loads into the same view in flight; the stale load's
        // failure must not hide or change the view, which now belongs to the current load.
        gate = CountDownLatch(1)
        val stale = load("/gone.png", view) { hideViewIfFails() }
        val current = load("/new.png", view)
        gate.countDown()
        await(stale, current)
        assertEquals(false, stale.ok)
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals(Color.YELLOW, view.bitmap.getPixel(2, 2))
    }

    @Test
    fun aLoaderWithoutViewDownloadsForTheLoaderThatJoinsIt() {
        images["/prefetch.png"] = png(Color.CYAN, 8)
        gate = CountDownLatch(1)
        // This loader has no view and nothing keeps it, so it only downloads; its listener's start
        // is logged like any other.
        GBImageLoader.init().url("$base/prefetch.png").useCache().listener(Result()).loadImage()
        val view = ImageView(app)
        val shown = load("/prefetch.png", view)
        gate.countDown()
        await(shown)

        assertEquals(true, shown.ok)
        assertEquals(Color.CYAN, view.bitmap.getPixel(2, 2))
        assertEquals(1, hits["/prefetch.png"])
        // Two starts are logged, one per loader, but only one success.
        assertEquals(listOf("started", "started", "success"), log)
    }

    @Test
    fun pluginsRunEachStageInOrder() {
        images["/plugins.png"] = png(Color.BLUE, 8)
        val view = ImageView(app)
        // Each mark records whether the view already had a drawable at that stage.
        fun mark(name: String, stage: String) = log.add("$name:$stage:${view.drawable != null}")
        class Plain(val name: String) : AbsBaseImagePlugin() {
            override fun runPluginBeforeHTTPRequest() { mark(name, "http") }
            override fun runPluginBeforeDisplay() = true.also { mark(name, "display") }
            override fun runPluginAfterDisplay() { mark(name, "after") }
        }
        // A synchronized plugin resumes the chain itself; posting executeNextImagePlugin for later
        // shows that the loader waits for it at every stage.
        class Async(val name: String) : AbsSynchronizedImagePlugin() {
            private fun step(stage: String) {
                mark(name, stage)
                Handler(Looper.getMainLooper()).post { mImageLoader.executeNextImagePlugin() }
            }
            override fun runPluginBeforeHTTPRequest() { step("http") }
            override fun runPluginBeforeDisplay() = true.also { step("display") }
            override fun runPluginAfterDisplay() { step("after") }
        }
        // a, b and c are added in that order and must run in that order at each stage.
        await(load("/plugins.png", view) { addImagePlugin(Plain("a")).addImagePlugin(Async("b")).addImagePlugin(Plain("c")) })
        // Runs the last step that b posted after display.
        shadowOf(Looper.getMainLooper()).idle()

        fun all(stage: String, shown: Boolean) = listOf("a", "b", "c").map { "$it:$stage:$shown" }
        // All http stages run before the start is logged; the display stages run before success
        // with no drawable yet; the after stages run once the image is shown.
        assertEquals(all("http", false) + "started" + all("display", false) + "success" + all("after", true), log)
        assertEquals(Color.BLUE, view.bitmap.getPixel(2, 2))
    }

    @Test
    fun defaultIconIsSectionThumbnailElsePlaceholder() {
        // Seeds the settings image cache under the section's default-thumbnail url, so no download
        // is needed.
        ImageCacheManager.mSettingsImageCache!!.putBytes(Settings.getGbsettingsSectionsDefaultthumbImageUrl("podcasts"), png(Color.GREEN, 12))
        val icon = ChatUtils.getDefaultIcon("podcasts")
        assertEquals(12, icon.width)
        assertEquals(Color.GREEN, icon.getPixel(5, 5))

        // For "news", with nothing seeded, the placeholder resource is returned instead.
        assertTrue(ChatUtils.getDefaultIcon("news").sameAs(BitmapFactory.decodeResource(app.resources, R.drawable.userprofile_placeholder)))
    }
}
