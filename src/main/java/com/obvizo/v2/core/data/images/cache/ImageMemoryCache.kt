/*
 * Wraps an Android LruCache whose capacity and entry sizes are both counted in kilobytes. Reads
 * and writes build their keys the same way, so a hit needs the same url, the same view size and
 * the same resize flag as the stored entry.
 */
package com.obvizo.v2.core.data.images.cache

import android.util.LruCache
import com.obvizo.v2.core.data.images.models.GBImageData

/**
 * Decoded images in memory, least recently used dropped first. An image decoded for a known view
 * size is kept under its url and that size; one decoded at full size, under its url alone.
 */
class ImageMemoryCache(maxSizeKb: Int) {

    private val mCache = object : LruCache<String, GBImageData>(maxSizeKb) {
        // A GIF counts by its bytes, which it always holds when stored: its first frame is added
        // later, and an entry's size must not change while it is cached.
        override fun sizeOf(key: String, value: GBImageData): Int {
            val bytes = value.mImageByteArray?.size ?: value.mBitmap?.byteCount ?: 0
            // Each entry counts at least 1 KB; for example, a 100x100 ARGB_8888 bitmap of 40000
            // bytes counts as 39.
            return maxOf(1, bytes / 1024)
        }
    }

    fun getImageDataFromCache(url: String, width: Int, height: Int, resize: Boolean): GBImageData? {
        return mCache.get(key(url, width, height, resize))
    }

    fun addImageDataToCache(url: String, gbImageData: GBImageData, resize: Boolean) {
        mCache.put(key(url, gbImageData.mViewWidth, gbImageData.mViewHeight, resize), gbImageData)
    }

    private fun key(url: String, width: Int, height: Int, resize: Boolean): String {
        // An unknown size of -1, or resize set to false, gives the plain url as the key.
        return if (resize && width > 0 && height > 0) "$url@${width}x$height" else url
    }
}
