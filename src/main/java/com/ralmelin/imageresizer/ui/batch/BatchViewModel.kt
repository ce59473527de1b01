/*
 * Runs a batch export screen. It loads metadata for the images in BatchHolder, lets the UI set
 * scale, format and quality, then decodes, resizes and writes each image into a document tree the
 * user picked. All state lives in one BatchUi flow, and process works from a snapshot taken when
 * it is called. Loading runs once at construction, so BatchHolder.uris must be filled before the
 * view model is created.
 */
package com.ralmelin.imageresizer.ui.batch

import android.app.Application
import android.net.Uri
import android.provider.DocumentsContract
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralmelin.imageresizer.data.ImageFormat
import com.ralmelin.imageresizer.data.SettingsRepository
import com.ralmelin.imageresizer.navigation.BatchHolder
import com.ralmelin.imageresizer.util.BitmapDecoder
import com.ralmelin.imageresizer.util.ImageMeta
import com.ralmelin.imageresizer.util.ImageOps
import com.ralmelin.imageresizer.util.MemoryUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BatchViewModel(app: Application) : AndroidViewModel(app) {

    private val settingsRepo = SettingsRepository(app)

    private val _ui = MutableStateFlow(BatchUi())
    val ui: StateFlow<BatchUi> = _ui.asStateFlow()

    init {
        val uris = BatchHolder.uris
        viewModelScope.launch {
            val items = withContext(Dispatchers.IO) {
                // Metadata reads go through the content resolver, so they run on IO, and the list
                // keeps the order of the URIs.
                uris.map { ImageMeta.read(getApplication(), it) }
            }
            val s = settingsRepo.settings.first()
            // Only exportable formats can be written, so a default format that is not exportable
            // falls back to JPG.
            val fmt = if (s.defaultFormat.exportable) s.defaultFormat else ImageFormat.JPG
            _ui.value = _ui.value.copy(items = items, format = fmt, quality = s.defaultQuality)
        }
    }

    /**
     * Setters only change state, and a run that has already started keeps the values it captured.
     */
    fun setScale(percent: Int) { _ui.update { it.copy(scalePercent = percent) } }
    fun setFormat(format: ImageFormat) { _ui.update { it.copy(format = format) } }
    fun setQuality(q: Int) { _ui.update { it.copy(quality = q) } }

    fun process(treeUri: Uri) {
        // Items, scale, format and quality for the whole run come from this snapshot, so edits
        // made during processing do not affect it.
        val state = _ui.value
        if (state.processing) return
        viewModelScope.launch {
            _ui.value = _ui.value.copy(processing = true, processed = 0, failed = 0, finished = false)
            val maxDim = MemoryUtils.safeMaxDimension(getApplication())
            val resolver = getApplication<Application>().contentResolver
            // Resolve the picked tree into a writable document for createDocument.
            val docTreeUri = DocumentsContract.buildDocumentUriUsingTree(
                treeUri, DocumentsContract.getTreeDocumentId(treeUri))

            withContext(Dispatchers.IO) {
                for (img in state.items) {
                    val ok = runCatching {
                        var bmp = BitmapDecoder.decodeFull(getApplication(), img.uri, maxDim)
                        if (state.scalePercent != 100) {
                            // Integer math truncates, so at 33% a 1000×750 bitmap becomes 330×247.
                            val w = bmp.width * state.scalePercent / 100
                            val h = bmp.height * state.scalePercent / 100
                            bmp = ImageOps.resize(bmp, w, h)
                        }
                        val outName = "${img.baseName}_batch.${state.format.extension}"
                        // A null from createDocument or openOutputStream ends this image as a
                        // failure, and any exception in the block also becomes false through
                        // getOrDefault.
                        val docUri = DocumentsContract.createDocument(
                            resolver, docTreeUri, state.format.mimeType, outName
                        ) ?: return@runCatching false
                        resolver.openOutputStream(docUri)?.use { ImageOps.encode(bmp, state.format, state.quality, it) }
                            ?: return@runCatching false
                        true
                    }.getOrDefault(false)
                    // processed counts every image attempted and failed counts only the
                    // unsuccessful ones, so successes equal processed minus failed.
                    _ui.update {
                        if (ok) it.copy(processed = it.processed + 1)
                        else it.copy(processed = it.processed + 1, failed = it.failed + 1)
                    }
                }
            }
            // This runs after the IO loop returns, marking the batch finished even if every image
            // failed.
            _ui.value = _ui.value.copy(processing = false, finished = true)
        }
    }
}
