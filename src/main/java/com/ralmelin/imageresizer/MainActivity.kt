/*
 * Starts the app by reading stored settings as a flow and hosting the Compose navigation graph
 * inside a theme built from them. The flow is created once per activity creation, and each new
 * value recomposes the theme, so theme mode and dynamic colour change while the app runs.
 * Navigation starts at the home route, with the safe-drawing insets passed down as padding.
 */
package com.ralmelin.imageresizer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ralmelin.imageresizer.data.AppSettings
import com.ralmelin.imageresizer.data.SettingsRepository
import com.ralmelin.imageresizer.navigation.AppNavHost
import com.ralmelin.imageresizer.navigation.Routes
import com.ralmelin.imageresizer.ui.theme.ImageResizerTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val settingsFlow = SettingsRepository(applicationContext).settings
        setContent {
            // Until the store emits, the default AppSettings() drives the first frames; collection
            // pauses while the activity is below STARTED.
            val settings by settingsFlow.collectAsStateWithLifecycle(initialValue = AppSettings())
            ImageResizerTheme(themeMode = settings.themeMode, dynamicColor = settings.dynamicColor) {
                Surface(color = MaterialTheme.colorScheme.background) {
                    AppNavHost(
                        startDestination = Routes.HOME,
                        contentPadding = WindowInsets.safeDrawing.asPaddingValues(),
                    )
                }
            }
        }
    }
}
