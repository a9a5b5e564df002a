/*
 * Returns the default avatar bitmap for a section: the bitmap for the section's default thumbnail
 * URL when that string is valid, otherwise the bundled user-profile placeholder drawable.
 */
package com.obvizo.v2.core.common.utils

import android.graphics.Bitmap
import com.obvizo.ctfbearapp.R
import com.obvizo.v2.core.data.content.DataManager
import com.obvizo.v2.data.Settings

object ChatUtils {

    fun getDefaultIcon(sectionId: String): Bitmap {
        return if (Utils.isStringValid(Settings.getGbsettingsSectionsDefaultthumbImageUrl(sectionId))) {
            DataManager.instance().getSettingsBitmap(Settings.getGbsettingsSectionsDefaultthumbImageUrl(sectionId))
        } else {
            DataManager.instance().getBitmapFromResources(R.drawable.userprofile_placeholder)
        }
    }


}
