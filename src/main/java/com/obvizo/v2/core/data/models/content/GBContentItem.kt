/*
 * Base of the content item models. Each subclass passes its JSON object here, and the shared
 * fields are read before the subclass reads its own.
 */
package com.obvizo.v2.core.data.models.content

import org.json.JSONObject
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * What the content items of the shipped content share: id, section and date.
 */
abstract class GBContentItem(json: JSONObject) {

    /**
     * getString throws JSONException when "id" is absent, so no item is built without one.
     */
    val id: String = json.getString("id")
    val sectionId: String? = json.optString("section_id", null)
    val title: String? = json.optString("title", null)
    val date: Date? = parseDate(json.optString("date", null))

    fun getFormattedDate(format: String, date: Date?): String? {
        return date?.let { SimpleDateFormat(format, Locale.getDefault()).format(it) }
    }

    companion object {
        private fun parseDate(value: String?): Date? {
            if (value == null) return null
            // The trailing Z is matched as a literal, so the zone is set to UTC by hand. A string
            // in any other form gives null rather than throwing.
            val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            parser.timeZone = TimeZone.getTimeZone("UTC")
            return try {
                parser.parse(value)
            } catch (e: ParseException) {
                null
            }
        }
    }
}
