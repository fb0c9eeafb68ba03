/*
 * Runs once: it stores the update feed URL, collects every text in the unmerged semantics tree and
 * saves the root capture. It asserts nothing, so it fails only on an exception.
 */
package dev.ipf.whitenoise.android

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.annotation.*

/** The start: shows MainActivity, prints its texts and writes a screenshot. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class Start {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        // Points the update feed at a local file, so an update check needs no network.
        rule.activity.getSharedPreferences("settings", 0).edit()
            .putString("update_feed_url", File("stubs/releases.json").toURI().toString()).commit()
        // The unmerged tree prints each node's texts separately. A node with several texts prints
        // them joined by commas.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), true).fetchSemanticsNodes()
            .forEach { println(it.config[SemanticsProperties.Text].joinToString()) }
        File("target/screenshot.png").outputStream().use {
            // Native graphics mode makes this a real rendering. PNG ignores the quality value.
            rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
