package com.obvizo.v2.core.data.images.plugins

/**
 * A plugin whose work may end later (a callback, another thread): the loader's plugin chain stops
 * after it, and the plugin resumes it by calling mImageLoader.executeNextImagePlugin() on the
 * main thread once done.
 */
abstract class AbsSynchronizedImagePlugin : AbsBaseImagePlugin()
