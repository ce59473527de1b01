package com.ralmelin.imageresizer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import com.ralmelin.imageresizer.data.appDataStore
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

typealias AppRule = AndroidComposeTestRule<*, MainActivity>

/** Writes a real image file with the JDK, independent of the app's own encoders. */
fun writeImage(file: File, width: Int, height: Int, format: String = "png", rgb: (Int, Int) -> Int = { _, _ -> 0x3366cc }): File {
    val img = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    for (y in 0 until height) for (x in 0 until width) img.setRGB(x, y, rgb(x, y))
    file.parentFile?.mkdirs()
    check(ImageIO.write(img, format, file))
    return file
}

/** Answers the activity the app last started for a result, as the system picker would. */
fun AppRule.answerPicker(result: Intent): Intent {
    waitForIdle()
    val shadow = shadowOf(activity)
    val started = shadow.nextStartedActivityForResult
    shadow.receiveResult(started.intent, Activity.RESULT_OK, result)
    waitForIdle()
    return started.intent
}

fun AppRule.pickFile(file: File): Intent = answerPicker(Intent().setData(Uri.fromFile(file)))

fun AppRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/** Home → "Open image" → the picker answers with [file] → the viewer shows it. */
fun AppRule.openImage(file: File) {
    onNode(hasText("Open image")).performClick()
    pickFile(file)
    waitForText(file.name)
}

/** Clears the process-wide preferences store, which outlives each test's Application. */
fun clearStore(context: Context) { runBlocking { context.appDataStore.edit { it.clear() } } }

/** Runs the main looper until [done], for view models driven without a screen. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

/** Waits out the busy overlay, which swallows taps while an operation runs off the main thread. */
fun AppRule.waitNotBusy() =
    waitUntil(15_000) { onAllNodes(hasText("Processing…")).fetchSemanticsNodes().isEmpty() }
