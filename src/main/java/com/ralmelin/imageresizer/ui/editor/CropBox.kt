/*
 * Draws a crop rectangle over the full available space and lets the user drag it as a whole or
 * resize it from its four corner handles. The rectangle is held in 0..1 fractions of the box, not
 * in pixels. Each drag turns its pixel delta into a fraction by dividing by the box's pixel width
 * or height, then reports a new Rect through onRectChange. No state is kept here, so the caller
 * must pass the updated rect back in before the box moves.
 */
package com.ralmelin.imageresizer.ui.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Draggable crop selection with corner handles. Rect is normalized coordinates. */
@Composable
fun CropBox(
    rect: Rect,
    onRectChange: (Rect) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The pointerInput blocks restart only when totalW or totalH change, so without this they
    // would keep using the rect and callback from when the gesture began.
    val current by rememberUpdatedState(rect)
    val onChange by rememberUpdatedState(onRectChange)
    BoxWithConstraints(modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val totalW = with(density) { maxWidth.toPx() }
        val totalH = with(density) { maxHeight.toPx() }
        val handle = 28.dp
        val handleHalfPx = with(density) { (handle / 2).toPx() }
        // Smallest width or height as a fraction. It stops corner drags from collapsing or
        // flipping the rect; in a 1000 px wide box it is 80 px.
        val minSize = 0.08f

        fun clamp(v: Float) = v.coerceIn(0f, 1f)

        // Move the whole selection.
        Box(
            Modifier
                .offset(
                    with(density) { (rect.left * totalW).toDp() },
                    with(density) { (rect.top * totalH).toDp() },
                )
                .size(
                    with(density) { ((rect.right - rect.left) * totalW).toDp() },
                    with(density) { ((rect.bottom - rect.top) * totalH).toDp() },
                )
                .border(2.dp, Color.White)
                .pointerInput(totalW, totalH) {
                    detectDragGestures { change, drag ->
                        change.consume()
                        // Reads the newest rect on each drag event, so successive deltas build on
                        // each other.
                        val r = current
                        val dx = drag.x / totalW
                        val dy = drag.y / totalH
                        var l = r.left + dx
                        var t = r.top + dy
                        var ri = r.right + dx
                        var b = r.bottom + dy
                        // An edge that goes past a border is pushed back, and the opposite edge
                        // moves by the same amount, which keeps the size. For example, 0.1..0.5
                        // dragged by -0.2 gives -0.1..0.3, which becomes 0..0.4.
                        if (l < 0f) { ri -= l; l = 0f }
                        if (t < 0f) { b -= t; t = 0f }
                        if (ri > 1f) { l -= ri - 1f; ri = 1f }
                        if (b > 1f) { t -= b - 1f; b = 1f }
                        // The final clamp still bounds the result when the selection is wider than
                        // the box and both corrections apply.
                        onChange(Rect(clamp(l), clamp(t), clamp(ri), clamp(b)))
                    }
                },
        )

        // Corner handles.
        cornerHandle(rect.left, rect.top, totalW, totalH, handle, handleHalfPx, density) { dx, dy ->
            val r = current
            // Top-left corner: left and top move but stay at least minSize before right and
            // bottom. With right 0.5, a left of 0.45 becomes 0.42.
            onChange(Rect(clamp(r.left + dx).coerceAtMost(r.right - minSize),
                clamp(r.top + dy).coerceAtMost(r.bottom - minSize), r.right, r.bottom))
        }
        // Each remaining corner moves only the two edges it touches, and every edge keeps minSize
        // from its opposite edge.
        cornerHandle(rect.right, rect.top, totalW, totalH, handle, handleHalfPx, density) { dx, dy ->
            val r = current
            onChange(Rect(r.left, clamp(r.top + dy).coerceAtMost(r.bottom - minSize),
                clamp(r.right + dx).coerceAtLeast(r.left + minSize), r.bottom))
        }
        cornerHandle(rect.left, rect.bottom, totalW, totalH, handle, handleHalfPx, density) { dx, dy ->
            val r = current
            onChange(Rect(clamp(r.left + dx).coerceAtMost(r.right - minSize), r.top, r.right,
                clamp(r.bottom + dy).coerceAtLeast(r.top + minSize)))
        }
        cornerHandle(rect.right, rect.bottom, totalW, totalH, handle, handleHalfPx, density) { dx, dy ->
            val r = current
            onChange(Rect(r.left, r.top, clamp(r.right + dx).coerceAtLeast(r.left + minSize),
                clamp(r.bottom + dy).coerceAtLeast(r.top + minSize)))
        }
    }
}

@Composable
private fun cornerHandle(
    fx: Float,
    fy: Float,
    totalW: Float,
    totalH: Float,
    handle: Dp,
    handleHalfPx: Float,
    density: Density,
    onDrag: (Float, Float) -> Unit,
) {
    // Same stale-capture reason as in CropBox, since this pointerInput is also keyed only on the
    // box size.
    val current by rememberUpdatedState(onDrag)
    Box(
        Modifier
            .offset(
                with(density) { (fx * totalW - handleHalfPx).toDp() },
                with(density) { (fy * totalH - handleHalfPx).toDp() },
            )
            .size(handle)
            .background(Color.White, CircleShape)
            .border(2.dp, Color(0xFF7A23EC), CircleShape)
            .pointerInput(totalW, totalH) {
                detectDragGestures { change, drag ->
                    change.consume()
                    // Passes only the change as fractions; the caller applies it to the current
                    // rect.
                    current(drag.x / totalW, drag.y / totalH)
                }
            },
    )
}
