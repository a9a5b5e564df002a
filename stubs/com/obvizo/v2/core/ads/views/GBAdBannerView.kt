// Stands in for the app's ad banner view: ads are a service that is not served here, so the
// banner takes no space and stays GONE.
package com.obvizo.v2.core.ads.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

class GBAdBannerView(context: Context?, attrs: AttributeSet?) : View(context, attrs) {

    init {
        visibility = GONE
    }

    /** No ad is served for any section, so the banner stays hidden. */
    fun initializeAdBanner(sectionId: String?) {
        visibility = GONE
    }
}
