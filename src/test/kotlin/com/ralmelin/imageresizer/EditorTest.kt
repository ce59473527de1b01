/*
 * Robolectric tests of the image editor at three levels: through the UI (rotate, text, save),
 * through EditorViewModel's rules for its working bitmap, and through ImageOps directly. The
 * fixture is an 80×40 image split red and blue. Colours are checked with thresholds, not exact
 * values, so resampling and compression do not break the checks.
 */
package com.ralmelin.imageresizer

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.SavedStateHandle
import com.ralmelin.imageresizer.navigation.Routes
import com.ralmelin.imageresizer.ui.editor.EditorViewModel
import com.ralmelin.imageresizer.util.ImageOps
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditorTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val dir get() = File(rule.activity.cacheDir, "editor")

    @Before
    fun setUp() = clearStore(rule.activity)

    /** 80×40: left half red, right half blue. */
    private fun redBlue(name: String) =
        writeImage(File(dir, name), 80, 40) { x, _ -> if (x < 40) 0xff0000 else 0x0000ff }

    private fun isRed(c: Int) = Color.red(c) > 200 && Color.blue(c) < 60
    private fun isBlue(c: Int) = Color.blue(c) > 200 && Color.red(c) < 60

    @Test
    fun rotatesWritesTextAndSaves() {
        rule.openImage(redBlue("photo.png"))
        rule.onNodeWithText("Edit").performClick()
        rule.onNodeWithText("Rotate").performClick()
        rule.onNodeWithText("Rotate right").performClick()
        rule.waitNotBusy()
        rule.onNodeWithText("Text").performScrollTo().performClick()
        rule.onNodeWithTag("editorText").performScrollTo().performTextInput("HI")
        rule.onNodeWithText("Apply text").performScrollTo().performClick()
        rule.waitNotBusy()

        val out = File(dir, "out/edited.png").apply { parentFile!!.mkdirs() }
        rule.onNodeWithText("Save").performClick()
        val picker = rule.answerPicker(Intent().setData(Uri.fromFile(out)))
        // The save picker is offered a name built from the source name, the edited suffix and JPG.
        assertEquals("photo_edited.jpg", picker.getStringExtra(Intent.EXTRA_TITLE))
        rule.waitUntil(15_000) { out.length() > 0 }
        val saved = BitmapFactory.decodeFile(out.path)
        // Clockwise: the red left half is now on top.
        assertEquals(40 to 80, saved.width to saved.height)
        assertTrue(isRed(saved.getPixel(5, 5)) && isBlue(saved.getPixel(5, 75)))
        // Samples an 11×9 patch around the centre (20, 40) of the rotated 40×80 image, where the
        // centred text lands, and counts near-white pixels.
        val white = (15..25).flatMap { x -> (36..44).map { y -> saved.getPixel(x, y) } }
            .count { Color.red(it) > 200 && Color.green(it) > 200 && Color.blue(it) > 200 }
        assertTrue("no text drawn", white > 0)
    }

    @Test
    fun cropAdjustBlankTextAndResetFollowTheViewModelRules() {
        val app = rule.activity.application
        val vm = EditorViewModel(app, SavedStateHandle(mapOf(Routes.ARG_URI to Uri.fromFile(redBlue("vm.png")).toString())))
        // The view model loads its image asynchronously, and working stays null until then.
        waitFor { vm.working.value != null }
        val loaded = vm.working.value

        // A neutral adjust commit and a commit of blank text must both leave the very same bitmap
        // instance in place.
        vm.commitAdjust()
        vm.updateText { copy(text = "  ") }
        vm.commitText()
        assertSame(loaded, vm.working.value)

        // Keeping the left half of 80×40 gives 40×40, whose last column, x = 39, is still red.
        vm.applyCrop(0f, 0f, 0.5f, 1f)
        waitFor { vm.working.value !== loaded }
        val left = vm.working.value!!
        assertEquals(40 to 40, left.width to left.height)
        assertTrue(isRed(left.getPixel(39, 20)))

        // Saturation 0 is greyscale, so the three channels of any pixel come out equal.
        vm.setSaturation(0f)
        vm.commitAdjust()
        waitFor { vm.working.value !== left }
        val grey = vm.working.value!!.getPixel(10, 10)
        assertTrue(Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey))

        // reset brings back an 80-pixel-wide image, so the 40-pixel crop is undone.
        vm.reset()
        assertEquals(80, vm.working.value!!.width)
    }

    @Test
    fun imageOpsGeometryAndNeutralAdjust() {
        val src = BitmapFactory.decodeFile(redBlue("ops.png").path)
        // −90 turns counter-clockwise, so the blue right half ends up on top.
        val left = ImageOps.rotate(src, -90f)
        assertEquals(40 to 80, left.width to left.height)
        assertTrue(isBlue(left.getPixel(5, 5)) && isRed(left.getPixel(5, 75)))
        val mirrored = ImageOps.flip(src, horizontal = true)
        // A horizontal flip swaps the halves: blue on the left, red on the right.
        assertTrue(isBlue(mirrored.getPixel(5, 5)) && isRed(mirrored.getPixel(75, 5)))
        val upsideDown = ImageOps.flip(src, horizontal = false)
        // A vertical flip keeps red on the left.
        assertTrue(isRed(upsideDown.getPixel(5, 5)))
        // Per the crop example this is x 20, y 20, 40×20. The source's red/blue edge at x = 40 now
        // falls between columns 19 and 20.
        val cropped = ImageOps.crop(src, 0.25f, 0.5f, 0.75f, 1f)
        assertEquals(40 to 20, cropped.width to cropped.height)
        assertTrue(isRed(cropped.getPixel(19, 0)) && isBlue(cropped.getPixel(20, 0)))

        // Brightness 0.3 adds about 76 to every channel, so the red pixel's green and blue must
        // change.
        assertNotEquals(src.getPixel(5, 5), ImageOps.adjust(src, 0.3f, 1f, 1f).getPixel(5, 5))
        val texted = ImageOps.drawText(src, "W", 0.5f, 0.5f, 30f, Color.WHITE, Typeface.DEFAULT)
        // Drawing text keeps the bitmap's size.
        assertEquals(80 to 40, texted.width to texted.height)
    }
}
