/*
 * Entry screen for opening one image, picking several for a batch, browsing the gallery, reaching
 * settings or reopening a recent file. Single picks and recent rows both go through open, which
 * calls rememberOpened on HomeViewModel before navigating with the URI. Batch picks skip that step
 * and go straight to onBatch. Everything sits in one LazyColumn whose recent section appears only
 * when the view model's list has entries.
 */
package com.ralmelin.imageresizer.ui.home

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Collections
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.ralmelin.imageresizer.R
import com.ralmelin.imageresizer.util.formatBytes

@Composable
fun HomeScreen(
    onOpenImage: (Uri) -> Unit,
    onBatch: (List<Uri>) -> Unit,
    onGallery: () -> Unit,
    onSettings: () -> Unit,
    contentPadding: PaddingValues,
    viewModel: HomeViewModel = viewModel(),
) {
    val context = LocalContext.current
    val recents by viewModel.recents.collectAsStateWithLifecycle()
    // Shared by the picker and the recent rows, so both paths record the URI in the same way
    // before leaving.
    val open: (Uri) -> Unit = { uri ->
        viewModel.rememberOpened(uri.toString())
        onOpenImage(uri)
    }
    // A persisted grant lets a recent entry be reopened after a restart; providers that give
    // none are still opened now.
    val pickOne = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // A cancelled picker gives null and returns before this; takePersistableUriPermission
        // throws for a URI without a persistable grant, and runCatching drops that failure.
        runCatching {
            context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        open(uri)
    }
    // Cancelling the multi-picker yields an empty list, which is ignored rather than starting an
    // empty batch.
    val pickMany = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) onBatch(uris)
    }

    // The outer padding carries the window insets from the activity; the inner contentPadding adds
    // a 16 dp margin that scrolls with the items.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(contentPadding),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            // weight(1f) gives the title the leftover width, pushing the settings button to the
            // far end.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.app_name),
                    style = MaterialTheme.typography.headlineSmall,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = onSettings) {
                    Icon(Icons.Filled.Settings, contentDescription = null)
                    Text("Settings", modifier = Modifier.padding(start = 8.dp))
                }
            }
        }
        item {
            // The MIME filter admits any image type; the returned URI then goes through the
            // persist step above.
            Button(onClick = { pickOne.launch(arrayOf("image/*")) }, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Filled.Image, contentDescription = null)
                Text("Open image", modifier = Modifier.padding(start = 8.dp))
            }
        }
        item {
            OutlinedButton(onClick = { pickMany.launch(arrayOf("image/*")) }, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Filled.Collections, contentDescription = null)
                Text(stringResource(R.string.batch), modifier = Modifier.padding(start = 8.dp))
            }
        }
        item {
            OutlinedButton(onClick = onGallery, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Filled.PhotoLibrary, contentDescription = null)
                Text("Gallery", modifier = Modifier.padding(start = 8.dp))
            }
        }
        // Header and rows are added only when recents exist, so an empty list shows just the
        // action buttons.
        if (recents.isNotEmpty()) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Recent", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    TextButton(onClick = viewModel::clearRecents) { Text("Clear") }
                }
            }
            // Rows are keyed by URI string, so the recents list must not hold the same URI twice;
            // tapping a row reopens it through open, which records it again.
            items(recents, key = { it.uri.toString() }) { file ->
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { open(file.uri) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AsyncImage(
                        model = file.uri,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.size(48.dp),
                    )
                    Column(Modifier.padding(start = 12.dp)) {
                        Text(file.displayName, style = MaterialTheme.typography.bodyLarge)
                        // Dimensions and size come from the recent entry itself, not from reading
                        // the file again.
                        Text(
                            "${file.width} × ${file.height} · ${formatBytes(file.sizeBytes)}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}
