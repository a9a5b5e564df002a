package com.obvizo.v2.core.data.images

import com.obvizo.v2.core.common.utils.Utils
import com.obvizo.v2.core.data.images.models.GBImageData
import com.obvizo.v2.core.data.images.models.GBImageResponse

/** This class will allow the application to avoid downloading an image multiple times.
 * It consists of a stack that contains all the urls that are currently downloaded.
 * If an image from the list is asked again, we retrieve it from the stack.
 */
object GBImageDownloadManager {

    private val TAG = GBImageDownloadManager::class.simpleName

    /**
     * Entries are pending downloads, searched one by one. setImageInStack keeps at most one entry
     * per url.
     */
    private val mImageStack = ArrayList<ImageDownloadState>()

//******************************************************************************************
// Private methods
//******************************************************************************************

    /** This method will return the image containing the image url that is given as parameter.
     *
     * @param url The Url of the image that we are asking. The parameter must not be null or empty
     *
     * @return The image from the stack, containing the same image url, or null if not found
     */
    private fun getImageFromStack(url: String): ImageDownloadState? {
        // Exact string match; the first entry found wins.
        return mImageStack.firstOrNull { it.imageUrl.contentEquals(url) }
    }

    private fun notifyObservers(imageState: ImageDownloadState) {
        imageState.observers.forEach { it.onImageRetrievedFromStack(imageState.imageData, imageState.imageResponse) }

    }

//******************************************************************************************
// Public methods
//******************************************************************************************

    /** This method will check if a given image Url is in the stack.
     *
     * @param imageUrl The Url of the image that we are asking. The parameter must not be null or empty
     *
     * @return Whether or not the image is in the stack
     */
    fun isImageInStack(imageUrl: String): Boolean {
        return getImageFromStack(imageUrl) != null
    }

    /** This method will add the current imageloader as an observer for the image in the stack that matches the given image url.
     * It will be notify when the image will be set in the stack.
     *
     * @param imageUrl The Url of the image that we are asking. The parameter must not be null or empty
     * @param imageLoader The GB Image Loader that will become the observer of the image
     */
    fun registerObserverForImage(imageUrl: String, imageLoader: GBImageLoader) {

        // Nothing is registered when the url has no entry yet, so that loader is never notified.
        val element = getImageFromStack(imageUrl)
        element?.let {

            element.observers.add(imageLoader)
        }
    }

    /** If the image is already in the stack, this method stores its data, notifies its observers and removes it from the stack.
     * Otherwise, it adds an entry for the given url to the stack.
     *
     * @param imageUrl The url of the image that we are asking. The parameter must not be null or empty
     * @param imageData The image model that contains all the data of the image
     * @param imageResponse The image response
     */
    fun setImageInStack(imageUrl: String, imageData: GBImageData? = null, imageResponse: GBImageResponse? = null) {

        // Each url goes through two calls. The first adds an empty entry. The second stores the
        // data, notifies the registered loaders and removes the entry. A third call would start a
        // new entry.
        val element = getImageFromStack(imageUrl)
        element?.let {

            element.imageData = imageData
            element.imageResponse = imageResponse

            notifyObservers(element)

            // Once the observers are notified, the image is removed from the stack.
            mImageStack.remove(element)

        } ?: run {

            // On the first call imageData and imageResponse are ignored; the entry starts with no
            // data.
            mImageStack.add(ImageDownloadState(imageUrl, null))
        }

    }

    /**
     * This method will remove the image that matches the given url. This will also empty the list of observers accordingly.
     * @param url The url of the image we want to remove from the stack
     */
    fun removeImageFromStack(url: String?) {
        // Null and invalid urls are ignored, so url is non-null below.
        if (!Utils.isStringValid(url)) {
            return
        }

        // Search for the image
        for (i in mImageStack) {
            if (i.imageUrl.contentEquals(url!!)) {
                mImageStack.remove(i)
                // Returning right after remove stops iterating the list it just changed, which
                // would otherwise throw ConcurrentModificationException. Only the first match is
                // removed.
                return
            }
        }
    }
}
