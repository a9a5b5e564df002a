package com.obvizo.v2.core.data.images

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView

import androidx.lifecycle.MutableLiveData

import com.obvizo.ctfbearapp.R
import com.obvizo.v2.core.common.utils.ImageResizer
import com.obvizo.v2.core.common.utils.Utils
import com.obvizo.v2.core.common.utils.network.HttpResult
import com.obvizo.v2.core.data.images.cache.ImageCacheManager
import com.obvizo.v2.core.data.images.helpers.GBGifMediaHelper
import com.obvizo.v2.core.data.images.models.GBImageData
import com.obvizo.v2.core.data.images.models.GBImageDiskData
import com.obvizo.v2.core.data.images.models.GBImageRequestTag
import com.obvizo.v2.core.data.images.models.GBImageResponse
import com.obvizo.v2.core.data.images.network.ImageFileDownloader
import com.obvizo.v2.core.data.images.plugins.AbsBaseImagePlugin
import com.obvizo.v2.core.data.images.plugins.AbsSynchronizedImagePlugin

import java.lang.ref.WeakReference
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.Job

import org.apache.commons.io.FilenameUtils

class GBImageLoader : ImageFileDownloader.OnImageDataListener {

    var mImageView: WeakReference<ImageView>? = null
        private set
    private var mImageFileListener: ImageFileListener? = null
    private var mImageLoaderParams: ImageLoaderParams
    private var mPluginImageOverrideDisplay: Boolean = false
    private var mShouldOnlyRunPlugins: Boolean = false

    enum class PluginExecutionState {
        BEFORE_HTTP_REQUEST,
        BEFORE_IMAGE_DISPLAY,
        AFTER_DISPLAY
    }

    enum class BitmapOriginType {
        DEFAULT,
        SETTINGS
    }

    private var mPluginExecutionState: PluginExecutionState
    private var mCurrentImagePluginIndex: Int = 0
    private var mPlugins: ArrayList<AbsBaseImagePlugin> = ArrayList()

    private var mImageJob: Job? = null
    private var mImageStringTag: String? = null

    val mFileUrl: MutableLiveData<String?> = MutableLiveData()
    val mImageLiveData: MutableLiveData<GBImageData?> = MutableLiveData()
    var mGBResponse: GBImageResponse? = GBImageResponse()
        private set

    init {
        mImageLoaderParams = ImageLoaderParams()
        mPluginExecutionState = PluginExecutionState.BEFORE_HTTP_REQUEST
    }

    /**
     * Run plugins and decides if the image should be displayed. The image is fetched only if it is not already in the ImageStack
     */
    fun loadImage() {
        // The view is cleared and given a fresh Job and UUID tag. Any earlier request still
        // running for this view then fails shouldDisplayImage().
        mImageView?.get()?.run {
            this.setImageDrawable(null) // Reset displayed image
            mImageJob = Job() // new image fetch Job
            mImageStringTag = UUID.randomUUID().toString()
            this.setTag(R.id.GBImageRequestTag, GBImageRequestTag(mImageJob!!, mImageStringTag!!))
        }
        // The index, stage and image data are reset so the plugin chain starts from the first
        // plugin and the image is looked up again on every call.
        mCurrentImagePluginIndex = 0 // required if (loadImage() is called multiple times )
        mPluginExecutionState = PluginExecutionState.BEFORE_HTTP_REQUEST // required if (loadImage() is called multiple times)
        mImageLiveData.value = null // required if (loadImage() is called multiple times)
        executeImagePlugins()
    }

    /**
     * Run the plugins without the url display and any image related process as no image is retrieved.
     * This is used to run plugin that doesn't require any data(like a color plugin).
     */
    fun runPlugins() {
        // This flag is set and never cleared here, so this loader skips fetching and display for
        // the rest of its life.
        mShouldOnlyRunPlugins = true
        mCurrentImagePluginIndex = 0
        mPluginExecutionState = PluginExecutionState.BEFORE_HTTP_REQUEST
        executeImagePlugins()
    }

    /**
     * Start fetching the image by calling the download manager and decide which process to run depending on the cached Data(disk or memory)
     */
    private fun initImageLoading() {
        // With no URL, the view is either hidden or shows the default bitmap, and no plugin or
        // listener callback runs.
        if (!Utils.isStringNonNull(mFileUrl.value)) {
            if (mImageView?.get() != null) {
                mImageView?.get()?.setTag(null)
                if (mImageLoaderParams.mHideIfFails)
                    mImageView?.get()!!.setVisibility(View.GONE)
                else if (mImageLoaderParams.mDefaultBitmap != null)
                    displayDefaultBitmap()
            }
            return
        } else if (mImageView?.get() != null)
            mImageView?.get()?.setVisibility(View.VISIBLE)

        //if View is not null pass in the getImageDataFromCache it's widht and height else -1
        val loadedGBImageData: GBImageData? =
            if (mImageView?.get() != null) {
                // Passing -1 for width and height means no view dimensions are known.
                ImageCacheManager.getImageDataFromCache(mFileUrl.value!!, mImageView!!.get()!!.width, mImageView!!.get()!!.height, mImageLoaderParams.mDoResize)
            } else ImageCacheManager.getImageDataFromCache(mFileUrl.value!!, -1, -1, mImageLoaderParams.mDoResize)

        //ImageLoadFromStorage
        mImageLiveData.value = loadedGBImageData
        //if the Image is in the cache
        if (mImageLiveData.value != null) {
            // A cache entry only counts as a hit if it holds bytes, a bitmap or base64 data. An
            // empty entry falls through to a download.
            if (mImageLiveData.value?.mImageByteArray != null || mImageLiveData.value?.mBitmap != null || mImageLiveData.value?.mBase64Data != null) {
                mGBResponse = GBImageResponse()
                mGBResponse!!.isFromCache = true
                mGBResponse!!.httpResponse = HttpResult()
                mGBResponse!!.httpResponse!!.setRequestUrl(mFileUrl.value)
                handleRetrievedImageData(mImageLiveData.value!!, mGBResponse)
                return
            }
        }

        //ImageDownload
        loadStartedCallback()

        // The placeholder goes through the display-stage plugins before mImageLiveData is replaced
        // below with the data object the download will fill.
        if (mImageLoaderParams.mDefaultBitmap != null) {
            displayDefaultBitmap()
        }

        mImageLiveData.value = initImageData(mFileUrl.value)
        mFileUrl.value?.let {
            GBImageDownloadManager.run {
                // Another loader is already downloading this URL, so this one observes that
                // download instead of starting a second request for the same URL.
                if (isImageInStack(it)) {
                    registerObserverForImage(it, this@GBImageLoader)
                } else {
                    setImageInStack(it)
                    // With a view, the download is bound to this request's Job, which is also
                    // stored in the view tag.
                    ImageFileDownloader(it, mImageLiveData.value!!, this@GBImageLoader, mImageLoaderParams.mUseCache, mImageLoaderParams.mDoResize).apply {
                        mImageJob?.let { job -> setJob(job) }
                    }.run()
                }
            }
        }
    }

    private fun initImageData(imgUrl: String?): GBImageData {
        val gbImageData = GBImageData()
        setImageDataFileFormat(imgUrl, gbImageData)
        mImageView?.get()?.run {
            gbImageData.setViewDimensions(this.width, this.height)
        } ?: gbImageData.setViewDimensions(-1, -1)

        return gbImageData
    }

    /**
     * Defines the FileFormat of the file using its extension
     */
    private fun setImageDataFileFormat(imgUrl: String?, gbImageData: GBImageData) {
        // The extension is taken from the whole URL, which is why contains() is used. For
        // "a.jpeg?x=1" the extension is "jpeg?x=1", which maps to JPEG. An empty extension or an
        // unknown one maps to PNG. A null URL leaves the format unset.
        val fileExt = FilenameUtils.getExtension(imgUrl)?.toLowerCase(Locale.getDefault())
        fileExt?.let {
            when {
                it == "" -> gbImageData.mFileFormat = GBImageDiskData.FileFormat.PNG
                it.contains("jpg") || it.contains("jpeg") -> gbImageData.mFileFormat = GBImageDiskData.FileFormat.JPEG
                it.contains("gif") -> gbImageData.mFileFormat = GBImageDiskData.FileFormat.GIF
                else -> gbImageData.mFileFormat = GBImageDiskData.FileFormat.PNG
            }
        }
    }

    /**
     * Decode the retrieved image data and display it if needed
     */
    private fun handleRetrievedImageData(gbImageData: GBImageData, gbImageResponse: GBImageResponse?) {
        mImageLiveData.value = gbImageData
        mGBResponse = gbImageResponse

        when (mImageLiveData.value!!.mFileFormat) {
            GBImageDiskData.FileFormat.GIF -> {
                // GIF data is decoded here, before the recycle check, so the decoded data is what
                // the display stage later receives.
                val mediaHelper = GBGifMediaHelper.initMediaHelper(mImageView?.get())
                mediaHelper.isAnimated(!mImageLoaderParams.mDontAnimate)
                mImageLiveData.value?.let {
                    mediaHelper.decodeImageData(it, mFileUrl.value!!)
                    mImageLiveData.value = it
                }
            }
            else -> {}
        }

        //This is the "view recycle check" (make sure view is not used for multiple image per views or scrollable lists like RecyclerView)
        mImageView?.let {

            // Without a view, or once it has been collected, the display plugins do not run and
            // no callback fires.
            if (it.get() == null) {
                return
            }

            if (!shouldDisplayImage(it.get(), mImageStringTag)) {
                return
            }

            mPluginExecutionState = PluginExecutionState.BEFORE_IMAGE_DISPLAY
            mCurrentImagePluginIndex = 0
            executeImagePlugins()
        }
    }

    private fun displayImage(imageView: ImageView?, gbImageData: GBImageData?) {

        if (imageView == null || gbImageData == null) {
            return
        }

        // Default data skips the recycle check and keeps the tag, so the real image can still
        // replace it later. It also fires no success callback.
        if (gbImageData.mIsDefaultData) {
            imageView.setImageBitmap(gbImageData.mBitmap)
            return
        }

        //This is the "view recycle check" (make sure view is not used for multiple image per views or scrollable lists like RecyclerView)
        if (!shouldDisplayImage(imageView, mImageStringTag)) {
            return
        }

        //We make sure we remove the tag before displaying the image
        imageView.setTag(R.id.GBImageRequestTag, null)

        // With no file format the bitmap is shown, but the listener is not told of success.
        if (gbImageData.mFileFormat == null) {
            if (gbImageData.mBitmap != null) {
                imageView.setImageBitmap(gbImageData.mBitmap)
            }
            return
        } else {
            when (gbImageData.mFileFormat) {
                GBImageDiskData.FileFormat.GIF -> {
                    val mediaHelper = GBGifMediaHelper.initMediaHelper(mImageView!!.get())
                    mediaHelper.isAnimated(!mImageLoaderParams.mDontAnimate)
                    mediaHelper.addOverlayOnAnimationPause(mImageLoaderParams.mShowPauseOverlay)
                    mediaHelper.stopAnimationOnClick(mImageLoaderParams.mStopAnimationOnClick)
                    mediaHelper.displayGIF(mImageLiveData.value)
                }
                else -> {
                    if (gbImageData.mBitmap != null) {
                        imageView.setImageBitmap(gbImageData.mBitmap)
                    }
                }
            }
        }
        if (!gbImageData.mIsDefaultData) {
            loadSuccessCallback(mGBResponse!!.isFromCache, mImageLiveData.value, mGBResponse)
        }
    }

    private fun displayDefaultBitmap() {
        val defaultImageData = GBImageData()
        defaultImageData.mBitmap = mImageLoaderParams.mDefaultBitmap
        defaultImageData.mIsDefaultData = true
        mImageLiveData.value = defaultImageData

        mPluginExecutionState = PluginExecutionState.BEFORE_IMAGE_DISPLAY
        mCurrentImagePluginIndex = 0
        executeImagePlugins()
    }

    /**
     * This checks if the given image tag is equal to the image retrieved image job tag and decides if it's safe to display the image,
     * This prevent images from being decoded and/or displayed
     * by a view that a new image was requested to be loaded in,
     * this is caused by postDelay code execution or long image operations(decoding, downloading), etc
     */
    private fun shouldDisplayImage(imageView: ImageView?, imageTag: String?): Boolean {
        // The view's request tag holds the UUID that the latest loadImage() call placed on it. A
        // recycled view that was given a newer request carries a different UUID, so this stale
        // result is dropped. displayImage() removes the tag, so the same request cannot pass this
        // check twice.
        val tag = imageView?.getTag(R.id.GBImageRequestTag)
        return if (tag is GBImageRequestTag) {
            if (tag.mImageStringTag == mImageStringTag) {
                true
            } else false
        } else false
    }

    fun executeNextImagePlugin() {
        mCurrentImagePluginIndex++
        executeImagePlugins()
    }

    /**
     * This will run from the Synchronized plugins and the beginning of each image request
     * Plugins are either Synchronized (they resume the chain themselves through executeNextImagePlugin()) or not.
     *
     * flow :
     * - 1. mCurrentImagePluginIndex++
     * - 2. Run Plugin index on runPluginBeforeHTTPRequest(), runPluginBeforeDisplay(), runPluginAfterDisplay() depending on the plugin execution stage
     * - 3. Stop the process if it's a Synchronized plugin
     * - 4. Jump to number 1 otherwise.
     */
    private fun executeImagePlugins() {
        var synchronized = false
        var plugin: AbsBaseImagePlugin
        // Plugins run in the order they were added, once per stage. When the list is exhausted, or
        // empty, finishPluginExecution() moves to the next stage.
        while (mCurrentImagePluginIndex < mPlugins.size) {
            plugin = mPlugins[mCurrentImagePluginIndex]

            when (mPluginExecutionState) {
                PluginExecutionState.BEFORE_HTTP_REQUEST -> plugin.runPluginBeforeHTTPRequest()

                PluginExecutionState.BEFORE_IMAGE_DISPLAY -> {
                    val overrideImageDisplay = plugin.runPluginBeforeDisplay()
                    // A plugin returning false from runPluginBeforeDisplay() sets the override
                    // flag. While that flag is true, finishPluginExecution() skips displayImage(),
                    // so the plugin is expected to show the image itself.
                    if (!overrideImageDisplay)
                        mPluginImageOverrideDisplay = true
                }

                PluginExecutionState.AFTER_DISPLAY -> plugin.runPluginAfterDisplay()
            }

            synchronized = plugin is AbsSynchronizedImagePlugin

            // A plugin extending AbsSynchronizedImagePlugin pauses the chain here without
            // advancing the index. It must call executeNextImagePlugin() to resume, or later
            // stages, display and callbacks never run.
            if (synchronized) {
                return
            } else {
                mCurrentImagePluginIndex++
            }
        }

        finishPluginExecution()
    }

    private fun finishPluginExecution() {
        // Each branch sets the next state before re-entering the chain. Stages always run in the
        // order BEFORE_HTTP_REQUEST, BEFORE_IMAGE_DISPLAY, AFTER_DISPLAY, and AFTER_DISPLAY ends
        // the run.
        when (mPluginExecutionState) {

            PluginExecutionState.BEFORE_HTTP_REQUEST -> {
                mPluginExecutionState = PluginExecutionState.BEFORE_IMAGE_DISPLAY
                // In plugin-only mode nothing is fetched, so the before-display plugins run
                // straight away on an empty index.
                if (mShouldOnlyRunPlugins) {
                    mCurrentImagePluginIndex = 0
                    executeImagePlugins()
                } else {
                    // Image data already present, set by a plugin before the request, goes straight
                    // to the display stage instead of starting a fetch.
                    if (mImageLiveData.value != null) {
                        mImageLiveData.value?.let {
                            handleRetrievedImageData(it, mGBResponse)
                        }
                    } else {
                        initImageLoading()
                    }
                }
            }

            PluginExecutionState.BEFORE_IMAGE_DISPLAY -> {
                mPluginExecutionState = PluginExecutionState.AFTER_DISPLAY
                if (!mShouldOnlyRunPlugins && !mPluginImageOverrideDisplay) {
                    displayImage(mImageView?.get(), mImageLiveData.value)
                }

                mCurrentImagePluginIndex = 0
                executeImagePlugins()
            }

            PluginExecutionState.AFTER_DISPLAY -> {}
        }
    }

    override fun onImageDataDownloadSuccess(gbImageData: GBImageData?, gbImageResponse: GBImageResponse?) {
        handleRetrievedImageData(gbImageData!!, gbImageResponse)
    }

    override fun onImageDataDownloadFailed(gbImageResponse: GBImageResponse?) {
        loadFailedCallback(gbImageResponse)
    }

    /**
     * @param fromCache Indicates if the response comes from the cache or the http request
     * @param gbImageData The Image data returned
     * @param gbImageResponse It contains the http result and the gbImageData
     */
    private fun loadSuccessCallback(fromCache: Boolean,
        gbImageData: GBImageData?,
        gbImageResponse: GBImageResponse?) {
        if (mImageFileListener != null && gbImageData != null) {
            gbImageResponse?.imageData = gbImageData
            gbImageResponse?.isFromCache = fromCache
            mImageFileListener?.onImageFileLoadSuccess(gbImageResponse!!)
        }
        // The listener is cleared after the first success or failure. A later loadImage() on this
        // loader reports nothing unless listener() is called again.
        mImageFileListener = null
    }

    /**
     * @param gbImageResponse Response of the failed image request
     */
    private fun loadFailedCallback(gbImageResponse: GBImageResponse?) {
        // With hideViewIfFails(), a failed download hides the view even when no listener is set,
        // unless the view has since been given a newer request.
        if (mImageLoaderParams.mHideIfFails && shouldDisplayImage(mImageView?.get(), mImageStringTag))
            mImageView?.get()?.setVisibility(View.GONE)
        if (mImageFileListener != null && gbImageResponse != null) {
            mImageFileListener!!.onImageFileLoadFailed(gbImageResponse)
        }
        mImageFileListener = null
    }

    private fun loadStartedCallback() {
        if (mImageFileListener != null) {
            mImageFileListener!!.onImageFileLoadStarted()
        }
    }

    fun loadBitmap(fileUrl: String?, bitmapType: BitmapOriginType, width: Int, height: Int): Bitmap? {
        var bitmap: Bitmap? = null
        if (Utils.isStringValid(fileUrl)) {
            when (bitmapType) {
                BitmapOriginType.DEFAULT -> {
                    // This is a synchronous lookup that returns null when the URL is invalid or
                    // nothing is cached.
                    val gbImageData: GBImageData? = ImageCacheManager.getImageDataFromCache(fileUrl!!, width, height, true)
                    if (gbImageData?.mBitmap != null) {
                        bitmap = gbImageData.mBitmap
                    }
                }
                BitmapOriginType.SETTINGS -> {
                    val gbImageData: GBImageData? = ImageCacheManager.mMemCache?.getImageDataFromCache(fileUrl!!, width, height, true)
                    // On a memory miss, the file from the settings disk cache is decoded at
                    // width×height. The result is stored in the memory cache so the next call
                    // hits.
                    if (gbImageData?.mBitmap == null) {
                        val diskCacheFile =
                            ImageCacheManager.mSettingsImageCache?.getFile(fileUrl!!, false)
                        val filePath = diskCacheFile?.absolutePath
                        bitmap = ImageResizer.decodeSampledBitmapFromFile(filePath, width, height)
                        if (bitmap != null) {
                            val gbImageData = GBImageData()
                            gbImageData.mBitmap = bitmap
                            gbImageData.setViewDimensions(width, height)
                            ImageCacheManager.mMemCache?.addImageDataToCache(fileUrl!!, gbImageData, true)
                        }
                    } else {
                        bitmap = gbImageData.mBitmap
                    }
                }
            }
        }
        return bitmap
    }

    /**
     * A null result from a shared download is treated as a failure.
     */
    fun onImageRetrievedFromStack(gbImageData: GBImageData?, gbImageResponse: GBImageResponse?) {
        if (gbImageData != null) {
            handleRetrievedImageData(gbImageData, gbImageResponse)
        } else {
            loadFailedCallback(gbImageResponse)
        }
    }

    //END OF LOADER METHODS
    /**
     * @param fileUrl Requires the Image complete url
     */
    fun url(fileUrl: String?): GBImageLoader {
        mFileUrl.value = fileUrl
        return this
    }

    fun displayInto(imageView: ImageView): GBImageLoader {
        // A weak reference lets the view be collected while a download runs, so every use checks
        // get() first.
        mImageView = WeakReference(imageView)
        return this
    }

    fun useCache(): GBImageLoader {
        mImageLoaderParams.mUseCache = true
        return this
    }

    fun noResize(): GBImageLoader {
        mImageLoaderParams.mDoResize = false
        return this
    }

    fun listener(imageFileListener: ImageFileListener): GBImageLoader {
        mImageFileListener = imageFileListener
        return this
    }

    fun defaultBitmap(defaultBitmap: Bitmap?): GBImageLoader {
        mImageLoaderParams.mDefaultBitmap = defaultBitmap
        return this
    }

    fun hideViewIfFails(): GBImageLoader {
        mImageLoaderParams.mHideIfFails = true
        return this
    }

    fun addImagePlugin(imagePlugin: AbsBaseImagePlugin): GBImageLoader {
        // initPlugin() is called before the plugin is queued, so the plugin holds this loader
        // before its first run.
        imagePlugin.initPlugin(this)
        mPlugins.add(imagePlugin)
        return this
    }


    companion object {
        fun init(): GBImageLoader {
            return GBImageLoader()
        }
    }

    class ImageLoaderParams {
        internal var mDefaultBitmap: Bitmap? = null
        internal var mDoResize: Boolean = true
        internal var mUseCache: Boolean = false
        /**
         * These three flags are fixed at false and no builder method changes them.
         */
        internal val mDontAnimate: Boolean = false
        internal val mStopAnimationOnClick: Boolean = false
        internal val mShowPauseOverlay: Boolean = false
        internal var mHideIfFails: Boolean = false
    }

}
