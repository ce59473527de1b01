/*
 * Shared Compose pieces that the screens use for grouping controls, picking values, previewing the
 * source image and blocking input during work. None of them keeps the shown value itself: the
 * caller passes the current value in and gets changes back through a callback, so a chip or slider
 * only moves once the caller feeds the new value back.
 */
package com.ralmelin.imageresizer.ui.components

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.ralmelin.imageresizer.data.ImageFormat

/** A titled card around a group of controls. */
@Composable
fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(bottom = 8.dp))
            content()
        }
    }
}

/** One chip per format; the selected one is checked. */
@Composable
fun FormatPicker(
    selected: ImageFormat,
    onSelect: (ImageFormat) -> Unit,
    formats: List<ImageFormat> = ImageFormat.exportFormats,
) {
    // FlowRow wraps the chips onto further lines when they don't fit one row; a selected value
    // missing from formats leaves every chip unchecked.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        formats.forEach { f ->
            FilterChip(selected = f == selected, onClick = { onSelect(f) }, label = { Text(f.label) })
        }
    }
}

/**
 * The label and the caller-formatted value share one row above the slider; the slider reports raw
 * floats within valueRange, so any rounding is left to onValueChange and valueLabel.
 */
@Composable
fun LabeledSlider(
    label: String,
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    valueLabel: String,
) {
    Column {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(label, style = MaterialTheme.typography.bodyMedium)
            Text(valueLabel, style = MaterialTheme.typography.bodyMedium)
        }
        Slider(value = value, onValueChange = onValueChange, valueRange = valueRange)
    }
}

/** The source image, with an optional line under it. */
@Composable
fun SourcePreview(uri: Uri, infoLine: String? = null) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
        // Coil loads the URI asynchronously; Fit inside a fixed 240 dp height keeps the whole
        // image visible whatever its shape, leaving empty bands at the sides or top.
        AsyncImage(
            model = uri,
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier.fillMaxWidth().height(240.dp),
        )
        infoLine?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
    }
}

/** Covers the screen and swallows taps while [visible]. */
@Composable
fun ProgressOverlay(message: String, visible: Boolean) {
    // Returning early puts nothing in the tree, so while hidden the overlay neither draws nor
    // blocks input.
    if (!visible) return
    // The empty clickable with no indication consumes taps so controls underneath can't be used,
    // and the interaction source is remembered so it is not recreated on each recomposition.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable(remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator()
            Text(message, color = Color.White, modifier = Modifier.padding(top = 12.dp))
        }
    }
}
