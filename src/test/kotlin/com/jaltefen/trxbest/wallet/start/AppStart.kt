/*
 * The start (the host's part): Robolectric builds MainActivity (onCreate, onResume), its Compose
 * content runs in a desktop Compose scene, and the steps of an action file are followed one by
 * one. After each step the screen is written as NN.png and its visible texts as NN.txt.
 *
 * Action file, one step a line ("#" starts a comment):
 *   tap <text>          tap the node showing this text
 *   tap #<testTag>      tap the node with this test tag
 *   type <field> = <text>    type text into the field with this label text or #testTag
 *   back                press back
 *   wait <ms>           let background work run
 *   until <text>        let it run until this text (or #testTag) shows, two minutes at the most
 *   scan <text>         the camera reads a QR code with this text
 *   restart             close MainActivity and start it again on the same app data
 *   recall <regex>      tap the word that an earlier screen listed as "N. word", N being the
 *                       number that the regex's group finds on this screen (a backup check)
 */
package com.jaltefen.trxbest.wallet.start

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runSkikoComposeUiTest
import androidx.compose.ui.unit.Density
import com.jaltefen.trxbest.device.AndroidKeyStoreProvider
import com.jaltefen.trxbest.device.QrCamera
import com.jaltefen.trxbest.server.ReplacementServer
import com.jaltefen.trxbest.wallet.MainActivity
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val script = System.getProperty("start.script").orEmpty().let { if (it.isBlank()) emptyList() else File(it).readLines() }
        val state = System.getProperty("start.state").orEmpty().ifBlank { null }?.let(::File)
        ReplacementServer.from(state).use { server ->
            Launcher(File(System.getProperty("start.out").orEmpty().ifBlank { "target/start" }), server).run(script)
        }
    }
}

/** Runs the app as the start does; [run] gives the visible texts after each step (the first is the start). */
@OptIn(ExperimentalTestApi::class)
class Launcher(private val out: File, private val server: ReplacementServer) {
    private val screens = mutableListOf<List<String>>()

    fun run(script: List<String>): List<List<String>> {
        out.mkdirs()
        AndroidKeyStoreProvider.install()
        System.setProperty("trxbest.platform", server.platformUrl)
        val activity = mutableStateOf(Robolectric.buildActivity(MainActivity::class.java).setup())
        // The scene runs on its own threads; this (Android's main) thread keeps its looper going
        // meanwhile, so that work the scene posts to the main thread is done.
        var failure: Throwable? = null
        val host = thread(name = "start-host") {
            try {
                runSkikoComposeUiTest(Size(720f, 1560f), Density(2f)) { follow(this, activity, script, out) }
            } catch (error: Throwable) {
                failure = error
            }
        }
        while (host.isAlive) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
        failure?.let { throw it }
        return screens
    }

    private fun follow(
        test: SkikoComposeUiTest, activity: MutableState<ActivityController<MainActivity>>, script: List<String>, out: File,
    ) = with(test) {
        mainClock.autoAdvance = false
        setContent { key(activity.value) { activity.value.get().content!!() } }
        settle(this, 300)
        record(this, out, 0, "start")
        script.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEachIndexed { index, step ->
            val (verb, rest) = step.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                "tap" -> inView(this, onNode(target(rest), useUnmergedTree = true)).performClick()
                "type" -> rest.split(" = ", limit = 2).let { field(this, it[0]).performTextInput(it.getOrElse(1) { "" }) }
                "back" -> onMain { @Suppress("DEPRECATION") activity.value.get().onBackPressed() }
                "restart" -> onMain {
                    activity.value.pause().stop().destroy()
                    activity.value = Robolectric.buildActivity(MainActivity::class.java).setup()
                }
                "wait" -> settle(this, rest.toLong())
                "until" -> {
                    val end = System.currentTimeMillis() + 120_000
                    while (onAllNodes(target(rest), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()) {
                        check(System.currentTimeMillis() < end) { "no $rest within two minutes" }
                        settle(this, 200)
                    }
                }
                "scan" -> QrCamera.scan(rest)
                "recall" -> {
                    val number = visibleTexts(this).firstNotNullOf { Regex(rest).find(it)?.groupValues?.get(1) }
                    onNode(hasText(noted.getValue(number)), useUnmergedTree = true).performClick()
                }
                else -> error("unknown step: $step")
            }
            settle(this, 300)
            record(this, out, index + 1, step)
        }
    }

    /** A target that its scrolling area clips is scrolled into view first, as a user would (the clock runs meanwhile). */
    private fun inView(test: SkikoComposeUiTest, node: SemanticsNodeInteraction) = node.apply {
        val semantics = fetchSemanticsNode()
        if (semantics.boundsInRoot.height < semantics.size.height) {
            test.mainClock.autoAdvance = true
            try { performScrollTo() } finally { test.mainClock.autoAdvance = false }
        }
    }

    /** Runs [block] on Android's main thread and waits for it. */
    private fun onMain(block: () -> Unit) {
        val done = CountDownLatch(1)
        Handler(Looper.getMainLooper()).post { try { block() } finally { done.countDown() } }
        done.await()
    }

    private fun target(spec: String) = if (spec.startsWith("#")) hasTestTag(spec.drop(1)) else hasText(spec)

    /** The text field with this tag, or the first one at or below this label text. */
    private fun field(test: SkikoComposeUiTest, spec: String): SemanticsNodeInteraction {
        if (spec.startsWith("#")) return test.onNode(target(spec) and hasSetTextAction())
        val label = test.onNode(hasText(spec), useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.top
        val fields = test.onAllNodes(hasSetTextAction(), useUnmergedTree = true)
        return fields[fields.fetchSemanticsNodes().withIndex().filter { it.value.boundsInRoot.top >= label }
            .minBy { it.value.boundsInRoot.top }.index]
    }

    /** Lets the main looper, the composition's clock and background threads run for about [millis]. */
    private fun settle(test: SkikoComposeUiTest, millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            test.mainClock.advanceTimeBy(16)
            test.waitForIdle()
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    private fun record(test: SkikoComposeUiTest, out: File, index: Int, step: String) {
        val name = "%02d".format(index)
        ImageIO.write(test.captureToImage().toAwtImage(), "png", File(out, "$name.png"))
        val texts = listOf("# $step") + visibleTexts(test)
        screens += texts.drop(1)
        // Numbered words ("3. " then the word) are noted, as a user writes down a backup phrase.
        texts.zipWithNext().forEach { (label, word) -> Regex("^(\\d+)\\. $").find(label)?.let { noted[it.groupValues[1]] = word } }
        File(out, "$name.txt").writeText(texts.joinToString("\n") + "\n")
    }

    private val noted = mutableMapOf<String, String>()

    private fun visibleTexts(test: SkikoComposeUiTest): List<String> {
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.TestTag)?.let { texts += "[#$it]" }
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[field] ${it.text}" }
            node.children.forEach(::walk)
        }
        test.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return texts
    }
}
