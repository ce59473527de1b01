/*
 * Shows a format converter screen. It collects the view model's UI state, source, busy flag and
 * outcome, and hands them to OperationScaffold, which frames the preview and controls. Tapping
 * save opens a save launcher with a suggested file name. Once a destination uri comes back, the
 * view model exports its built output in the current target format and quality. The format picker
 * and quality slider write their changes back through the view model.
 */
package com.ralmelin.imageresizer.ui.convert

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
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

/** Standalone format converter. */
@Composable
fun ConvertScreen(
    onBack: () -> Unit,
    viewModel: ConvertViewModel = viewModel(),
) {
    // Each flow is read as lifecycle-aware state, so a new emission recomposes the screen and
    // collection pauses while the lifecycle is below started.
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    val source by viewModel.source.collectAsStateWithLifecycle()
    val busy by viewModel.busy.collectAsStateWithLifecycle()
    val outcome by viewModel.outcome.collectAsStateWithLifecycle()

    // This callback runs with the chosen uri. buildOutput is passed as a lambda, so exportWith
    // decides when the output is produced.
    val save = rememberSaveLauncher { uri ->
        viewModel.exportWith(uri, ui.targetFormat, ui.quality) { viewModel.buildOutput() }
    }

    // The save action is always enabled, and a successful save closes the screen through onBack.
    // If no source is loaded yet, the suggested name falls back to the base name "image".
    OperationScaffold(
        title = stringRes(R.string.convert),
        onBack = onBack,
        busy = busy,
        outcome = outcome,
        onOutcomeConsumed = viewModel::consumeOutcome,
        onSaveSuccess = onBack,
        saveEnabled = true,
        onSaveClicked = {
            save(BitmapExporter.suggestedName(source?.baseName ?: "image", "converted", ui.targetFormat))
        },
        preview = {
            SourcePreview(
                uri = viewModel.sourceUri,
                infoLine = "${ui.sourceFormat?.label ?: "?"} → ${ui.targetFormat.label}",
            )
        },
        controls = {
            SectionCard(title = "Convert to") {
                FormatPicker(
                    selected = ui.targetFormat,
                    onSelect = viewModel::setFormat,
                )
                // Quality applies only to lossy formats, so the slider is hidden otherwise. Its
                // float value is truncated by toInt before reaching the view model, for example
                // 74.9 becomes 74.
                if (ui.targetFormat.lossy) {
                    Spacer(Modifier.height(12.dp))
                    LabeledSlider(
                        label = stringRes(R.string.quality),
                        value = ui.quality.toFloat(),
                        onValueChange = { viewModel.setQuality(it.toInt()) },
                        valueRange = 1f..100f,
                        valueLabel = ui.quality.toString(),
                    )
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    "All processing happens on your device — nothing is uploaded.",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
    )
}

/**
 * A composable wrapper, because stringResource reads the current composition's resources.
 */
@Composable
private fun stringRes(id: Int): String = stringResource(id)
