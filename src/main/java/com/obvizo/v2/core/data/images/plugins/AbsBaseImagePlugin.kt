/*
 * Subclasses implement the three stage hooks and reach the loader through mImageLoader once
 * initPlugin has attached them.
 */
package com.obvizo.v2.core.data.images.plugins

import com.obvizo.v2.core.data.images.GBImageLoader

/**
 * A step GBImageLoader runs at each stage of a request, in the order the plugins were added:
 * before the image is fetched, before it is displayed, and after.
 */
abstract class AbsBaseImagePlugin {

    /**
     * Set only by initPlugin; reading it before that throws UninitializedPropertyAccessException.
     */
    protected lateinit var mImageLoader: GBImageLoader

    fun initPlugin(imageLoader: GBImageLoader) {
        mImageLoader = imageLoader
    }

    abstract fun runPluginBeforeHTTPRequest()

    /** @return false when the plugin displays the image itself, so the loader does not. */
    abstract fun runPluginBeforeDisplay(): Boolean

    abstract fun runPluginAfterDisplay()
}
