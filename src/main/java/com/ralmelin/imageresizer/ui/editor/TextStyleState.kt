/*
 * Text draft defaults are empty text in opaque white, centred, sized to a tenth of the image
 * height.
 */
package com.ralmelin.imageresizer.ui.editor

data class TextStyleState(
    val text: String = "",
    val sizeFraction: Float = 0.10f,
    val color: Int = 0xFFFFFFFF.toInt(),
    val typefaceIndex: Int = 0,
    val xFraction: Float = 0.5f,
    val yFraction: Float = 0.5f,
)
