package com.obvizo.v2.core.data.images

import com.obvizo.v2.core.data.images.models.GBImageData
import com.obvizo.v2.core.data.images.models.GBImageResponse

/** A download in GBImageDownloadManager's stack: its url, its result once known, and the loaders waiting for it. */
class ImageDownloadState(
    val imageUrl: String,
    var imageData: GBImageData?,
    var imageResponse: GBImageResponse? = null,
    val observers: ArrayList<GBImageLoader> = ArrayList()
)
