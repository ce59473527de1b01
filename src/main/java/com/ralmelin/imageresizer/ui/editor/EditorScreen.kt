/*
 * Runs an image editor through EditorViewModel: the screen collects its flows for the working
 * bitmap, source, busy flag, outcome, colour adjustment and text style, and turns UI events into
 * view-model calls. A tab decides which control card and which preview overlay appear. The crop
 * selection is held here as fractions of the image, while the rest of the editing state lives in
 * the view model. The preview draws the working bitmap through the pending colour matrix and
 * supports zoom and pan via a scale/offset pair, with the crop box and caption drawn inside that
 * same transformed layer.
 */
package com.ralmelin.imageresizer.ui.editor

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralmelin.imageresizer.ui.common.OperationScaffold
import com.ralmelin.imageresizer.ui.common.rememberSaveLauncher
import com.ralmelin.imageresizer.ui.components.LabeledSlider
import com.ralmelin.imageresizer.ui.components.SectionCard
import com.ralmelin.imageresizer.util.BitmapExporter
import com.ralmelin.imageresizer.util.ImageOps
import kotlin.math.roundToInt

// Text colours offered as ARGB ints.
private val textColors = listOf(
    "White" to 0xFFFFFFFF.toInt(),
    "Black" to 0xFF000000.toInt(),
    "Red" to 0xFFFF0000.toInt(),
    "Yellow" to 0xFFFFFF00.toInt(),
)

private val cardTitles = mapOf(
    EditorTab.CROP to "Crop area",
    EditorTab.ROTATE to "Rotate & flip",
    EditorTab.TEXT to "Add text",
    EditorTab.ADJUST to "Colour",
)

// Index matches TextStyleState.typefaceIndex.
private val typefaces = listOf("Sans", "Serif", "Mono")

/** Crop, rotate, text and colour adjustments on one working bitmap. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditorScreen(onBack: () -> Unit, viewModel: EditorViewModel = viewModel()) {
    val working by viewModel.working.collectAsStateWithLifecycle()
    val source by viewModel.source.collectAsStateWithLifecycle()
    val busy by viewModel.busy.collectAsStateWithLifecycle()
    val outcome by viewModel.outcome.collectAsStateWithLifecycle()
    val adjust by viewModel.adjust.collectAsStateWithLifecycle()
    val textStyle by viewModel.textStyle.collectAsStateWithLifecycle()

    // The tab survives recreation through rememberSaveable; the crop below uses plain remember, so
    // after recreation it starts again from the whole image.
    var tab by rememberSaveable { mutableStateOf(EditorTab.CROP) }
    // Normalised crop selection; full image until the user drags it.
    var crop by remember { mutableStateOf(Rect(0f, 0f, 1f, 1f)) }

    // Format and quality are read when the picker returns; the output is built only then.
    val save = rememberSaveLauncher { uri ->
        viewModel.exportWith(uri, viewModel.format, viewModel.quality) { viewModel.buildOutput() }
    }

    // A successful save leaves the screen through onBack; Save stays disabled until a working
    // bitmap exists, and the suggested file name falls back to "image" when the source has no base
    // name yet.
    OperationScaffold(
        title = "Editor",
        onBack = onBack,
        busy = busy,
        outcome = outcome,
        onOutcomeConsumed = viewModel::consumeOutcome,
        onSaveSuccess = onBack,
        saveEnabled = working != null,
        onSaveClicked = {
            save(BitmapExporter.suggestedName(source?.baseName ?: "image", "edited", viewModel.format))
        },
        preview = {
            EditorPreview(working, tab, adjust, textStyle, crop, { crop = it }, viewModel)
        },
        controls = {
            PrimaryTabRow(selectedTabIndex = tab.ordinal) {
                // The selected index is tab.ordinal, so the row relies on EditorTab.entries being
                // in the same order as the tabs drawn here.
                EditorTab.entries.forEach { t ->
                    Tab(selected = t == tab, onClick = { tab = t }, text = { Text(t.label) })
                }
            }
            // Card titles differ from the tab labels so each text names one node.
            SectionCard(title = cardTitles.getValue(tab)) {
                // cardTitles.getValue above throws for a tab without an entry, so a new EditorTab
                // needs a title there as well as a branch here.
                when (tab) {
                    // Crop edges are fractions of the working bitmap; after applying, the
                    // selection resets to the whole image because the old fractions would
                    // otherwise be read against the cropped result.
                    EditorTab.CROP -> Button(onClick = {
                        viewModel.applyCrop(crop.left, crop.top, crop.right, crop.bottom)
                        crop = Rect(0f, 0f, 1f, 1f)
                    }) { Text("Apply crop") }
                    // Rotation is in quarter turns, negative for left; flip(true) mirrors
                    // horizontally and flip(false) vertically.
                    EditorTab.ROTATE -> FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { viewModel.rotate(-90f) }) { Text("Rotate left") }
                        Button(onClick = { viewModel.rotate(90f) }) { Text("Rotate right") }
                        OutlinedButton(onClick = { viewModel.flip(true) }) { Text("Flip horizontal") }
                        OutlinedButton(onClick = { viewModel.flip(false) }) { Text("Flip vertical") }
                    }
                    EditorTab.TEXT -> TextControls(textStyle, viewModel)
                    EditorTab.ADJUST -> {
                        // Sliders only preview; Apply bakes them into the working bitmap.
                        val a = adjust
                        val vm = viewModel
                        // Brightness spans -1..1 and the other two 0..2, all labelled as
                        // percentages: brightness -0.25 reads "-25%" and contrast 1.0 reads
                        // "100%".
                        LabeledSlider("Brightness", a.brightness, vm::setBrightness, -1f..1f, pct(a.brightness))
                        LabeledSlider("Contrast", a.contrast, vm::setContrast, 0f..2f, pct(a.contrast))
                        LabeledSlider("Saturation", a.saturation, vm::setSaturation, 0f..2f, pct(a.saturation))
                        Button(onClick = viewModel::commitAdjust) { Text("Apply") }
                    }
                }
            }
            OutlinedButton(onClick = viewModel::reset, modifier = Modifier.fillMaxWidth()) { Text("Reset") }
        },
    )
}

@Composable
private fun EditorPreview(
    bitmap: Bitmap?,
    tab: EditorTab,
    adjust: AdjustState,
    textStyle: TextStyleState,
    crop: Rect,
    onCropChange: (Rect) -> Unit,
    viewModel: EditorViewModel,
) {
    // Spinner while the source is still decoding.
    if (bitmap == null) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }
    // Zoom and pan are view-only: the transform handler writes them and graphicsLayer reads them,
    // and they never reach the view model.
    val scale = remember { mutableStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    // Remembered so the gesture is not restarted on every recomposition.
    val transform = remember { EditorScreenTransformHandler(scale, offset) }
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // Converted again only when the view model publishes a new bitmap instance.
        val image = remember(bitmap) { bitmap.asImageBitmap() }
        // Adjustments are previewed through a colour filter until committed; buildOutput applies
        // them to the saved image too.
        val filter = ColorFilter.colorMatrix(
            ColorMatrix(ImageOps.adjustMatrix(adjust.brightness, adjust.contrast, adjust.saturation).array),
        )
        // Layout size of the unscaled image box; graphicsLayer does not change layout size, so
        // zooming leaves this value as it is.
        var size by remember { mutableStateOf(IntSize.Zero) }
        // The box takes the bitmap's aspect ratio, capped at 420 dp high, so FillBounds fills it
        // without distortion; a 4000×3000 bitmap gives a ratio of about 1.33. clipToBounds hides
        // the zoomed image outside the box.
        Box(
            Modifier
                .heightIn(max = 420.dp)
                .aspectRatio(bitmap.width.toFloat() / bitmap.height)
                .clipToBounds()
                .pointerInput(Unit, transform),
        ) {
            // Scale and translation apply to this whole layer, so the crop box and caption zoom
            // and pan together with the image.
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        scaleX = scale.value
                        scaleY = scale.value
                        translationX = offset.value.x
                        translationY = offset.value.y
                    }
                    .onSizeChanged { size = it },
            ) {
                Image(
                    image,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds,
                    colorFilter = filter,
                )
                // Only the crop tab shows the selection frame; its edits go back through
                // onCropChange to the state held by EditorScreen.
                if (tab == EditorTab.CROP) CropBox(crop, onCropChange)
                // Waits for a measured box: the drag handler divides by its size.
                if (tab == EditorTab.TEXT && textStyle.text.isNotBlank() && size != IntSize.Zero) {
                    // The overlay reports the new centre as fractions, which become the style's
                    // xFraction and yFraction.
                    DraggableTextOverlay(textStyle, size.width.toFloat(), size.height.toFloat()) { x, y ->
                        viewModel.updateText { copy(xFraction = x, yFraction = y) }
                    }
                }
            }
        }
    }
}

@Composable
private fun DraggableTextOverlay(style: TextStyleState, wPx: Float, hPx: Float, onMove: (Float, Float) -> Unit) {
    // rememberUpdatedState lets the drag handler, rebuilt only when the box size changes, read the
    // latest style and callback without being recreated on every edit.
    val styleState = rememberUpdatedState(style)
    val moveState = rememberUpdatedState(onMove)
    val drag = remember(wPx, hPx) { DraggableTextOverlayDragHandler(wPx, hPx, styleState, moveState) }
    // Text size follows image height: sizeFraction 0.1 on an 800 px box is 80 px, which toSp turns
    // into 40 sp at density 2 and font scale 1.
    val fontSize = with(LocalDensity.current) { (style.sizeFraction * hPx).toSp() }
    Text(
        style.text,
        color = Color(style.color),
        fontSize = fontSize,
        fontFamily = when (style.typefaceIndex) {
            // Indexes follow the typefaces list; any other value falls back to sans-serif.
            1 -> FontFamily.Serif
            2 -> FontFamily.Monospace
            else -> FontFamily.SansSerif
        },
        modifier = Modifier
            // Fills the box and places the text centred on (xFraction, yFraction).
            .layout { measurable, constraints ->
                val p = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
                // The zero minimums let the text measure to its own size while this node fills the
                // box; the text is then placed so its centre sits on the fractions, e.g. xFraction
                // 0.5 with a 600 px box and a 200 px wide text gives x = 300 − 100 = 200.
                layout(constraints.maxWidth, constraints.maxHeight) {
                    p.place(
                        (style.xFraction * wPx - p.width / 2f).roundToInt(),
                        (style.yFraction * hPx - p.height / 2f).roundToInt(),
                    )
                }
            }
            .pointerInput(Unit, drag),
    )
}

@Composable
private fun TextControls(style: TextStyleState, viewModel: EditorViewModel) {
    // Each keystroke copies the style with the new text; the preview overlay appears only once the
    // text is not blank.
    OutlinedTextField(
        value = style.text,
        onValueChange = { v -> viewModel.updateText { copy(text = v) } },
        label = { Text("Caption") },
        singleLine = true,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("editorText"),
    )
    // Size is a fraction of the image height.
    LabeledSlider(
        "Size", style.sizeFraction, { v -> viewModel.updateText { copy(sizeFraction = v) } },
        0.03f..0.3f, pct(style.sizeFraction),
    )
    // Colour chips are checked by exact ARGB equality, so a colour not in textColors leaves none
    // checked; typeface chips store the list position as typefaceIndex.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        textColors.forEach { (name, argb) ->
            FilterChip(style.color == argb, { viewModel.updateText { copy(color = argb) } }, { Text(name) })
        }
        typefaces.forEachIndexed { i, name ->
            val pick = { viewModel.updateText { copy(typefaceIndex = i) } }
            FilterChip(style.typefaceIndex == i, pick, { Text(name) })
        }
    }
    // The button calls commitText; until then the caption is drawn by the overlay in the preview.
    Button(onClick = viewModel::commitText) { Text("Apply text") }
}

/**
 * Rounds to the nearest whole percent: 0.456 gives "46%" and -0.25 gives "-25%".
 */
private fun pct(v: Float): String = "${(v * 100).roundToInt()}%"
