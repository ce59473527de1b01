package com.ralmelin.imageresizer

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.SemanticsMatcher
import androidx.lifecycle.SavedStateHandle
import com.ralmelin.imageresizer.data.ImageFormat
import com.ralmelin.imageresizer.navigation.Routes
import com.ralmelin.imageresizer.ui.compress.CompressViewModel
import com.ralmelin.imageresizer.ui.convert.ConvertViewModel
import com.ralmelin.imageresizer.ui.resize.ResizeViewModel
import com.ralmelin.imageresizer.util.BitmapDecoder
import com.ralmelin.imageresizer.util.ImageOps
import com.ralmelin.imageresizer.util.formatBytes
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activity.application
    private val dir get() = File(rule.activity.cacheDir, "tools")

    @Before
    fun setUp() = clearStore(rule.activity)

    private fun args(file: File) = SavedStateHandle(mapOf(Routes.ARG_URI to Uri.fromFile(file).toString()))

    private fun saveTo(target: Uri): Intent {
        rule.onNodeWithText("Save").performClick()
        return rule.answerPicker(Intent().setData(target))
    }

    @Test
    fun resizeWritesTheSizeEnteredAndReportsAFailedWrite() {
        rule.openImage(writeImage(File(dir, "photo.png"), 400, 300))
        rule.onNodeWithText("Resize").performClick()
        rule.waitForText("400 × 300 px")
        val width = rule.onNode(hasSetTextAction() and hasText("Width"))
        width.performTextReplacement("200")
        rule.waitForText("200 × 150 px")
        width.performTextReplacement("2x0")
        rule.waitForText("200 × 150 px")

        saveTo(Uri.parse("content://nowhere/photo.jpg"))
        rule.waitForText("Save failed")

        val out = File(dir, "out/resized.jpg").apply { parentFile!!.mkdirs() }
        val picker = saveTo(Uri.fromFile(out))
        assertEquals("photo_resized.jpg", picker.getStringExtra(Intent.EXTRA_TITLE))
        rule.waitUntil(15_000) { out.length() > 0 }
        val written = BitmapFactory.decodeFile(out.path)
        assertEquals(200 to 150, written.width to written.height)
        rule.waitForText("Edit")
    }

    @Test
    fun resizeRulesKeepTheAspectOnlyWhileLocked() {
        val vm = ResizeViewModel(app, args(writeImage(File(dir, "wide.png"), 400, 300)))
        waitFor { vm.ui.value.width == 400 }
        vm.applyPreset(1920)
        assertEquals(1920 to 1440, vm.ui.value.width to vm.ui.value.height)
        vm.applyScale(25)
        assertEquals(100 to 75, vm.ui.value.width to vm.ui.value.height)
        vm.toggleLock()
        vm.setWidth(300)
        assertEquals(300 to 75, vm.ui.value.width to vm.ui.value.height)
    }

    @Test
    fun compressShowsTheSizeItThenWrites() {
        val src = writeImage(File(dir, "noise.png"), 300, 200) { x, y -> x * 7919 xor y * 104729 }
        rule.openImage(src)
        rule.onNodeWithText("Compress").performClick()
        rule.waitForText(formatBytes(src.length()))
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(10f) }
        val expected = ImageOps.estimateSize(BitmapFactory.decodeFile(src.path), ImageFormat.JPG, 10)
        rule.waitForText(formatBytes(expected))

        val out = File(dir, "out/compressed.jpg").apply { parentFile!!.mkdirs() }
        saveTo(Uri.fromFile(out))
        rule.waitUntil(15_000) { out.length() > 0 }
        assertEquals(expected, out.length())
    }

    @Test
    fun compressEstimateScalesTheProxyByPixelRatio() {
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setMemoryClass(256)
        val src = writeImage(File(dir, "big.png"), 2048, 1024) { x, y -> x * 31 + y * 17 }
        val vm = CompressViewModel(app, args(src))
        waitFor { vm.ui.value.estimatedBytes > 0 && !vm.ui.value.estimating }
        val proxy = ImageOps.resize(BitmapFactory.decodeFile(src.path), 1024, 512)
        assertEquals(4 * ImageOps.estimateSize(proxy, ImageFormat.JPG, 90), vm.ui.value.estimatedBytes)
        val capped = BitmapDecoder.decodeFull(app, Uri.fromFile(src), 500)
        assertEquals(500 to 250, capped.width to capped.height)
    }

    @Test
    fun convertWritesTheTargetFormat() {
        val src = writeImage(File(dir, "logo.png"), 63, 48) { x, y -> x * 4 shl 16 or (y * 5 shl 8) or 0x40 }
        rule.openImage(src)
        rule.onNodeWithText("Convert").performClick()
        rule.waitForText("PNG → JPEG")
        val out = File(dir, "out/converted.jpg").apply { parentFile!!.mkdirs() }
        assertEquals("logo_converted.jpg", saveTo(Uri.fromFile(out)).getStringExtra(Intent.EXTRA_TITLE))
        rule.waitUntil(15_000) { out.length() > 0 }
        assertEquals(listOf(0xFF, 0xD8), out.readBytes().take(2).map { it.toInt() and 0xFF })

        rule.waitForText("Edit")
        rule.onNodeWithText("Convert").performClick()
        rule.waitForText("PNG → JPEG")
        rule.onNodeWithText("BMP").performScrollTo().performClick()
        val bmp = File(dir, "out/converted.bmp")
        saveTo(Uri.fromFile(bmp))
        rule.waitForText("Edit")
        val read = ImageIO.read(bmp)
        val expected = BitmapFactory.decodeFile(src.path)
        for ((x, y) in listOf(0 to 0, 62 to 0, 0 to 47, 30 to 20)) assertEquals(expected.getPixel(x, y), read.getRGB(x, y))
    }

    @Test
    fun convertDefaultsANonPngSourceToPng() {
        val vm = ConvertViewModel(app, args(writeImage(File(dir, "shot.jpg"), 32, 32, "jpg")))
        waitFor { vm.ui.value.sourceFormat != null }
        assertEquals(ImageFormat.JPG to ImageFormat.PNG, vm.ui.value.sourceFormat to vm.ui.value.targetFormat)
    }
}
