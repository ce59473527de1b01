/*
 * Builds an ImageFile for a uri from separately guarded reads. Name and size come from the file
 * system or the provider's openable columns. Pixel dimensions come from a bounds-only decode. The
 * format is tried from the resolver's MIME type, then the name's extension, then the decoder's
 * MIME type, in that order.
 */
package com.ralmelin.imageresizer.util

import android.content.ContentResolver
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import com.ralmelin.imageresizer.data.ImageFile
import com.ralmelin.imageresizer.data.ImageFormat
import java.io.File

object ImageMeta {

    /** Name, size, dimensions and format of [uri]; whatever cannot be read stays 0 or null. */
    fun read(context: Context, uri: Uri): ImageFile {
        val resolver = context.contentResolver
        var name: String? = null
        var size = 0L
        // file: uris are read from disk directly rather than through a resolver query.
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            val file = File(uri.path ?: "")
            name = file.name
            size = file.length()
        } else runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    name = c.getString(0)
                    if (!c.isNull(1)) size = c.getLong(1)
                }
            }
        }
        // A bounds-only decode fills outWidth and outHeight without allocating pixels. They stay
        // -1 when decoding fails, and coerceAtLeast(0) below turns that into 0.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        runCatching { resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) } }
        val displayName = name ?: uri.lastPathSegment ?: "image"
        val mime = runCatching { resolver.getType(uri) }.getOrNull()
        return ImageFile(
            uri = uri,
            displayName = displayName,
            format = ImageFormat.fromMime(mime) ?: ImageFormat.fromExtension(displayName)
                ?: ImageFormat.fromMime(bounds.outMimeType),
            sizeBytes = size,
            width = bounds.outWidth.coerceAtLeast(0),
            height = bounds.outHeight.coerceAtLeast(0),
        )
    }
}
