// The app's start console: it stands in for the device (screen, touch, pickers, photo library).
package com.ralmelin.imageresizer.stubs

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import com.ralmelin.imageresizer.MainActivity
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Runs MainActivity under Robolectric, driven by commands from the system property app.commands
 * (';'-separated) or stdin:
 *   show | tree | click <text|content description|tag> | type <tag> <text> | back |
 *   pick <path>… | shot <file.png> | wait <ms> | quit
 * `pick` answers the picker the app started last. If app.media names a folder, its images are the
 * photo library. Not a test (the name matches no Surefire pattern); started by [main].
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppConsole {
    /** The photo library and its permission, before the activity starts. */
    @get:Rule(order = 0)
    val device = object : ExternalResource() {
        override fun before() {
            val media = System.getProperty("app.media")?.takeIf { it.isNotBlank() } ?: return
            registerMediaStore(File(media).absoluteFile)
            shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        val scripted = System.getProperty("app.commands")?.takeIf { it.isNotBlank() }
        val commands: Sequence<String> =
            scripted?.split(';')?.asSequence() ?: generateSequence { print("> "); System.out.flush(); readlnOrNull() }
        println(screen())
        for (raw in commands) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            if (scripted != null) println("> $line")
            val verb = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "")
            try {
                when (verb) {
                    "show" -> println(screen())
                    "tree" -> println(rule.onRoot().printToString())
                    "click" -> rule.onNode(hasText(arg) or hasContentDescription(arg) or hasTestTag(arg)).performClick()
                    "type" -> rule.onNode(hasTestTag(arg.substringBefore(' '))).performTextInput(arg.substringAfter(' '))
                    "back" -> rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
                    "pick" -> pick(arg.split(' ').filter { it.isNotEmpty() }.map { File(it).absoluteFile })
                    "wait" -> { Thread.sleep(arg.toLong()); rule.waitForIdle() }
                    "shot" -> {
                        val file = File(arg.ifEmpty { "screen.png" }).absoluteFile
                        file.parentFile?.mkdirs()
                        val image = rule.onRoot().captureToImage().asAndroidBitmap()
                        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        println("wrote $file (${image.width}x${image.height})")
                    }
                    "quit", "exit" -> return
                    else -> println("commands: show | tree | click X | type TAG TEXT | back | pick PATH… | shot FILE | wait MS | quit")
                }
                if (verb in setOf("click", "type", "back", "pick")) println(screen())
            } catch (e: Throwable) {
                println("! ${e.javaClass.simpleName}: ${e.message?.lineSequence()?.firstOrNull()}")
            }
        }
    }

    /**
     * Answers the activity started last for a result: a folder tree gets [registerDocumentsFolder]
     * over the first path, anything else the paths' file: URIs (several as ClipData).
     */
    private fun pick(paths: List<File>) {
        val shadow = shadowOf(rule.activity)
        val intent = shadow.nextStartedActivityForResult?.intent ?: error("no picker is open")
        val data = if (intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE) {
            Intent().setData(registerDocumentsFolder(paths[0].apply { mkdirs() }))
        } else {
            if (intent.action == Intent.ACTION_CREATE_DOCUMENT) paths[0].parentFile?.mkdirs()
            val uris = paths.map(Uri::fromFile)
            Intent().setData(uris[0]).apply {
                if (uris.size > 1) {
                    clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
                }
            }
        }
        shadow.receiveResult(intent, Activity.RESULT_OK, data)
    }

    /** What the screen shows: each text / content description / field, top to bottom. */
    private fun screen(): String {
        rule.waitForIdle()
        val root = rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()
        val lines = mutableListOf<Pair<Float, String>>()
        fun visit(n: SemanticsNode) {
            val c = n.config
            val bits = buildList {
                c.getOrNull(SemanticsProperties.EditableText)?.let { add("[field \"$it\"]") }
                c.getOrNull(SemanticsProperties.Text)?.forEach { add(it.text) }
                c.getOrNull(SemanticsProperties.ContentDescription)?.forEach { add("($it)") }
                c.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.let { add("<progress ${it.current}>") }
                if (c.contains(SemanticsProperties.Disabled)) add("{disabled}")
            }
            if (bits.isNotEmpty()) lines += n.boundsInRoot.top to bits.joinToString(" ")
            n.children.forEach(::visit)
        }
        visit(root)
        return "---- screen ----\n" + lines.sortedBy { it.first }.joinToString("\n") { "  " + it.second } + "\n----------------"
    }
}

/** `java -cp <test class path> [-Dapp.media=DIR] com.ralmelin.imageresizer.stubs.AppConsoleKt [command ...]` */
fun main(args: Array<String>) {
    if (args.isNotEmpty()) System.setProperty("app.commands", args.joinToString(";"))
    val result = JUnitCore.runClasses(AppConsole::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
