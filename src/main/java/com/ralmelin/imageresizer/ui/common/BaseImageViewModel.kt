/*
 * Gives subclasses one shared way to load a source image and export a result, with progress and
 * results published as state flows. loadSource reads the settings and caps the decode size by a
 * memory-based limit. It then reads metadata and decodes the bitmap on the IO dispatcher,
 * publishes both and clears loading before calling back. exportWith sets busy, runs the producer
 * and the exporter on IO, then posts a success or failure outcome. The UI clears that outcome with
 * consumeOutcome.
 */
package com.ralmelin.imageresizer.ui.common

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.ralmelin.imageresizer.data.ImageFile
import com.ralmelin.imageresizer.data.ImageFormat
import com.ralmelin.imageresizer.data.SettingsRepository
import com.ralmelin.imageresizer.navigation.Routes
import com.ralmelin.imageresizer.util.BitmapDecoder
import com.ralmelin.imageresizer.util.BitmapExporter
import com.ralmelin.imageresizer.util.ImageMeta
import com.ralmelin.imageresizer.util.MemoryUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * Shared plumbing for image editing ViewModels.
 * Loads the source image bitmap at a memory-aware resolution and exports a
 * produced bitmap to a destination URI.
 */
abstract class BaseImageViewModel(app: Application, savedStateHandle: SavedStateHandle) :
    AndroidViewModel(app) {

    protected val settingsRepo = SettingsRepository(app)

    /**
     * Read once at construction from the navigation argument; a missing argument is passed on as
     * an empty string.
     */
    val sourceUri: Uri = Routes.decodeUri(savedStateHandle[Routes.ARG_URI] ?: "")

    private val _source = MutableStateFlow<ImageFile?>(null)
    val source: StateFlow<ImageFile?> = _source.asStateFlow()

    private val _original = MutableStateFlow<Bitmap?>(null)
    val original: StateFlow<Bitmap?> = _original.asStateFlow()

    /**
     * Starts true so observers see a loading state before loadSource has run.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /**
     * Null means no pending result; exportWith sets it and consumeOutcome clears it.
     */
    private val _outcome = MutableStateFlow<SaveOutcome?>(null)
    val outcome: StateFlow<SaveOutcome?> = _outcome.asStateFlow()

    /** Decode the source at an edit-appropriate size (capped to memory class). */
    protected fun loadSource(onLoaded: (Bitmap) -> Unit = {}) {
        viewModelScope.launch {
            _loading.value = true
            val s = settingsRepo.settings.first()
            // The smaller of the two limits wins: a setting of 4000 with a memory limit of 2048
            // decodes at 2048.
            val maxDim = s.maxEditResolution
                .coerceAtMost(MemoryUtils.safeMaxDimension(getApplication()))
            val result = withContext(Dispatchers.IO) {
                val meta = ImageMeta.read(getApplication(), sourceUri)
                // A decode exception only yields a null bitmap, so the metadata is still published
                // while original stays null.
                val bmp = runCatching {
                    BitmapDecoder.decodeFull(getApplication(), sourceUri, maxDim)
                }.getOrNull()
                meta to bmp
            }
            _source.value = result.first
            _original.value = result.second
            _loading.value = false
            // The callback runs only when decoding produced a bitmap.
            result.second?.let(onLoaded)
        }
    }

    /** Settings-driven defaults. */
    suspend fun defaultQuality(): Int = settingsRepo.settings.first().defaultQuality
    suspend fun defaultFormat(): ImageFormat = settingsRepo.settings.first().defaultFormat

    /**
     * Runs [producer] off the main thread, then writes its bitmap to
     * [destination]. Emits [SaveOutcome].
     */
    fun exportWith(
        destination: Uri,
        format: ImageFormat,
        quality: Int,
        producer: () -> Bitmap?,
    ) {
        viewModelScope.launch {
            _busy.value = true
            val ok = withContext(Dispatchers.IO) {
                // A null from the producer skips the export and reports Failure.
                val out = producer() ?: return@withContext false
                BitmapExporter.export(getApplication(), out, destination, format, quality)
            }
            // Busy is cleared before the outcome is posted, so observers see the finished state
            // when they react to the result.
            _busy.value = false
            _outcome.value = if (ok) SaveOutcome.Success else SaveOutcome.Failure
        }
    }

    /**
     * Call this after handling an outcome so it is not acted on again.
     */
    fun consumeOutcome() { _outcome.value = null }

    /**
     * Lets subclasses show the busy state during their own work outside exportWith.
     */
    protected fun setBusy(b: Boolean) { _busy.value = b }
}
