/*
 * Turns drag gestures into new text-overlay positions, given as fractions of the overlay area's
 * width and height. The style and callback are read from their State holders on each event, so the
 * latest values are used without restarting the gesture.
 */
package com.ralmelin.imageresizer.ui.editor

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class DraggableTextOverlayDragHandler(
    private val wPx: Float,
    private val hPx: Float,
    private val currentState: State<TextStyleState>,
    private val currentOnMoveState: State<(Float, Float) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures { change, drag ->
            change.consume()
            val style = currentState.value
            val onMove = currentOnMoveState.value
            // For example, xFraction 0.5 plus a 50 px drag over a 200 px width gives 0.75; results
            // are clamped to 0..1.
            val nx = (style.xFraction + drag.x / wPx).coerceIn(0f, 1f)
            val ny = (style.yFraction + drag.y / hPx).coerceIn(0f, 1f)
            onMove(nx, ny)
        }
    }
}
