/*
 * Turns one URL into a filled GBImageData and a single end notice. run() launches a coroutine on
 * the IO dispatcher under the Job passed to setJob. The coroutine fetches the body with the
 * blocking download(), decodes or checks the bytes, optionally caches them, and then posts finish
 * to the main thread. There the manager's waiting loaders hear of the result first, then the
 * listener.
 */
package com.obvizo.v2.core.data.images.network

import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper

import com.obvizo.v2.core.common.utils.GBLog
import com.obvizo.v2.core.common.utils.ImageResizer
import com.obvizo.v2.core.common.utils.network.HttpResult
import com.obvizo.v2.core.data.images.GBImageDownloadManager
import com.obvizo.v2.core.data.images.cache.ImageCacheManager
import com.obvizo.v2.core.data.images.models.GBImageData
import com.obvizo.v2.core.data.images.models.GBImageDiskData
import com.obvizo.v2.core.data.images.models.GBImageResponse

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Downloads one image off the main thread, as a child of the request's Job, and fills the given
 * image data: a bitmap decoded at the view's dimensions (full size with doResize false), or, for a
 * GIF, its bytes. The image is cached when useCache is set. The end, success or failure, is told
 * on the main thread to GBImageDownloadManager (for the loaders waiting on this url), then to the
 * listener. A status outside 2xx is a failure.
 */
class ImageFileDownloader(
    private val mUrl: String,
    private val mImageData: GBImageData,
    private val mListener: OnImageDataListener,
    private val mUseCache: Boolean,
    private val mDoResize: Boolean
) {

    interface OnImageDataListener {
        fun onImageDataDownloadSuccess(gbImageData: GBImageData?, gbImageResponse: GBImageResponse?)
        fun onImageDataDownloadFailed(gbImageResponse: GBImageResponse?)
    }

    private var mJob: Job = Job()
    private var mFinished = false

    /**
     * Call this before run: the Job is read only when run launches the coroutine.
     */
    fun setJob(job: Job) {
        mJob = job
    }

    fun run() {
        val mainHandler = Handler(Looper.getMainLooper())
        val response = GBImageResponse()
        val httpResult = HttpResult()
        httpResult.requestUrl = mUrl
        response.httpResponse = httpResult

        // Putting mJob in the context makes it the coroutine's parent, so cancelling it cancels
        // this download. The blocking connection does not react to cancellation until it returns.
        CoroutineScope(Dispatchers.IO + mJob).launch {
            val bytes = download(httpResult)
            // bytes is null on any HTTP or network failure, and decode is then skipped. Success
            // therefore needs both a body and a readable image.
            val success = bytes != null && decode(bytes)
            if (success && mUseCache) {
                ImageCacheManager.addDownloadedImageToCache(mUrl, mImageData, bytes, mDoResize)
            }
            // If the Job is cancelled after this post, the completion handler posts a failure as
            // well. finish drops whichever of the two arrives second.
            mainHandler.post { finish(success, response) }
        }.invokeOnCompletion { cause ->
            // Cancelled (or failed) before its end was posted: still end, so no loader waits forever.
            if (cause != null) {
                mainHandler.post { finish(false, response) }
            }
        }
    }

    /**
     * Returns whether the bytes hold a readable image. For a GIF only the header is read, and
     * outWidth is positive only when it could be read. The bytes are stored even on failure, and
     * mBitmap is left untouched. Any other format, null included, is decoded into mBitmap, using
     * mViewWidth and mViewHeight when resizing.
     */
    private fun decode(bytes: ByteArray): Boolean {
        if (mImageData.mFileFormat == GBImageDiskData.FileFormat.GIF) {
            // The GIF helper decodes and animates it from its bytes; here it is only checked.
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            mImageData.mImageByteArray = bytes
            return options.outWidth > 0
        }
        mImageData.mBitmap = if (mDoResize) ImageResizer.decodeSampledBitmapFromByteArray(bytes, mImageData.mViewWidth, mImageData.mViewHeight)
            else ImageResizer.decodeSampledBitmapFromByteArray(bytes, -1, -1)
        return mImageData.mBitmap != null
    }

    /** Runs on the main thread, once. */
    private fun finish(success: Boolean, response: GBImageResponse) {
        // mFinished is read and written only on the main thread, so a plain flag is enough to let
        // the first posted end through.
        if (mFinished) {
            return
        }
        mFinished = true
        // The manager is told before the listener. The response carries the url and status in both
        // branches, but carries the image data only here.
        if (success) {
            response.imageData = mImageData
            GBImageDownloadManager.setImageInStack(mUrl, mImageData, response)
            mListener.onImageDataDownloadSuccess(mImageData, response)
        } else {
            GBImageDownloadManager.setImageInStack(mUrl, null, response)
            mListener.onImageDataDownloadFailed(response)
        }
    }

    companion object {
        private val TAG = ImageFileDownloader::class.simpleName
        private const val CONNECT_TIMEOUT_MS = 15_000
        private const val READ_TIMEOUT_MS = 30_000

        /**
         * Blocking GET of httpResult's url; its status code is set on httpResult.
         * @return the body, or null on a status outside 2xx or a network error
         */
        internal fun download(httpResult: HttpResult): ByteArray? {
            var connection: HttpURLConnection? = null
            try {
                // A malformed url throws MalformedURLException, and a non-HTTP connection is
                // turned into an IOException. Both end in the catch below and return null.
                connection = URL(httpResult.requestUrl).openConnection() as? HttpURLConnection
                    ?: throw IOException("Not an HTTP url")
                connection.connectTimeout = CONNECT_TIMEOUT_MS
                connection.readTimeout = READ_TIMEOUT_MS
                // Reading responseCode opens the connection and sends the request, so the timeouts
                // must be set before it.
                httpResult.statusCode = connection.responseCode
                if (!httpResult.isSuccessful) {
                    GBLog.w(TAG, "Image ${httpResult.requestUrl}: HTTP ${httpResult.statusCode}")
                    return null
                }
                return connection.inputStream.use { it.readBytes() }
            } catch (e: IOException) {
                GBLog.w(TAG, "Cannot download ${httpResult.requestUrl}: $e")
                return null
            } finally {
                connection?.disconnect()
            }
        }
    }
}
