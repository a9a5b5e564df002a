/*
 * Adds the decoded bitmap, a default-image flag and the view size to the raw bytes and file format
 * that ImageCacheManager fills in through the parent.
 */
package com.obvizo.v2.core.data.images.models

import android.graphics.Bitmap

/**
 * An image ready to display: its decoded bitmap and the dimensions of the view it was decoded
 * for (-1 when unknown).
 */
class GBImageData : GBImageDiskData() {

    var mBitmap: Bitmap? = null

    /** True for the loader's default bitmap, shown while the real image loads. */
    var mIsDefaultData: Boolean = false

    /**
     * ImageMemoryCache builds its key from these values, so setViewDimensions must run before the
     * data is cached.
     */
    var mViewWidth: Int = -1
        private set
    var mViewHeight: Int = -1
        private set

    fun setViewDimensions(width: Int, height: Int) {
        mViewWidth = width
        mViewHeight = height
    }
}
