/*
 * Shows a grid of the device's images once read access is held, asking for it when the screen
 * first appears. The permission flag is local state: it starts from a check, is updated by the
 * request result, and keys the loader, so a grant triggers a query of all images on the IO
 * dispatcher. Tapping a thumbnail hands its URI to onOpenImage.
 */
package com.ralmelin.imageresizer.ui.gallery

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import com.ralmelin.imageresizer.data.FolderRepository
import com.ralmelin.imageresizer.data.ImageFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Every image on the device, newest first, once the read-images permission is granted. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GalleryScreen(onBack: () -> Unit, onOpenImage: (Uri) -> Unit) {
    val context = LocalContext.current
    // API 33 and later use the media-images permission; older versions need external storage read
    // access.
    val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Manifest.permission.READ_MEDIA_IMAGES
    } else {
        Manifest.permission.READ_EXTERNAL_STORAGE
    }
    var granted by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)
    }
    // A denial sets granted to false and leaves the explanation text on screen; the request is not
    // launched again from here.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    // Keyed on Unit, so the prompt is launched once when the screen enters composition, not on
    // each recomposition.
    LaunchedEffect(Unit) { if (!granted) ask.launch(permission) }

    // Starts as an empty list and reruns whenever granted changes; while granted is false the list
    // stays empty.
    val images by produceState(emptyList<ImageFile>(), granted) {
        if (granted) value = withContext(Dispatchers.IO) { FolderRepository(context).queryAllImages() }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Gallery") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
            )
        },
    ) { padding ->
        if (!granted) {
            Text("Allow access to your photos to browse them.", modifier = Modifier.padding(padding).padding(16.dp))
        } else {
            // Adaptive columns fit as many cells of at least 96 dp as the width allows, e.g. three
            // on a 320 dp width, sharing the leftover space between them.
            LazyVerticalGrid(columns = GridCells.Adaptive(96.dp), modifier = Modifier.padding(padding)) {
                // Keys are URI strings, so each image must have a distinct URI; cells are square,
                // with the thumbnail cropped to fill them.
                items(images, key = { it.uri.toString() }) { image ->
                    AsyncImage(
                        model = image.uri,
                        contentDescription = image.displayName,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.aspectRatio(1f).padding(2.dp).clickable { onOpenImage(image.uri) },
                    )
                }
            }
        }
    }
}
