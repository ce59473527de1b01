/*
 * Keeps the resize screen's settings as a single immutable ResizeUi and exposes it read-only. Each
 * setter replaces the whole snapshot with a copy. Once the source bitmap loads, the state is
 * seeded with its size and the default export settings. While the lock is on, width and height
 * edits follow the original proportions; scale and preset helpers derive both sides from the
 * original size.
 */
package com.ralmelin.imageresizer.ui.resize

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.ralmelin.imageresizer.data.ImageFormat
import com.ralmelin.imageresizer.ui.common.BaseImageViewModel
import com.ralmelin.imageresizer.util.ImageOps
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class ResizeViewModel(app: Application, ssh: SavedStateHandle) : BaseImageViewModel(app, ssh) {

    private val _ui = MutableStateFlow(ResizeUi())
    val ui: StateFlow<ResizeUi> = _ui.asStateFlow()

    /**
     * Ratio of the original width to the original height, falling back to 1 before a source loads
     * so the divisions below never divide by zero; 4000x3000 gives 1.333.
     */
    private val aspect: Float
        get() = if (_ui.value.originalHeight == 0) 1f
                else _ui.value.originalWidth / _ui.value.originalHeight.toFloat()

    init {
        loadSource { bmp ->
            viewModelScope.launch {
                _ui.value = _ui.value.copy(
                    width = bmp.width,
                    height = bmp.height,
                    originalWidth = bmp.width,
                    originalHeight = bmp.height,
                    // fall back to JPG when the default format cannot be exported
                    format = defaultFormat().let { if (it.exportable) it else ImageFormat.JPG },
                    quality = defaultQuality(),
                )
            }
        }
    }

    fun setWidth(value: Int) {
        val w = value.coerceAtLeast(1)
        _ui.value = if (_ui.value.lockAspect) {
            // With the lock on, height follows width: 800 / 1.333 rounds to 600.
            _ui.value.copy(width = w, height = (w / aspect).roundToInt().coerceAtLeast(1))
        } else _ui.value.copy(width = w)
    }

    fun setHeight(value: Int) {
        val h = value.coerceAtLeast(1)
        _ui.value = if (_ui.value.lockAspect) {
            _ui.value.copy(width = (h * aspect).roundToInt().coerceAtLeast(1), height = h)
        } else _ui.value.copy(height = h)
    }

    fun toggleLock() { _ui.value = _ui.value.copy(lockAspect = !_ui.value.lockAspect) }

    fun applyScale(percent: Int) {
        // Multiplies before dividing so integer math keeps precision: 3000 * 33 / 100 = 990. The
        // floor of 1 covers tiny percentages.
        val w = (_ui.value.originalWidth * percent / 100).coerceAtLeast(1)
        val h = (_ui.value.originalHeight * percent / 100).coerceAtLeast(1)
        _ui.value = _ui.value.copy(width = w, height = h)
    }

    fun applyPreset(longestEdge: Int) {
        val ow = _ui.value.originalWidth; val oh = _ui.value.originalHeight
        if (ow == 0 || oh == 0) return
        // Pins the longer original side to the preset: 4000x3000 at 1024 gives 1024x768, and
        // 3000x4000 gives 768x1024.
        val (w, h) = if (ow >= oh) longestEdge to (longestEdge / aspect).roundToInt()
                     else (longestEdge * aspect).roundToInt() to longestEdge
        _ui.value = _ui.value.copy(width = w.coerceAtLeast(1), height = h.coerceAtLeast(1))
    }

    fun setFormat(format: ImageFormat) { _ui.value = _ui.value.copy(format = format) }
    fun setQuality(q: Int) { _ui.value = _ui.value.copy(quality = q) }

    /**
     * Returns null until a source bitmap is available.
     */
    fun buildOutput(): Bitmap? {
        val src = original.value ?: return null
        return ImageOps.resize(src, _ui.value.width, _ui.value.height)
    }
}
