/*
 * Holds a cell's font. It starts as an empty font and is filled from the section's settings by
 * generateParameters, which returns the same object so calls can be chained.
 */
package com.obvizo.v2.core.common.cell_parameters

import com.obvizo.v2.core.data.models.settings.GBSettingsFont
import com.obvizo.v2.data.Settings

/**
 * Look of a list cell, read from its section's settings. Subclasses add their own values.
 */
open class CommonListCellBaseUIParameters {

    var textFont: GBSettingsFont = GBSettingsFont(null)

    open fun generateParameters(sectionId: String?): CommonListCellBaseUIParameters {
        textFont = Settings.getGbsettingsSectionsTextfont(sectionId)
        return this
    }
}
