/*
 * A process-wide layer between image requests and two stores: an LRU memory cache of decoded
 * images, and folders of downloaded files named by the SHA-1 of the url. A lookup tries memory
 * first, then decodes the file from disk and promotes the result to memory. A new download goes to
 * disk and memory together. Settings images are fetched separately by a background coroutine into
 * their own folder.
 */
package com.obvizo.v2.core.data.images.cache

import com.obvizo.v2.GBApplication
import com.obvizo.v2.core.common.utils.GBLog
import com.obvizo.v2.core.common.utils.ImageResizer
import com.obvizo.v2.core.common.utils.network.HttpResult
import com.obvizo.v2.core.data.images.models.GBImageData
import com.obvizo.v2.core.data.images.models.GBImageDiskData
import com.obvizo.v2.core.data.images.network.ImageFileDownloader

import java.io.File
import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The image caches: decoded images in memory, downloaded image files in cacheDir/images, and the
 * settings images (downloaded at app start) in cacheDir/settings_images.
 */
object ImageCacheManager {

    private val TAG = ImageCacheManager::class.simpleName
    private const val IMAGES_FOLDER = "images"
    private const val SETTINGS_IMAGES_FOLDER = "settings_images"

    /** An eighth of the memory the app may use, in KB. */
    val mMemCache: ImageMemoryCache? = ImageMemoryCache((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt())

    /**
     * A getter, not a stored value: each read builds a new ImageDiskCache over the same folder, or
     * gives null when there is no application context.
     */
    val mSettingsImageCache: ImageDiskCache?
        get() = diskCache(SETTINGS_IMAGES_FOLDER)

    private val mImageDiskCache: ImageDiskCache?
        get() = diskCache(IMAGES_FOLDER)

    /**
     * SupervisorJob keeps one failed download job from cancelling the scope, so later calls to
     * downloadSettingsImages still run.
     */
    private val mSettingsScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun diskCache(folder: String): ImageDiskCache? {
        return GBApplication.getAppContext()?.let { ImageDiskCache(File(it.cacheDir, folder)) }
    }

    /**
     * The url's image from memory, else decoded from its downloaded file (and then kept in
     * memory). GIFs from a file hold their bytes only. Null when neither cache has it.
     */
    fun getImageDataFromCache(url: String, width: Int, height: Int, resize: Boolean): GBImageData? {
        // The memory key includes the view size only when resize is true and both sizes are
        // positive, so one url can be cached once per view size.
        mMemCache?.getImageDataFromCache(url, width, height, resize)?.let { return it }

        // With false, only an existing file counts and nothing is created on a miss.
        val file = mImageDiskCache?.getFile(url, false) ?: return null
        val bytes = try {
            file.readBytes()
        } catch (e: IOException) {
            GBLog.w(TAG, "Cannot read the cached image of $url: $e")
            return null
        }
        val gbImageData = GBImageData()
        // Recording the view size first makes addImageDataToCache build the same key as the lookup
        // above; for example, url u at 300x200 with resize becomes u@300x200.
        gbImageData.setViewDimensions(width, height)
        // The format comes from the file's content, not from its name.
        gbImageData.mFileFormat = fileFormat(bytes)
        if (gbImageData.mFileFormat == GBImageDiskData.FileFormat.GIF) {
            // A GIF keeps its raw bytes and no bitmap; GBGifMediaHelper later decodes a still
            // frame or the animation from them.
            gbImageData.mImageByteArray = bytes
        } else {
            // Without resize the image is decoded with -1 for both sizes, and it is stored under
            // the url alone.
            gbImageData.mBitmap = if (resize) ImageResizer.decodeSampledBitmapFromByteArray(bytes, width, height)
                else ImageResizer.decodeSampledBitmapFromByteArray(bytes, -1, -1)
            // An undecodable file is not cached in memory, but it stays on disk.
            if (gbImageData.mBitmap == null) {
                return null
            }
        }
        // The cached object is the one returned, so this caller and later hits share it.
        mMemCache?.addImageDataToCache(url, gbImageData, resize)
        return gbImageData
    }

    /** Keeps a downloaded image: its file on disk and its decoded data in memory. */
    fun addDownloadedImageToCache(url: String, gbImageData: GBImageData, bytes: ByteArray, resize: Boolean) {
        // A disk failure is only logged; the image still goes to memory, so it can be shown during
        // this process.
        try {
            mImageDiskCache?.putBytes(url, bytes)
        } catch (e: IOException) {
            GBLog.w(TAG, "Cannot store the image of $url: $e")
        }
        mMemCache?.addImageDataToCache(url, gbImageData, resize)
    }

    /**
     * Downloads the settings images that are not on disk yet into mSettingsImageCache, one after
     * the other, off the main thread.
     */
    @JvmStatic
    fun downloadSettingsImages(imageUrls: List<String>): Job = mSettingsScope.launch {
        // Without an application context nothing is downloaded.
        val settingsCache = mSettingsImageCache ?: return@launch
        for (url in imageUrls) {
            // Urls already on disk are skipped, so a repeated call fetches only what is missing.
            if (settingsCache.getFile(url, false) != null) {
                continue
            }
            val httpResult = HttpResult()
            httpResult.requestUrl = url
            // A null download skips to the next url, so one failed image does not stop the others.
            val bytes = ImageFileDownloader.download(httpResult) ?: continue
            try {
                settingsCache.putBytes(url, bytes)
            } catch (e: IOException) {
                GBLog.w(TAG, "Cannot store the settings image $url: $e")
            }
        }
    }

    /**
     * Reads the first bytes: the ASCII GIF8 header means GIF, and the two bytes tested next mean
     * JPEG. Everything else is taken as PNG, including files shorter than two bytes.
     */
    private fun fileFormat(bytes: ByteArray): GBImageDiskData.FileFormat {
        return when {
            bytes.size >= 4 && String(bytes, 0, 4, Charsets.US_ASCII) == "GIF8" -> GBImageDiskData.FileFormat.GIF
            bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() -> GBImageDiskData.FileFormat.JPEG
            else -> GBImageDiskData.FileFormat.PNG
        }
    }
}
