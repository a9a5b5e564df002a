/*
 * An article built from a JSON object. It holds the fields shared with other items plus author,
 * summary, body and image url, and it can fill template tags.
 */
package com.obvizo.v2.core.data.models.content

import com.obvizo.v2.CommonConstants
import org.json.JSONObject

class GBArticle(json: JSONObject) : GBContentItem(json) {

    val author: String? = json.optString("author", null)
    val summary: String? = json.optString("summary", null)
    val content: String? = json.optString("content", null)
    val imageUrl: String? = json.optString("image_url", null)

    /**
     * Fills the infos tags [TITLE], [AUTHOR], [DATE] and [SUMMARY] with this article's values.
     */
    fun replaceTagsInString(text: String): String {
        // A missing value removes its tag. For example, with title Hello and no author, "[TITLE]
        // by [AUTHOR]" gives "Hello by ".
        return text.replace("[TITLE]", title ?: "")
                .replace("[AUTHOR]", author ?: "")
                .replace("[DATE]", getFormattedDate(CommonConstants.DATE_OUTPUT_FORMATTER_GB_DATETXT4, date) ?: "")
                .replace("[SUMMARY]", summary ?: "")
    }
}
