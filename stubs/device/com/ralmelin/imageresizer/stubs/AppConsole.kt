// The app's start console: it stands in for the device (screen, touch, pickers, photo library).
// Its device reports a phone's memory class, 256 MB (Robolectric's default is 16 MB).
package com.ralmelin.imageresizer.stubs

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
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
 *   show | tree | click <text|content description|tag> | type <tag|label> <text> |
 *   slide <label> <value> | drag <x1> <y1> <x2> <y2> | pinch <x> <y> <factor> | back |
 *   pick <path>… | shot <file.png> | wait <ms> | quit
 * `click` and `type` first scroll their node into view; `type` replaces the field's text. `drag`
 * and `pinch` take pixels of the `shot` image. `pick` answers the picker the app started last. If
 * app.media names a folder, its images are the photo library. Not a test (the name matches no
 * Surefire pattern); started by [main].
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppConsole {
    /** The photo library and its permission, before the activity starts. */
    @get:Rule(order = 0)
    val device = object : ExternalResource() {
        override fun before() {
            val am = RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            shadowOf(am).setMemoryClass(256)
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
            val words = arg.split(' ').filter { it.isNotEmpty() }
            try {
                when (verb) {
                    "show" -> println(screen())
                    "tree" -> println(rule.onRoot().printToString())
                    "click" -> rule.onNode(hasText(arg) or hasContentDescription(arg) or hasTestTag(arg)).inView().performClick()
                    "type" -> {
                        val key = arg.substringBefore(' ')
                        rule.onNode(hasSetTextAction() and (hasTestTag(key) or hasText(key))).inView()
                            .performTextReplacement(arg.substringAfter(' ', ""))
                    }
                    "slide" -> slide(arg.substringBeforeLast(' '), arg.substringAfterLast(' ').toFloat())
                    "drag" -> {
                        val (x1, y1, x2, y2) = words.map { it.toFloat() }
                        gesture(listOf(Offset(x1, y1)), listOf(Offset(x2, y2)))
                    }
                    "pinch" -> {
                        val (x, y, factor) = words.map { it.toFloat() }
                        val spread = 100f
                        gesture(
                            listOf(Offset(x - spread, y), Offset(x + spread, y)),
                            listOf(Offset(x - spread * factor, y), Offset(x + spread * factor, y)),
                        )
                    }
                    "back" -> rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
                    "pick" -> pick(words.map { File(it).absoluteFile })
                    "wait" -> settle(arg.toLong())
                    "shot" -> {
                        val file = File(arg.ifEmpty { "screen.png" }).absoluteFile
                        file.parentFile?.mkdirs()
                        val image = rule.onRoot().captureToImage().asAndroidBitmap()
                        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        println("wrote $file (${image.width}x${image.height})")
                    }
                    "quit", "exit" -> return
                    else -> println(
                        "commands: show | tree | click X | type X TEXT | slide LABEL VALUE | drag X1 Y1 X2 Y2 | " +
                            "pinch X Y FACTOR | back | pick PATH… | shot FILE | wait MS | quit",
                    )
                }
                if (verb in setOf("click", "type", "slide", "drag", "pinch", "back", "pick")) {
                    settle(300)
                    println(screen())
                }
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
            // A created document starts empty, as the system picker's replace gives it.
            if (intent.action == Intent.ACTION_CREATE_DOCUMENT) paths[0].apply { parentFile?.mkdirs(); delete() }
            val uris = paths.map(Uri::fromFile)
            Intent().setData(uris[0]).apply {
                if (uris.size > 1) {
                    clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
                }
            }
        }
        shadow.receiveResult(intent, Activity.RESULT_OK, data)
    }

    /** Scrolls the node's container, if it has one, to bring it into view, as a user would first. */
    private fun SemanticsNodeInteraction.inView() = apply { runCatching { performScrollTo() } }

    /** Keeps the app settling for [ms]: work that hops threads lands in between. */
    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do { rule.waitForIdle(); Thread.sleep(20) } while (System.currentTimeMillis() < end)
        rule.waitForIdle()
    }

    /**
     * Sets the slider nearest below a text [label] (LabeledSlider's label, or a card title above it)
     * to [value], in the slider's own range.
     */
    private fun slide(label: String, value: Float) {
        val labels = rule.onAllNodes(hasText(label), useUnmergedTree = true).fetchSemanticsNodes()
        val sliders = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress), useUnmergedTree = true)
            .fetchSemanticsNodes()
        val slider = labels.flatMap { l ->
            val bottom = l.positionInRoot.y + l.size.height
            sliders.filter { it.positionInRoot.y >= bottom }.map { it to it.positionInRoot.y - bottom }
        }.minByOrNull { it.second }?.first ?: error("no slider under \"$label\"")
        rule.onNode(SemanticsMatcher("slider ${slider.id}") { it.id == slider.id }, useUnmergedTree = true).inView()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
    }

    /**
     * Fingers down at [from], moved to [to] in small steps with the app settling between steps (a
     * pointer handler may read its state once a frame), then lifted.
     */
    private fun gesture(from: List<Offset>, to: List<Offset>) {
        val root = rule.onRoot()
        val steps = 20
        root.performTouchInput { from.forEachIndexed { i, p -> down(i, p) } }
        rule.waitForIdle()
        for (step in 1..steps) {
            root.performTouchInput {
                from.indices.forEach { i -> updatePointerTo(i, from[i] + (to[i] - from[i]) * (step / steps.toFloat())) }
                move()
            }
            rule.waitForIdle()
        }
        root.performTouchInput { from.indices.forEach { i -> up(i) } }
        rule.waitForIdle()
    }

    /** What the screen shows: each text / content description / field, top to bottom. */
    private fun screen(): String {
        rule.waitForIdle()
        val root = rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()
        val lines = mutableListOf<Pair<Float, String>>()
        // A chip's, switch row's or button's state, shown beside the first text inside it.
        var carry = ""
        fun visit(n: SemanticsNode) {
            val c = n.config
            val state = listOfNotNull(
                "{selected}".takeIf { c.getOrNull(SemanticsProperties.Selected) == true },
                c.getOrNull(SemanticsProperties.ToggleableState)?.let { if (it == ToggleableState.Off) "{off}" else "{on}" },
                "{disabled}".takeIf { c.contains(SemanticsProperties.Disabled) },
            )
            val bits = buildList {
                c.getOrNull(SemanticsProperties.EditableText)?.let { add("[field \"$it\"]") }
                c.getOrNull(SemanticsProperties.Text)?.forEach { add(it.text) }
                c.getOrNull(SemanticsProperties.ContentDescription)?.forEach { add("($it)") }
                c.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.let { add("<progress ${it.current}>") }
            }
            if (bits.isNotEmpty()) {
                lines += n.positionInRoot.y to (bits + state + listOf(carry).filter { it.isNotEmpty() }).joinToString(" ")
                carry = ""
            } else if (state.isNotEmpty()) {
                carry = state.joinToString(" ")
            }
            n.children.forEach(::visit)
            if (bits.isEmpty() && state.isNotEmpty() && carry.isNotEmpty()) {
                lines += n.positionInRoot.y to carry
                carry = ""
            }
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
