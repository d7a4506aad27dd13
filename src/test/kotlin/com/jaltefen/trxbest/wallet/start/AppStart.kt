/*
 * The start (the host's part): Robolectric builds MainActivity (onCreate, onResume), its Compose
 * content runs in a desktop Compose scene, and the steps of an action file are followed one by
 * one. After each step the screen is written as NN.png and its visible texts as NN.txt.
 *
 * Action file, one step a line ("#" starts a comment):
 *   tap <text>          tap the node showing this text
 *   tap #<testTag>      tap the node with this test tag
 *   type #<testTag> <text>   type text into a field
 *   back                press back
 *   wait <ms>           let background work run
 *   scan <text>         the camera reads a QR code with this text
 */
package com.jaltefen.trxbest.wallet.start

import android.os.Looper
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runSkikoComposeUiTest
import androidx.compose.ui.unit.Density
import com.jaltefen.trxbest.device.QrCamera
import com.jaltefen.trxbest.wallet.MainActivity
import java.io.File
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val script = System.getProperty("start.script").orEmpty().let { if (it.isBlank()) emptyList() else File(it).readLines() }
        val out = File(System.getProperty("start.out").orEmpty().ifBlank { "target/start" }).apply { mkdirs() }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        runSkikoComposeUiTest(Size(720f, 1560f), Density(2f)) {
            setContent { activity.content!!() }
            settle(this, 200)
            record(this, out, 0, "start")
            script.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEachIndexed { index, step ->
                val (verb, rest) = step.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                when (verb) {
                    "tap" -> onNode(target(rest), useUnmergedTree = true).performClick()
                    "type" -> rest.split(' ', limit = 2).let { onNode(target(it[0])).performTextInput(it.getOrElse(1) { "" }) }
                    "back" -> runOnUiThread { @Suppress("DEPRECATION") activity.onBackPressed() }
                    "wait" -> settle(this, rest.toLong())
                    "scan" -> QrCamera.scan(rest)
                    else -> error("unknown step: $step")
                }
                settle(this, 200)
                record(this, out, index + 1, step)
            }
        }
    }

    private fun target(spec: String) = if (spec.startsWith("#")) hasTestTag(spec.drop(1)) else hasText(spec)

    /** Lets the main looper, the composition and background threads run for about [millis]. */
    private fun settle(test: SkikoComposeUiTest, millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            test.waitForIdle()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    private fun record(test: SkikoComposeUiTest, out: File, index: Int, step: String) {
        val name = "%02d".format(index)
        ImageIO.write(test.captureToImage().toAwtImage(), "png", File(out, "$name.png"))
        val texts = mutableListOf("# $step")
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.TestTag)?.let { texts += "[#$it]" }
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[field] ${it.text}" }
            node.children.forEach(::walk)
        }
        test.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        File(out, "$name.txt").writeText(texts.joinToString("\n") + "\n")
    }
}
