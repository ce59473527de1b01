/*
 * Robolectric tests of batch processing, each starting from cleared storage. One drives the UI
 * from the home screen through picking images, choosing a scale and format, and choosing an output
 * folder. The other calls BatchViewModel directly to check the scaled size and the default-format
 * fallback.
 */
package com.ralmelin.imageresizer

import android.content.ClipData
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ralmelin.imageresizer.data.ImageFormat
import com.ralmelin.imageresizer.data.SettingsRepository
import com.ralmelin.imageresizer.navigation.BatchHolder
import com.ralmelin.imageresizer.stubs.registerDocumentsFolder
import com.ralmelin.imageresizer.ui.batch.BatchViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BatchTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val dir get() = File(rule.activity.cacheDir, "batch")

    @Before
    fun setUp() = clearStore(rule.activity)

    @Test
    fun everyPickedImageIsWrittenIntoThePickedFolder() {
        val good = Uri.fromFile(writeImage(File(dir, "in/good.png"), 80, 60))
        val broken = Uri.fromFile(File(dir, "in/broken.png").apply { writeText("not an image") })
        rule.onNodeWithText("Batch").performClick()
        // The picker answer carries good as the intent data and both files in the clip data.
        // broken is a text file with a .png name.
        rule.answerPicker(Intent().setData(good).apply { clipData = ClipData.newRawUri(null, good).apply { addItem(ClipData.Item(broken)) } })
        rule.waitForText("Batch · 2")
        rule.onNodeWithText("50%").performClick()
        rule.onNodeWithText("PNG").performClick()

        val out = File(dir, "out").apply { mkdirs() }
        rule.onNodeWithText("Choose output folder").performClick()
        rule.answerPicker(Intent().setData(registerDocumentsFolder(out)))
        // The broken file counts as processed and failed, and no output is written for it.
        rule.waitForText("2 / 2 processed · 1 failed")

        assertEquals(listOf("good_batch.png"), out.list()!!.toList())
        val written = File(out, "good_batch.png")
        // 0x89 is the first byte of the PNG signature, so the chosen PNG format was used.
        assertEquals(0x89, written.readBytes()[0].toInt() and 0xFF)
        val bmp = BitmapFactory.decodeFile(written.path)
        // 50% of 80×60.
        assertEquals(40 to 30, bmp.width to bmp.height)
    }

    @Test
    fun scaleTruncatesAndAnUnexportableDefaultFallsBackToJpg() {
        // GIF is stored as the default, and the assertion below expects the view model to start on
        // JPG instead.
        runBlocking { SettingsRepository(rule.activity).setDefaultFormat(ImageFormat.GIF) }
        // The pick is placed in BatchHolder before the view model is constructed.
        BatchHolder.uris = listOf(Uri.fromFile(writeImage(File(dir, "in/odd.png"), 333, 100)))
        val vm = BatchViewModel(rule.activity.application)
        waitFor { vm.ui.value.items.isNotEmpty() }
        assertEquals(ImageFormat.JPG, vm.ui.value.format)

        val out = File(dir, "odd").apply { mkdirs() }
        vm.setScale(33)
        vm.process(registerDocumentsFolder(out))
        waitFor { vm.ui.value.finished }
        val bmp = BitmapFactory.decodeFile(File(out, "odd_batch.jpg").path)
        // 33% of 333 is 109.89, which comes out as 109, not 110; 33% of 100 is 33.
        assertEquals(109 to 33, bmp.width to bmp.height)
    }
}
