/*
 * Immutable state for the batch screen, bundling the chosen images, resize, convert and compress
 * settings, and progress counts of processed and failed items.
 */
package com.ralmelin.imageresizer.ui.batch

import com.ralmelin.imageresizer.data.ImageFile
import com.ralmelin.imageresizer.data.ImageFormat

data class BatchUi(
    val items: List<ImageFile> = emptyList(),
    val scalePercent: Int = 100,             // resize
    val format: ImageFormat = ImageFormat.JPG, // convert
    val quality: Int = 85,                   // compress
    val processing: Boolean = false,
    val processed: Int = 0,
    val failed: Int = 0,
    val finished: Boolean = false
)
