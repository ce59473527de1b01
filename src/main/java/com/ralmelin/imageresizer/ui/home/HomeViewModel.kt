package com.ralmelin.imageresizer.ui.home

import android.app.Application
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.ralmelin.imageresizer.data.ImageFile
import com.ralmelin.imageresizer.data.RecentFilesRepository
import com.ralmelin.imageresizer.util.ImageMeta

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeViewModel(app: Application) : AndroidViewModel(app) {

    private val recentsRepo = RecentFilesRepository(app)

    /**
     * Empty until the repository's first emission arrives.
     */
    private val _recents = MutableStateFlow<List<ImageFile>>(emptyList())
    val recents: StateFlow<List<ImageFile>> = _recents.asStateFlow()

    init {
        // Map stored-URI strings back into ImageFile metadata as they come in.
        viewModelScope.launch {
            // Each emission replaces the whole list; the reads run on the IO dispatcher to keep
            // them off the main thread.
            recentsRepo.recents.collect { uriStrings ->
                _recents.value = withContext(Dispatchers.IO) {
                    // Any entry whose metadata read throws or yields null is dropped, so the list
                    // can be shorter than the stored strings while keeping their order.
                    uriStrings.mapNotNull { s ->
                        runCatching { ImageMeta.read(getApplication(), Uri.parse(s)) }.getOrNull()
                    }
                }
            }
        }
    }

    /**
     * Records an opened image in the recents list.
     */
    fun rememberOpened(uriString: String) {
        // This does not touch _recents; the list refreshes only through the recents collection
        // in init.
        viewModelScope.launch {
            recentsRepo.add(uriString)
        }
    }

    fun clearRecents() {
        viewModelScope.launch { recentsRepo.clear() }
    }
}
