/*
 * Shows one image full screen and lets the user swipe through the images that
 * FolderRepository.resolveSiblings returns for it. Buttons hand the image on screen to the resize,
 * compress, convert and editor callbacks. The view model reads the uri navigation argument and
 * loads that list once, off the main thread, into a state flow. The screen shows a spinner until
 * the list is non-empty, then opens a pager on the argument's position. The current page picks the
 * image whose name fills the top bar and whose dimensions, size and position fill the caption.
 */
package com.ralmelin.imageresizer.ui.viewer

import android.app.Application
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.ralmelin.imageresizer.R
import com.ralmelin.imageresizer.data.FolderRepository
import com.ralmelin.imageresizer.data.ImageFile
import com.ralmelin.imageresizer.navigation.Routes
import com.ralmelin.imageresizer.util.formatBytes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The "uri" argument and the other images of its folder. */
class ViewerViewModel(app: Application, ssh: SavedStateHandle) : AndroidViewModel(app) {
    /**
     * When the argument is absent, decodeUri receives an empty string instead of null.
     */
    val uri: Uri = Routes.decodeUri(ssh[Routes.ARG_URI] ?: "")

    /**
     * The list starts empty, and the screen treats an empty list as still loading, so an empty
     * result keeps the spinner up.
     */
    private val _images = MutableStateFlow<List<ImageFile>>(emptyList())
    val images: StateFlow<List<ImageFile>> = _images.asStateFlow()

    init {
        // This runs once per view model, from init, so recomposition does not repeat the lookup.
        // The repository call runs on the IO dispatcher, and its result is assigned back on the
        // scope's own dispatcher.
        viewModelScope.launch {
            _images.value = withContext(Dispatchers.IO) { FolderRepository(getApplication()).resolveSiblings(uri) }
        }
    }
}

/** Swipes through the folder; each tool acts on the image on screen. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ViewerScreen(
    onBack: () -> Unit,
    onResize: (Uri) -> Unit,
    onCompress: (Uri) -> Unit,
    onConvert: (Uri) -> Unit,
    onEditor: (Uri) -> Unit,
    viewModel: ViewerViewModel = viewModel(),
) {
    val images by viewModel.images.collectAsStateWithLifecycle()
    // Returning early means the pager below is only created once the list exists, so its initial
    // page is computed from loaded data.
    if (images.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }
    // The pager opens on the opened uri's page. indexOfFirst gives -1 when the uri is not in the
    // list, and coerceAtLeast turns that into page 0. The count lambda reads images.size, so it
    // follows the current list.
    val pager = rememberPagerState(initialPage = images.indexOfFirst { it.uri == viewModel.uri }.coerceAtLeast(0)) {
        images.size
    }
    // The clamp keeps the index inside a list that may have shrunk. For example, page 4 on a list
    // now 3 long reads index 2.
    val current = images[pager.currentPage.coerceAtMost(images.lastIndex)]

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(current.displayName) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
            )
        },
        bottomBar = {
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each button passes the uri of the image on screen at click time, not the one the
                // screen was opened with.
                Button(onClick = { onResize(current.uri) }) { Text(stringResource(R.string.resize)) }
                Button(onClick = { onCompress(current.uri) }) { Text(stringResource(R.string.compress)) }
                Button(onClick = { onConvert(current.uri) }) { Text(stringResource(R.string.convert)) }
                Button(onClick = { onEditor(current.uri) }) { Text("Edit") }
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            // weight(1f) gives the pager the height left over after the caption.
            HorizontalPager(state = pager, modifier = Modifier.weight(1f)) { page ->
                AsyncImage(
                    model = images[page].uri,
                    contentDescription = images[page].displayName,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // currentPage is zero-based, hence the +1. A 40×30 image of 1536 bytes on the second
            // of two pages reads "40 × 30 · 1.5 KB · 2/2".
            Text(
                "${current.width} × ${current.height} · ${formatBytes(current.sizeBytes)} · ${pager.currentPage + 1}/${images.size}",
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(8.dp),
            )
        }
    }
}
