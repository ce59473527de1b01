/*
 * Builds the resize screen, where the user sets a target width and height, applies percentage or
 * preset shortcuts, picks an output format and quality, and saves the result. Every value shown
 * comes from flows on the view model, and every edit goes back through one of its setters, so the
 * screen holds no editing state of its own. Saving runs in two steps: the save button asks the
 * save launcher for a destination using a suggested file name, and the chosen URI is then passed
 * to the view model's export call.
 */
package com.ralmelin.imageresizer.ui.resize

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.LinkOff
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralmelin.imageresizer.R
import com.ralmelin.imageresizer.ui.common.OperationScaffold
import com.ralmelin.imageresizer.ui.common.rememberSaveLauncher
import com.ralmelin.imageresizer.ui.components.FormatPicker
import com.ralmelin.imageresizer.ui.components.LabeledSlider
import com.ralmelin.imageresizer.ui.components.SectionCard
import com.ralmelin.imageresizer.ui.components.SourcePreview
import com.ralmelin.imageresizer.util.BitmapExporter

@Composable
fun ResizeScreen(onBack: () -> Unit, viewModel: ResizeViewModel = viewModel()) {
    // Each collected flow recomposes the screen when it changes, and collection pauses while the
    // lifecycle is below started.
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    val source by viewModel.source.collectAsStateWithLifecycle()
    val busy by viewModel.busy.collectAsStateWithLifecycle()
    val outcome by viewModel.outcome.collectAsStateWithLifecycle()

    // Because ui is a delegated state read, format and quality are read when the URI arrives
    // rather than when the button was pressed; buildOutput is passed as a lambda so the output is
    // built only when the export asks for it.
    val save = rememberSaveLauncher { uri ->
        viewModel.exportWith(uri, ui.format, ui.quality) { viewModel.buildOutput() }
    }
    // Saving is enabled only while the width is above zero; without a loaded source the suggested
    // name falls back to the base name "image", and a successful save leaves the screen through
    // onBack.
    OperationScaffold(
        title = stringRes(R.string.resize),
        onBack = onBack,
        busy = busy,
        outcome = outcome,
        onOutcomeConsumed = viewModel::consumeOutcome,
        onSaveSuccess = onBack,
        saveEnabled = ui.width > 0,
        onSaveClicked = { save(BitmapExporter.suggestedName(source?.baseName ?: "image", "resized", ui.format)) },
        preview = { SourcePreview(uri = viewModel.sourceUri, infoLine = "${ui.width} × ${ui.height} px") },
    ) {
        SectionCard(title = stringRes(R.string.resize)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Input that toIntOrNull rejects never reaches setWidth, so typing "12a" or
                // clearing the field leaves ui.width unchanged, and the field shows the last
                // accepted value again.
                OutlinedTextField(
                    value = ui.width.toString(),
                    onValueChange = { it.toIntOrNull()?.let(viewModel::setWidth) },
                    label = { Text(stringRes(R.string.width)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.weight(1f),
                )
                // The icon and its tint reflect lockAspect: a linked icon in the primary colour
                // when locked, and an unlinked icon in the outline colour otherwise.
                IconButton(onClick = viewModel::toggleLock) {
                    Icon(
                        if (ui.lockAspect) Icons.Outlined.Link else Icons.Outlined.LinkOff,
                        contentDescription = stringRes(R.string.lock_aspect),
                        tint = if (ui.lockAspect) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                    )
                }
                // Uses the same parsing rule as the width field, so only whole numbers reach
                // setHeight.
                OutlinedTextField(
                    value = ui.height.toString(),
                    onValueChange = { it.toIntOrNull()?.let(viewModel::setHeight) },
                    label = { Text(stringRes(R.string.height)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each chip passes a whole percentage, such as 50, to applyScale.
                listOf(25, 50, 75).forEach { pct ->
                    AssistChip(onClick = { viewModel.applyScale(pct) }, label = { Text("$pct%") })
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The presets pass plain pixel numbers to applyPreset; 3840 is the one shown under
                // the label "4K".
                AssistChip(onClick = { viewModel.applyPreset(1280) }, label = { Text("1280") })
                AssistChip(onClick = { viewModel.applyPreset(1920) }, label = { Text("1920") })
                AssistChip(onClick = { viewModel.applyPreset(3840) }, label = { Text("4K") })
            }
        }
        SectionCard(title = stringRes(R.string.format)) {
            FormatPicker(selected = ui.format, onSelect = viewModel::setFormat)
            // The quality slider appears only for lossy formats.
            if (ui.format.lossy) {
                Spacer(Modifier.height(12.dp))
                // toInt truncates the slider's float, so 72.6 becomes 72, and the range keeps
                // quality between 1 and 100.
                LabeledSlider(
                    label = stringRes(R.string.quality),
                    value = ui.quality.toFloat(),
                    onValueChange = { viewModel.setQuality(it.toInt()) },
                    valueRange = 1f..100f,
                    valueLabel = ui.quality.toString(),
                )
            }
        }
    }
}

/**
 * Shortens the stringResource calls used throughout the screen.
 */
@Composable private fun stringRes(id: Int) = stringResource(id)
