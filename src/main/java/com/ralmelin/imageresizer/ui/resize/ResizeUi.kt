/*
 * Immutable snapshot of the resize screen: target and original dimensions, aspect lock, export
 * format and quality.
 */
package com.ralmelin.imageresizer.ui.resize

import com.ralmelin.imageresizer.data.ImageFormat

data class ResizeUi(
    val width: Int = 0,
    val height: Int = 0,
    val originalWidth: Int = 0,
    val originalHeight: Int = 0,
    val lockAspect: Boolean = true,
    val format: ImageFormat = ImageFormat.JPG,
    val quality: Int = 90,
)
