/*
 * Keeps the convert-screen settings in a state flow that the UI observes. After the base class
 * loads the source, a coroutine picks a default target format from the source's format and resets
 * quality to defaultQuality(). The setters then copy the state to change one field at a time.
 */
package com.ralmelin.imageresizer.ui.convert

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.ralmelin.imageresizer.data.ImageFormat
import com.ralmelin.imageresizer.ui.common.BaseImageViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ConvertViewModel(app: Application, ssh: SavedStateHandle) : BaseImageViewModel(app, ssh) {
    private val _ui = MutableStateFlow(ConvertUi())
    val ui: StateFlow<ConvertUi> = _ui.asStateFlow()

    init {
        loadSource { viewModelScope.launch {
            val src = source.value?.format
            // PNG sources default to JPG output; everything else defaults to PNG
            val tgt = when {
                src == ImageFormat.PNG -> ImageFormat.JPG
                src != null && src.exportable -> ImageFormat.PNG
                else -> ImageFormat.PNG
            }
            // All three fields are replaced together, so a format or quality set before loading
            // finished is overwritten here.
            _ui.value = ui.value.copy(sourceFormat = src, targetFormat = tgt, quality = defaultQuality())
        } }
    }

    fun setFormat(format: ImageFormat) { _ui.value = ui.value.copy(targetFormat = format) }
    fun setQuality(q: Int) { _ui.value = ui.value.copy(quality = q) }

    /**
     * Returns the base class's original bitmap as is; no format conversion happens in this method.
     */
    fun buildOutput(): Bitmap? = original.value
}
