/*
 * Loads the source image and keeps a downscaled copy of it. It then seeds quality and format from
 * the app defaults and publishes all state through one flow. Every quality or format change
 * replaces the state and starts a fresh debounced estimate job that cancels the one before it.
 */
package com.ralmelin.imageresizer.ui.compress

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.ralmelin.imageresizer.data.ImageFormat
import com.ralmelin.imageresizer.ui.common.BaseImageViewModel
import com.ralmelin.imageresizer.util.ImageOps
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Quality slider + format, with a live output-size estimate. The estimate is computed by
 * encoding a small proxy (≤1024px) at the current settings and scaling its byte count by the
 * pixel ratio.
 */
class CompressViewModel(app: Application, ssh: SavedStateHandle) : BaseImageViewModel(app, ssh) {

    private val _ui = MutableStateFlow(CompressUi())
    val ui: StateFlow<CompressUi> = _ui.asStateFlow()

    private var proxy: Bitmap? = null
    /**
     * Starts at 1 so a division by it can't fail; before loading finishes it is never used, since
     * no estimate runs until the proxy exists.
     */
    private var fullPixels: Long = 1
    private var estimateJob: Job? = null

    init {
        loadSource { bmp ->
            viewModelScope.launch {
                fullPixels = bmp.width.toLong() * bmp.height
                proxy = withContext(Dispatchers.Default) {
                    val longest = max(bmp.width, bmp.height)
                    // Example: a 4000x3000 image gives s = 0.256 and a 1024x768 proxy, while a
                    // 1024x768 original is kept as is.
                    if (longest > 1024) {
                        val s = 1024f / longest
                        ImageOps.resize(bmp, (bmp.width * s).toInt(), (bmp.height * s).toInt())
                    } else bmp
                }
                // Estimating needs a lossy, exportable encoder, so any other default falls back to
                // JPG.
                val fmt = defaultFormat().let { if (it.lossy && it.exportable) it else ImageFormat.JPG }
                _ui.value = _ui.value.copy(
                    quality = defaultQuality(),
                    format = fmt,
                    originalBytes = source.value?.sizeBytes ?: 0,
                )
                // The first estimate runs only here, once the proxy is set.
                recomputeEstimate()
            }
        }
    }

    fun setQuality(q: Int) { _ui.value = _ui.value.copy(quality = q); recomputeEstimate() }

    fun setFormat(format: ImageFormat) {
        _ui.value = _ui.value.copy(format = format)
        recomputeEstimate()
    }

    private fun recomputeEstimate() {
        // Before loading ends, the setters only store the value and no estimate runs.
        val p = proxy ?: return
        // Only the newest job can publish a result, so a slow older encode can't overwrite newer
        // settings.
        estimateJob?.cancel()
        estimateJob = viewModelScope.launch {
            _ui.value = _ui.value.copy(estimating = true)
            delay(120) // debounce rapid slider moves
            val est = withContext(Dispatchers.Default) {
                // The settings are read after the delay, so the estimate uses the latest slider
                // value.
                val proxyBytes = ImageOps.estimateSize(p, _ui.value.format, _ui.value.quality)
                // Multiplying before dividing keeps integer precision: 12,000,000 full pixels ×
                // 200,000 proxy bytes / 786,432 proxy pixels ≈ 3,051,757 bytes.
                val proxyPixels = (p.width.toLong() * p.height).coerceAtLeast(1)
                (fullPixels * proxyBytes) / proxyPixels
            }
            _ui.value = _ui.value.copy(estimatedBytes = est, estimating = false)
        }
    }

    /**
     * Returns the loaded original unchanged; quality and format are not applied here.
     */
    fun buildOutput(): Bitmap? = original.value
}
