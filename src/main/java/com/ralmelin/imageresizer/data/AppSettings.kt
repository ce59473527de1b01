/*
 * Groups theme, colour, maximum edit resolution and default export format and quality into one
 * immutable value with defaults.
 */
package com.ralmelin.imageresizer.data

import com.ralmelin.imageresizer.ui.theme.ThemeMode

data class AppSettings(
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val dynamicColor: Boolean = true,
    val maxEditResolution: Int = 4096,
    val defaultFormat: ImageFormat = ImageFormat.JPG,
    val defaultQuality: Int = 90,
)
