/*
 * Maps each url to a file in one folder through a SHA-1 hex name, so any url gives a fixed
 * 40-character name the file system accepts. Readers call getFile without create and get only
 * files that exist. putBytes calls it with create, which makes the folder, then writes a temporary
 * file and renames it into place.
 */
package com.obvizo.v2.core.data.images.cache

import java.io.File
import java.io.IOException
import java.security.MessageDigest

/** Image files in one folder, each named by the SHA-1 of its url. */
class ImageDiskCache(private val mDirectory: File) {

    /**
     * @param create true to get the file to write the url's image to (its folder is made), false
     * to get the url's file only if it is there
     * @return the file, or null
     */
    fun getFile(url: String, create: Boolean): File? {
        val file = File(mDirectory, hash(url))
        return if (create) {
            mDirectory.mkdirs()
            // Null when the folder cannot be made, for example when a plain file of that name is
            // in the way.
            if (mDirectory.isDirectory) file else null
        } else {
            if (file.isFile) file else null
        }
    }

    /** Writes the url's file whole (through a temporary file), so a reader never sees part of it. */
    @Throws(IOException::class)
    fun putBytes(url: String, bytes: ByteArray) {
        val file = getFile(url, true) ?: throw IOException("Cannot create $mDirectory")
        val tmpFile = File.createTempFile(file.name, ".tmp", mDirectory)
        tmpFile.writeBytes(bytes)
        if (!tmpFile.renameTo(file)) {
            // The temporary file is removed when the rename fails, so the failed write leaves no
            // file behind.
            tmpFile.delete()
            throw IOException("Cannot write $file")
        }
    }

    private fun hash(url: String): String {
        // The url is encoded as UTF-8. Each of the 20 digest bytes becomes two lowercase hex
        // digits, 40 characters in all.
        return MessageDigest.getInstance("SHA-1").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
