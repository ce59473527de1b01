/*
 * Provides the shared frame for an image-operation screen: a top bar with a back button, a
 * full-width save button at the bottom, a scrolling column of caller-supplied preview and
 * controls, a busy overlay, and snackbar feedback on saves. The caller owns the save outcome;
 * whenever it turns into Success or Failure, the effect shows a message and calls
 * onOutcomeConsumed so the caller can clear it. rememberSaveLauncher wraps a create-document
 * picker so a screen can launch it with a suggested file name and receive only a chosen URI.
 */
package com.ralmelin.imageresizer.ui.common

import android.net.Uri
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ralmelin.imageresizer.R
import com.ralmelin.imageresizer.ads.AdController
import com.ralmelin.imageresizer.ui.components.ProgressOverlay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OperationScaffold(
    title: String,
    onBack: () -> Unit,
    busy: Boolean,
    outcome: SaveOutcome?,
    onOutcomeConsumed: () -> Unit,
    onSaveSuccess: () -> Unit,
    saveEnabled: Boolean,
    onSaveClicked: () -> Unit,
    preview: @Composable () -> Unit,
    controls: @Composable () -> Unit,
) {
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Both messages are resolved here because stringResource is composable and cannot be called
    // inside the effect's coroutine.
    val savedMsg = stringResource(R.string.saved)
    val failMsg = stringResource(R.string.save_failed)
    val activity = LocalActivity.current

    // The effect restarts each time outcome changes. Clearing it through onOutcomeConsumed lets a
    // later outcome of the same kind count as a new change. Each snackbar runs in the composition
    // scope rather than being awaited, because showSnackbar suspends until dismissed. Launched
    // this way, the callbacks below run at once, and the message is not cancelled when the effect
    // restarts after the outcome is cleared.
    LaunchedEffect(outcome) {
        when (outcome) {
            SaveOutcome.Success -> {
                scope.launch { snackbar.showSnackbar(savedMsg) }
                onOutcomeConsumed()
                // Count only successful saves toward the ad cadence.
                activity?.let { AdController.recordOperations(it) }
                onSaveSuccess()
            }
            SaveOutcome.Failure -> {
                scope.launch { snackbar.showSnackbar(failMsg) }
                onOutcomeConsumed()
            }
            null -> {}
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
        bottomBar = {
            Button(
                onClick = onSaveClicked,
                enabled = saveEnabled && !busy,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
            ) {
                Icon(Icons.Filled.Save, contentDescription = null)
                Text(stringResource(R.string.save), modifier = Modifier.padding(start = 8.dp))
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Box(Modifier.fillMaxSize()) {
            // The Scaffold padding comes before the scroll, so the bars never cover the content.
            // The inner 16dp comes after it and scrolls with the content.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                preview()
                controls()
            }
            // The overlay is placed after the Column in the Box, so it draws on top of the preview
            // and controls.
            ProgressOverlay(message = stringResource(R.string.processing), visible = busy)
        }
    }
}

@Composable
fun rememberSaveLauncher(onPicked: (Uri) -> Unit): (String) -> Unit {
    // A cancelled picker reports null, which is dropped here, so onPicked only ever sees a real
    // URI.
    val current = remember(onPicked) { { uri: Uri? -> if (uri != null) onPicked(uri) } }
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("image/*"),
        onResult = current,
    )
    // The returned function stays the same object while the launcher does. Its argument is the
    // file name suggested to the picker.
    return remember(launcher) { { suggested: String -> launcher.launch(suggested) } }
}
