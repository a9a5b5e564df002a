/*
 * Carries an image's file format and its file content, given either as raw bytes or as base64
 * text.
 */
package com.obvizo.v2.core.data.images.models

/**
 * The image as a file holds it: its format and its raw bytes. GBImageData extends it, so every
 * image data the loader handles can be read as disk data.
 */
open class GBImageDiskData {

    enum class FileFormat {
        PNG,
        JPEG,
        GIF
    }

    /**
     * Null until set. The downloader decodes any value other than GIF, null included, into a
     * bitmap.
     */
    var mFileFormat: FileFormat? = null

    /** The file's bytes, kept for GIFs, which are decoded and animated from them. */
    var mImageByteArray: ByteArray? = null

    /** The file's bytes as base64 text, for images given that way instead of as bytes. */
    var mBase64Data: String? = null
}
