/*
 * Shows one image full screen, fitted by FIT_CENTER, in a new dialog on each call.
 */
package com.obvizo.v2.core.sounds.detail.fragments

import android.app.Dialog
import android.content.Context
import android.widget.ImageView
import com.obvizo.v2.core.data.content.DataManager

/**
 * Opens an image of a detail page full screen. The image id is the image's URL.
 */
class OpenPhotoInterface(private val context: Context) {

    /** Only the image is used; the position arguments describe where it sits on the page. */
    fun showDetailGalleryImage(imageId: String?, animated: Boolean, top: Int, height: Int, x: Int, y: Int) {
        val imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        // No close control is added, so the dialog is closed the default Dialog way, with back.
        val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(imageView)
        // The dialog is shown without waiting for the image, and a null id goes to DataManager
        // unchanged.
        DataManager.instance().loadItemImage(imageId, imageView, null)
        dialog.show()
    }
}
