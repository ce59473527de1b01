/*
 * Maps the preferences data store onto an AppSettings value and writes each setting under its own
 * key. Reads go through one flow that emits a new AppSettings on every data store change, and each
 * setter runs a separate edit.
 */
package com.ralmelin.imageresizer.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.ralmelin.imageresizer.ui.theme.ThemeMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Repository over the app's preferences data store: settings are read as a flow
 * and each one is written by its own function. Stored values that are missing or
 * unreadable fall back to defaults.
 */
class SettingsRepository(private val context: Context) {

    /**
     * A missing key yields the default: SYSTEM theme, dynamic color on, 4096 max resolution, JPG,
     * quality 90.
     */
    val settings: Flow<AppSettings> = context.appDataStore.data.map { prefs ->
        AppSettings(
            themeMode = runCatching {
                // valueOf throws on an unknown stored name, so a value like "OLD_MODE" falls back
                // to SYSTEM instead of breaking the flow.
                ThemeMode.valueOf(prefs[Keys.THEME] ?: ThemeMode.SYSTEM.name)
            }.getOrDefault(ThemeMode.SYSTEM),
            dynamicColor = prefs[Keys.DYNAMIC] ?: true,
            maxEditResolution = prefs[Keys.MAX_RES] ?: 4096,
            defaultFormat = runCatching {
                ImageFormat.valueOf(prefs[Keys.FORMAT] ?: ImageFormat.JPG.name)
            }.getOrDefault(ImageFormat.JPG),
            defaultQuality = prefs[Keys.QUALITY] ?: 90
        )
    }

    /**
     * Each setter returns the preferences as they stand after its edit.
     */
    suspend fun setThemeMode(mode: ThemeMode): Preferences =
        context.appDataStore.edit { it[Keys.THEME] = mode.name }

    suspend fun setDynamicColor(enabled: Boolean): Preferences =
        context.appDataStore.edit { it[Keys.DYNAMIC] = enabled }

    /**
     * The value is stored as given, with no range check.
     */
    suspend fun setMaxEditResolution(px: Int): Preferences =
        context.appDataStore.edit { it[Keys.MAX_RES] = px }

    suspend fun setDefaultFormat(format: ImageFormat): Preferences =
        context.appDataStore.edit { it[Keys.FORMAT] = format.name }

    suspend fun setDefaultQuality(quality: Int): Preferences =
        context.appDataStore.edit { it[Keys.QUALITY] = quality }

    /**
     * These strings are the stored key names, so renaming one orphans values already saved under
     * it.
     */
    private object Keys {
        val THEME = stringPreferencesKey("theme_mode")
        val DYNAMIC = booleanPreferencesKey("dynamic_color")
        val MAX_RES = intPreferencesKey("max_edit_resolution")
        val FORMAT = stringPreferencesKey("default_format")
        val QUALITY = intPreferencesKey("default_quality")
    }
}
