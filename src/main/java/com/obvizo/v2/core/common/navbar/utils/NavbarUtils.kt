/*
 * Reads a section's navbar settings. The collapsed height is stored in dp and converted to pixels
 * with the application context.
 */
package com.obvizo.v2.core.common.navbar.utils

import com.obvizo.v2.GBApplication
import com.obvizo.v2.core.common.utils.ui.UiUtils
import com.obvizo.v2.data.Settings

object NavbarUtils {

    fun isNavbarTransparent(sectionId: String?): Boolean {
        return Settings.getGbsettingsSectionsNavbarTransparent(sectionId)
    }

    /** Height in pixels of the section's navbar when collapsed. */
    fun getCollapsedNavbarHeight(sectionId: String?): Int {
        // Needs GBApplication.onCreate to have run first, because the context comes from its
        // static field.
        return UiUtils.convertDpToPixel(Settings.getGbsettingsSectionsNavbarCollapsedheight(sectionId).toFloat(),
                GBApplication.getAppContext())
    }
}
