/*
 * Builds the screen that re-encodes the opened image at a chosen quality and shows the original
 * size next to an estimated output size. It collects four view-model flows as state and hands busy
 * and outcome to OperationScaffold, which hosts the preview and the save action. The slider and
 * format picker report changes through setQuality and setFormat, and the resulting ui state
 * redraws the size readout. Saving goes through the launcher from rememberSaveLauncher, whose
 * callback receives the destination uri and calls exportWith.
 */
package com.ralmelin.imageresizer.ui.compress

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralmelin.imageresizer.R
import com.ralmelin.imageresizer.data.ImageFormat
import com.ralmelin.imageresizer.ui.common.OperationScaffold
import com.ralmelin.imageresizer.ui.common.rememberSaveLauncher
import com.ralmelin.imageresizer.ui.components.FormatPicker
import com.ralmelin.imageresizer.ui.components.LabeledSlider
import com.ralmelin.imageresizer.ui.components.SectionCard
import com.ralmelin.imageresizer.ui.components.SourcePreview
import com.ralmelin.imageresizer.util.BitmapExporter
import com.ralmelin.imageresizer.util.formatBytes

/** Compress: quality slider + estimated-size readout over a lossy format. */
@Composable
fun CompressScreen(
    onBack: () -> Unit,
    viewModel: CompressViewModel = viewModel(),
) {
    // Each flow is collected only while the lifecycle is at least STARTED; ui carries format,
    // quality, both byte counts and the estimating flag.
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    val source by viewModel.source.collectAsStateWithLifecycle()
    val busy by viewModel.busy.collectAsStateWithLifecycle()
    val outcome by viewModel.outcome.collectAsStateWithLifecycle()

    // The bitmap is not built here: buildOutput is passed as a lambda, so exportWith decides when
    // to run it against the chosen uri with the current format and quality.
    val save = rememberSaveLauncher { uri ->
        viewModel.exportWith(uri, ui.format, ui.quality) { viewModel.buildOutput() }
    }

    // Save is always enabled, and a successful save closes the screen through onBack. When source
    // is still null, the suggested file name uses the base name "image".
    OperationScaffold(
        title = stringRes(R.string.compress),
        onBack = onBack,
        busy = busy,
        outcome = outcome,
        onOutcomeConsumed = viewModel::consumeOutcome,
        onSaveSuccess = onBack,
        saveEnabled = true,
        onSaveClicked = {
            save(BitmapExporter.suggestedName(source?.baseName ?: "image", "compressed", ui.format))
        },
        preview = { SourcePreview(uri = viewModel.sourceUri) },
    ) {
        SectionCard(title = stringRes(R.string.estimated_size)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column {
                    Text(
                        text = "Original",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(formatBytes(ui.originalBytes), style = MaterialTheme.typography.titleMedium)
                }
                Text("→", style = MaterialTheme.typography.headlineSmall)
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        stringRes(R.string.estimated_size),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // While an estimate is in progress an ellipsis replaces the number, so a size
                    // computed for earlier settings is not shown as current.
                    Text(
                        text = if (ui.estimating) "…" else formatBytes(ui.estimatedBytes),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }

        SectionCard(title = stringRes(R.string.quality)) {
            // The slider works in floats from 1 to 100, and toInt truncates each value, so 57.8
            // becomes quality 57; the stored quality always stays a whole number within 1..100.
            LabeledSlider(
                label = stringRes(R.string.quality),
                value = ui.quality.toFloat(),
                onValueChange = { viewModel.setQuality(it.toInt()) },
                valueRange = 1f..100f,
                valueLabel = "${ui.quality}",
            )
        }

        SectionCard(title = stringRes(R.string.format)) {
            // Only export formats whose lossy flag is set are offered, matching the quality
            // control above.
            FormatPicker(
                selected = ui.format,
                onSelect = viewModel::setFormat,
                formats = ImageFormat.exportFormats.filter { it.lossy },
            )
        }
    }
}

// Thin wrapper over stringResource.
@Composable
private fun stringRes(id: Int): String = stringResource(id)
