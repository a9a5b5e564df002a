/*
 * ImageFileDownloader always fills the HTTP result, and fills the image data only on success; it
 * never sets isFromCache.
 */
package com.obvizo.v2.core.data.images.models

import com.obvizo.v2.core.common.utils.network.HttpResult

/** The outcome of an image request: where it came from, its HTTP result and its data. */
class GBImageResponse {
    var isFromCache: Boolean = false
    var httpResponse: HttpResult? = null
    var imageData: GBImageData? = null
}
