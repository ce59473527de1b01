/*
 * Picks the Material 3 colour scheme for the content. The theme mode is first turned into a dark
 * flag. The scheme then comes from the wallpaper-based dynamic palettes when they are asked for
 * and the platform has them, and from the default dark or light scheme otherwise.
 */
package com.ralmelin.imageresizer.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/** SYSTEM follows the device's dark-mode setting. */
enum class ThemeMode { SYSTEM, LIGHT, DARK }

/** Dynamic colour applies only where the platform has it (Android 12+). */
@Composable
fun ImageResizerTheme(themeMode: ThemeMode, dynamicColor: Boolean, content: @Composable () -> Unit) {
    val dark = when (themeMode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    val context = LocalContext.current
    // The dynamic branch is tested first, so on older devices a true dynamicColor falls through to
    // the fixed schemes.
    val scheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        dark -> darkColorScheme()
        else -> lightColorScheme()
    }
    MaterialTheme(colorScheme = scheme, content = content)
}
