/*
 * Both outcome callbacks receive a GBImageResponse, so a listener handles success and failure
 * through the same type.
 */
package com.obvizo.v2.core.data.images

import com.obvizo.v2.core.data.images.models.GBImageResponse

/** Told of a GBImageLoader request's progress: a download starts, the image shows, or it fails. */
interface ImageFileListener {
    fun onImageFileLoadStarted()
    fun onImageFileLoadSuccess(gbImageResponse: GBImageResponse)
    fun onImageFileLoadFailed(gbImageResponse: GBImageResponse)
}
