/*
 * Holds convert-screen state: detected source format, chosen target format and quality.
 */
package com.ralmelin.imageresizer.ui.convert

import com.ralmelin.imageresizer.data.ImageFormat

data class ConvertUi(
    val sourceFormat: ImageFormat? = null,
    val targetFormat: ImageFormat = ImageFormat.PNG,
    val quality: Int = 90,
)
