/*
 * Keeps a most-recent-first list of URI strings in app DataStore preferences, stored as one
 * newline-joined string under a single key. recents parses it as a Flow, add rewrites it, and
 * clear removes the key.
 */
package com.ralmelin.imageresizer.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class RecentFilesRepository(private val context: Context) {
    private val key = stringPreferencesKey("recent_uris")
    private val maxEntries = 24
    /**
     * Blank pieces are dropped, so a missing or empty value yields an empty list.
     */
    val recents: Flow<List<String>> = context.appDataStore.data.map { prefs ->
        prefs[key]?.split('\n')?.filter { !it.isBlank() } ?: emptyList()
    }
    suspend fun add(uri: String) {
        // Reading and rewriting inside one edit call keeps each update atomic.
        context.appDataStore.edit { prefs ->
            val current = prefs[key]?.split('\n')?.filter { !it.isBlank() } ?: emptyList()
            // Most recent first, without duplicates, capped at maxEntries
            val updated = (listOf(uri) + current.filter { it != uri }).take(maxEntries)
            prefs[key] = updated.joinToString("\n")
        }
    }
    suspend fun clear() { context.appDataStore.edit { it.remove(key) } }
}
