package com.ralmelin.imageresizer.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/** Single preferences store used by the app. */
val Context.appDataStore: DataStore<Preferences> by preferencesDataStore(name = "image_resizer")
