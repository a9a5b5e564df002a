/*
 * Reads the global commerceapi flag, which is false when absent or not a JSON boolean.
 */
package com.obvizo.v2.core.users.data

import com.obvizo.v2.data.Settings

object GBApiUserManager {

    /** True when the app's users come from the commerce API, as the settings say. */
    fun isCommerceAPI(): Boolean = Settings.getGbsettingsCommerceApi()
}
