/*
 * Applies pinch and pan gestures to a shared canvas scale and offset.
 */
package com.ralmelin.imageresizer.ui.editor

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class EditorScreenTransformHandler(
    private val canvasScale: MutableState<Float>,
    private val canvasOffset: MutableState<Offset>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { _, pan, zoom, _ ->
            canvasScale.value = (canvasScale.value * zoom).coerceIn(1f, 6f)
            // At scale 1 the offset resets to zero, so an unzoomed canvas cannot be panned.
            canvasOffset.value = if (canvasScale.value <= 1f) Offset.Zero else canvasOffset.value + pan
        }
    }
}
