/*
 * A playable sound item with its thumbnail, stream url and HTML description, each null when its
 * key is missing.
 */
package com.obvizo.v2.core.data.models.content

import org.json.JSONObject

class GBSound(json: JSONObject) : GBContentItem(json) {

    val originalThumbnail: String? = json.optString("thumbnail", null)
    val streamUrl: String? = json.optString("stream_url", null)
    val description: String? = json.optString("description", null)
}
