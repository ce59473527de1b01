/*
 * Keeps an editable, mutable ARGB_8888 copy of the loaded source bitmap in working and replaces it
 * with the result of each geometry, colour or text operation, computed on a background dispatcher.
 * Slider values and the text draft live in their own state flows and only change the bitmap when
 * committed, after which they reset to defaults. buildOutput applies any pending sliders without
 * committing them, and reset restores a fresh copy of original and clears both drafts.
 */
package com.ralmelin.imageresizer.ui.editor

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Typeface

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope

import com.ralmelin.imageresizer.data.ImageFormat
import com.ralmelin.imageresizer.ui.common.BaseImageViewModel
import com.ralmelin.imageresizer.util.ImageOps

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class EditorViewModel(app: Application, ssh: SavedStateHandle) : BaseImageViewModel(app, ssh) {

    private val _working = MutableStateFlow<Bitmap?>(null)
    val working: StateFlow<Bitmap?> = _working.asStateFlow()

    private val _adjust = MutableStateFlow(AdjustState())
    val adjust: StateFlow<AdjustState> = _adjust.asStateFlow()

    private val _textStyle = MutableStateFlow(TextStyleState())
    val textStyle: StateFlow<TextStyleState> = _textStyle.asStateFlow()

    var format: ImageFormat = ImageFormat.PNG
    var quality: Int = 95

    init {
        loadSource { src ->
            _working.value = src.copy(Bitmap.Config.ARGB_8888, true)
            viewModelScope.launch {
                // Falls back to PNG when the default format cannot be exported.
                format = defaultFormat().takeIf { it.exportable } ?: ImageFormat.PNG
                quality = defaultQuality()
            }
        }
    }

    // ---- geometry ops (each produces a new working bitmap) ----

    fun rotate(degrees: Float) = transform { ImageOps.rotate(it, degrees) }
    fun flip(horizontal: Boolean) = transform { ImageOps.flip(it, horizontal) }
    fun applyCrop(left: Float, top: Float, right: Float, bottom: Float) =
        transform { ImageOps.crop(it, left, top, right, bottom) }

    // ---- adjustments (preview-only until committed) ----

    fun setBrightness(v: Float) { _adjust.value = _adjust.value.copy(brightness = v) }
    fun setContrast(v: Float) { _adjust.value = _adjust.value.copy(contrast = v) }
    fun setSaturation(v: Float) { _adjust.value = _adjust.value.copy(saturation = v) }

    fun commitAdjust() {
        val a = _adjust.value
        // Brightness 0, contrast 1 and saturation 1 are the no-change values, so nothing runs and
        // the sliders keep their values.
        if (a.brightness == 0f && a.contrast == 1f && a.saturation == 1f) return
        transform { ImageOps.adjust(it, a.brightness, a.contrast, a.saturation) }
        // The sliders reset at once, while the adjustment still runs in the background; it uses
        // the values already captured in a.
        _adjust.value = AdjustState()
    }

    // ---- text ----

    fun updateText(transform: TextStyleState.() -> TextStyleState) {
        _textStyle.value = _textStyle.value.transform()
    }

    fun commitText() {
        val t = _textStyle.value
        if (t.text.isBlank()) return
        // Index 1 gives serif, 2 gives monospace, and any other value gives sans-serif.
        val type = when (t.typefaceIndex) {
            1 -> Typeface.SERIF
            2 -> Typeface.MONOSPACE
            else -> Typeface.SANS_SERIF
        }
        transform {
            ImageOps.drawText(
                it, t.text, t.xFraction, t.yFraction,
                t.sizeFraction * it.height,
                t.color, type,
            )
        }
        _textStyle.value = TextStyleState()
    }

    fun reset() {
        original.value?.let { _working.value = it.copy(Bitmap.Config.ARGB_8888, true) }
        _adjust.value = AdjustState()
        _textStyle.value = TextStyleState()
    }

    private fun transform(op: (Bitmap) -> Bitmap) {
        // With no working bitmap loaded, the operation is dropped without any effect.
        val cur = _working.value ?: return
        viewModelScope.launch {
            setBusy(true)
            // op runs on the bitmap captured when transform was called, not on whatever working
            // holds when the coroutine starts.
            val result = withContext(Dispatchers.Default) { op(cur) }
            _working.value = result
            setBusy(false)
        }
    }

    /** Bitmap to save: working image with any un-committed slider adjustment applied. */
    fun buildOutput(): Bitmap? {
        val w = _working.value ?: return null
        val a = _adjust.value
        // Returns the working bitmap itself when the sliders are at their no-change values, and
        // otherwise a new adjusted bitmap.
        return if (a.brightness == 0f && a.contrast == 1f && a.saturation == 1f) w
        else ImageOps.adjust(w, a.brightness, a.contrast, a.saturation)
    }
}
