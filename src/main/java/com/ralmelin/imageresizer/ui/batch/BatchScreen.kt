/*
 * Shows a batch of images held by BatchViewModel and lets the user set scale, output format and
 * quality, then pick a folder tree whose URI is passed to process. The view model's ui state
 * drives every widget, and each control calls back into the view model rather than keeping local
 * state. When that state reports the run finished, the processed count is passed to AdController.
 */
package com.ralmelin.imageresizer.ui.batch

import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.ralmelin.imageresizer.R
import com.ralmelin.imageresizer.ads.AdController
import com.ralmelin.imageresizer.ui.components.FormatPicker
import com.ralmelin.imageresizer.ui.components.LabeledSlider
import com.ralmelin.imageresizer.ui.components.SectionCard

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BatchScreen(onBack: () -> Unit, viewModel: BatchViewModel = viewModel()) {
    // Collection pauses while the lifecycle is below STARTED, and each new state value recomposes
    // whatever reads ui.
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    // LocalActivity can yield null, so the ad call below is guarded rather than assuming an
    // activity.
    val activity = LocalActivity.current

    // A cancelled folder picker delivers null, which leaves the view model untouched.
    val folderLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { treeUri ->
        if (treeUri != null) viewModel.process(treeUri)
    }

    // Keyed on finished, the effect reruns only when that flag changes, so later recompositions
    // with finished still true do not record the same operations again.
    LaunchedEffect(ui.finished) {
        // A run where nothing was processed, for example every image failed, records no
        // operations.
        if (activity != null && ui.finished && ui.processed > 0) {
            AdController.recordOperations(activity, ui.processed)
        }
    }

    // The bottom button is disabled while the list is empty or a run is in progress, so a second
    // run cannot start over the first; launching with null gives the picker no starting folder.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("${stringResource(R.string.batch)} · ${ui.items.size}") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } }
            )
        },
        bottomBar = {
            Button(
                onClick = { folderLauncher.launch(null) },
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                enabled = ui.items.isNotEmpty() && !ui.processing
            ) {
                Icon(Icons.Filled.FolderOpen, contentDescription = stringResource(R.string.open_folder), modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.open_folder))
            }
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Preview thumbnails
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Items are keyed by position, so each thumbnail follows the list order in the
                // state.
                items(ui.items) { item ->
                    Card(modifier = Modifier.size(80.dp)) {
                        // Coil loads the image from its URI, and Crop fills the 80dp square by
                        // trimming the overflow.
                        AsyncImage(
                            model = item.uri,
                            contentDescription = item.displayName,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }
            }

            SectionCard("Resize") {
                Text("Scale: ${ui.scalePercent}%", style = MaterialTheme.typography.bodyMedium)

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Only these four presets can be chosen here, and each tap passes the exact
                    // percentage to setScale.
                    listOf(25, 50, 75, 100).forEach { pct ->
                        AssistChip(onClick = { viewModel.setScale(pct) }, label = { Text("$pct%") })
                    }
                }
            }

            SectionCard(stringResource(R.string.format)) {
                FormatPicker(ui.format, viewModel::setFormat)
                // The quality slider appears only for lossy formats.
                if (ui.format.lossy) {
                    Spacer(Modifier.height(12.dp))
                    // Slider floats are truncated by toInt, so 73.9 becomes quality 73, within the
                    // 1 to 100 range.
                    LabeledSlider(stringResource(R.string.quality), ui.quality.toFloat(), { viewModel.setQuality(it.toInt()) },
                        valueRange = 1f..100f, valueLabel = ui.quality.toString())
                }
            }

            // The progress card stays visible after the run so the final counts remain readable.
            if (ui.processing || ui.finished) {
                SectionCard(if (ui.finished) "Done" else stringResource(R.string.processing)) {
                    // The floor of 1 avoids dividing by zero on an empty list, giving progress 0;
                    // with 3 of 4 done progress is 0.75.
                    val total = ui.items.size.coerceAtLeast(1)
                    LinearProgressIndicator(
                        progress = { ui.processed / total.toFloat() },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(8.dp))
                    // The failure count is appended only when nonzero, for example "3 / 4
                    // processed · 1 failed".
                    Text(
                        "${ui.processed} / ${ui.items.size} processed" +
                            if (ui.failed > 0) " · ${ui.failed} failed" else "",
                        style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}
