package com.example.sns

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.FileOutputStream
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, not a test (surefire's default run leaves it out): starts MainActivity
 * under Robolectric against the server that sns.server.url names, waits for the load, prints the
 * texts that the screen shows and saves target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val texts = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
        val loading = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)
        // Waits up to 30 s for the progress bar to go and some text to show. An error screen also
        // ends the wait.
        rule.waitUntil(30_000) {
            rule.onAllNodes(loading).fetchSemanticsNodes().isEmpty() &&
                rule.onAllNodes(texts).fetchSemanticsNodes().isNotEmpty()
        }
        // The unmerged tree gives each text on its own instead of merged rows.
        rule.onAllNodes(texts, useUnmergedTree = true).fetchSemanticsNodes()
            .forEach { println(it.config[SemanticsProperties.Text].joinToString()) }
        val view = rule.activity.window.decorView
        // Under the NATIVE graphics mode chosen above, drawing to this canvas gives real pixels.
        // The path is relative to the working directory.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        FileOutputStream("target/screenshot.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screenshot.png")
    }
}
