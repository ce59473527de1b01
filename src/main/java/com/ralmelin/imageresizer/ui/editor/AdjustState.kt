/*
 * Image adjustment settings, defaulting to brightness 0 and contrast and saturation 1.
 */
package com.ralmelin.imageresizer.ui.editor

data class AdjustState(val brightness: Float = 0f, val contrast: Float = 1f, val saturation: Float = 1f)
