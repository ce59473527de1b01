/*
 * Immutable screen state for compression: the chosen quality and format, the original and
 * estimated byte sizes, and a busy flag.
 */
package com.ralmelin.imageresizer.ui.compress

import com.ralmelin.imageresizer.data.ImageFormat

data class CompressUi(
    val quality: Int = 80,
    val format: ImageFormat = ImageFormat.JPG,
    val originalBytes: Long = 0,
    val estimatedBytes: Long = 0,
    val estimating: Boolean = false,
)
