package com.ralmelin.imageresizer.util

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.ralmelin.imageresizer.data.ImageFormat

object BitmapExporter {

    /** Writes [bitmap] to [uri]; false when the destination cannot be opened or written. */
    fun export(context: Context, bitmap: Bitmap, uri: Uri, format: ImageFormat, quality: Int): Boolean =
        runCatching {
            context.contentResolver.openOutputStream(uri)?.use { ImageOps.encode(bitmap, format, quality, it) } ?: false
        }.getOrDefault(false)

    /** "photo", "resized", JPG gives "photo_resized.jpg". */
    fun suggestedName(baseName: String, suffix: String, format: ImageFormat): String =
        "${baseName}_$suffix.${format.extension}"
}
