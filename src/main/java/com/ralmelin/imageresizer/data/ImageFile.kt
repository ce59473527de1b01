package com.ralmelin.imageresizer.data

import android.net.Uri

/**
 * A single image file. A [width], [height] or [sizeBytes] of 0 means the value is unknown.
 */
data class ImageFile(
    val uri: Uri,
    val displayName: String,
    val format: ImageFormat?,
    val sizeBytes: Long = 0,
    val width: Int = 0,
    val height: Int = 0,
) {
    /**
     * "a.tar.gz" gives "a.tar"; a name without a dot is returned whole.
     */
    val baseName: String get() = displayName.substringBeforeLast('.', displayName)
}
