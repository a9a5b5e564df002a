/*
 * Shows a GIF held as raw bytes in one ImageView. The caller sets options on a helper from
 * initMediaHelper and may call decodeImageData to fill the still first frame. displayGIF then
 * tries an animated drawable and falls back to that still. Pausing on click and the dark overlay
 * apply only to the animated path.
 */
package com.obvizo.v2.core.data.images.helpers

import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.os.Build
import android.widget.ImageView

import com.obvizo.v2.core.common.utils.GBLog
import com.obvizo.v2.core.common.utils.ImageResizer
import com.obvizo.v2.core.data.images.models.GBImageData

import java.io.IOException
import java.nio.ByteBuffer

/**
 * Decodes and shows a GIF in an ImageView: animated from its bytes from API 28 on
 * (AnimatedImageDrawable), else, or when not animated, its first frame.
 */
class GBGifMediaHelper private constructor(private val mImageView: ImageView?) {

    /**
     * True by default; false makes displayGIF show the decoded still even from API 28 on.
     */
    private var mAnimated = true
    /**
     * Read only when a click pauses the animation.
     */
    private var mOverlayOnPause = false
    private var mStopOnClick = false

    fun isAnimated(animated: Boolean) {
        mAnimated = animated
    }

    /** Darkens the view while the animation is paused. */
    fun addOverlayOnAnimationPause(showOverlay: Boolean) {
        mOverlayOnPause = showOverlay
    }

    /** A click pauses the animation, and the next one resumes it. */
    fun stopAnimationOnClick(stopOnClick: Boolean) {
        mStopOnClick = stopOnClick
    }

    /** Decodes the GIF's first frame from its bytes into mBitmap, at the data's view dimensions. */
    fun decodeImageData(gbImageData: GBImageData, url: String) {
        val bytes = gbImageData.mImageByteArray
        // An existing bitmap is kept, so a second call decodes nothing, and data without bytes has
        // nothing to decode.
        if (gbImageData.mBitmap != null || bytes == null) {
            return
        }
        // A failed decode leaves mBitmap null, which the fallback in displayGIF shows as an empty
        // view.
        gbImageData.mBitmap = ImageResizer.decodeSampledBitmapFromByteArray(bytes, gbImageData.mViewWidth, gbImageData.mViewHeight)
        if (gbImageData.mBitmap == null) {
            GBLog.w(TAG, "Cannot decode the GIF $url")
        }
    }

    fun displayGIF(gbImageData: GBImageData?) {
        val imageView = mImageView ?: return
        val bytes = gbImageData?.mImageByteArray
        // The animated path needs the raw bytes and ImageDecoder, which exists from API 28 (P).
        if (mAnimated && bytes != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // ImageDecoder returns an AnimatedImageDrawable only for an animated image; any
                // other drawable is shown still and gets no click listener.
                val drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes)))
                imageView.setImageDrawable(drawable)
                if (drawable is AnimatedImageDrawable) {
                    drawable.start()
                    if (mStopOnClick) {
                        // Replaces any earlier click listener on the view.
                        imageView.setOnClickListener { toggleAnimation(imageView, drawable) }
                    }
                }
                // Skips the still-bitmap fallback below.
                return
            } catch (e: IOException) {
                GBLog.w(TAG, "Cannot animate the GIF: $e")
            }
        }
        // Reached when animation is off, not possible, or failed; null data or a missing bitmap
        // clears the view.
        imageView.setImageBitmap(gbImageData?.mBitmap)
    }

    private fun toggleAnimation(imageView: ImageView, drawable: AnimatedImageDrawable) {
        if (drawable.isRunning) {
            drawable.stop()
            if (mOverlayOnPause) {
                // The overlay is a colour filter on the view, so it tints the paused frame;
                // resuming clears any filter, including one set elsewhere.
                imageView.setColorFilter(PAUSE_OVERLAY_COLOR)
            }
        } else {
            imageView.clearColorFilter()
            drawable.start()
        }
    }

    companion object {
        private val TAG = GBGifMediaHelper::class.simpleName
        /**
         * Black at half alpha, 128 of 255.
         */
        private val PAUSE_OVERLAY_COLOR = Color.argb(128, 0, 0, 0)

        fun initMediaHelper(imageView: ImageView?): GBGifMediaHelper {
            return GBGifMediaHelper(imageView)
        }
    }
}
