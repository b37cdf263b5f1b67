/*
 * Copies the content behind a Uri into a new temp file in the app cache directory and returns it,
 * with the extension taken from the MIME type.
 */
package com.ralmeria.social.ui

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

internal fun createUploadTempFile(mimeType: String, context: Context, uri: Uri): File {
    // "image/png" gives "png", while a type with no '/' gives "bin".
    val ext = mimeType.substringAfter('/', "bin")
    val f = File.createTempFile("upload_", ".$ext", context.cacheDir)
    // If openInputStream returns null, nothing is copied and the empty temp file is still
    // returned.
    context.contentResolver.openInputStream(uri)?.use { input ->
        FileOutputStream(f).use { out -> input.copyTo(out) }
    }
    return f
}
