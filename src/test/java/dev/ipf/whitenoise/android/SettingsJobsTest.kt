/*
 * Drives MainActivity under Robolectric at a fixed phone size and checks settings flows through
 * the semantics tree. Each test starts from a fresh activity with one generated, unnamed identity,
 * so the header shows its short npub. The helpers find texts by regex and scroll the home list to
 * a row before tapping it.
 */
package dev.ipf.whitenoise.android

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.test.espresso.Espresso.*
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import java.io.File
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.annotation.*

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class SettingsJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // Searches the unmerged tree for any node with a text that fully matches the regex, and
    // returns that node's first text entry. It throws when no node matches.
    private fun textOf(regex: String) =
        rule.onAllNodes(SemanticsMatcher(regex) { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex(regex).matches(it.text) } }, true)
            .fetchSemanticsNodes().first().config[SemanticsProperties.Text].first().text

    // Only the short form contains the ellipsis, so the full npub shown nearby does not match.
    private fun headerName() = textOf("npub1.*….*")

    private fun open(title: String) {
        // Scrolls the home list until the row is composed and visible, since later rows lie below
        // the fold.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(title))
        rule.onNodeWithText(title).performClick()
    }

    @Test
    fun homeRowsOpenTheirDetailsAndBackReturns() {
        for (title in listOf("Profile", "Relays", "Key packages", "Appearance", "Data and storage", "Notifications", "Security and privacy", "Donate")) {
            open(title)
            rule.onNodeWithText("App preferences").assertDoesNotExist()
            rule.onAllNodesWithText(title).onFirst().assertExists()
            rule.onNodeWithContentDescription("Back").performClick()
            rule.onNodeWithText("App preferences").assertExists()
        }
        val shortNpub = headerName()
        open("Identity and keys")
        val hex = textOf("[0-9a-f]{64}")
        // npub and shortNpub depend only on the key, so a throwaway state recomputes the expected
        // text.
        rule.onNodeWithText(WhiteNoiseAppState("").npub(hex)).assertExists()
        assertEquals(WhiteNoiseAppState("").shortNpub(hex), shortNpub)
    }

    @Test
    fun backStepsFromFontSizeToAppearanceToHomeThenFinish() {
        open("Appearance")
        rule.onNodeWithText("Font size").performClick()
        rule.onNodeWithText("Large").assertExists()
        pressBack()
        rule.onNodeWithText("AMOLED").assertExists()
        pressBack()
        rule.onNodeWithText("App preferences").assertExists()
        // Back from home finishes the activity. The unconditional press does not fail when no
        // activity remains.
        pressBackUnconditionally()
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun accountsAreAddedAndSwitched() {
        val first = headerName()
        rule.onNodeWithContentDescription("Switch account").performClick()
        rule.onNode(hasText(first) and hasContentDescription("Selected")).assertExists()
        rule.onNodeWithText("Add account").performClick()
        rule.onNodeWithText("Create new identity").performClick()
        // Creating the identity must also close the add sheet.
        rule.onNodeWithText("Create new identity").assertDoesNotExist()
        val second = headerName()
        assertNotEquals(first, second)
        rule.onNodeWithContentDescription("Switch account").performClick()
        rule.onNode(hasText(second) and hasContentDescription("Selected")).assertExists()
        rule.onNodeWithText(first).performClick()
        rule.onNodeWithText("Add account").assertDoesNotExist()
        assertEquals(first, headerName())
    }

    @Test
    fun profileQrShowsTheNpub() {
        val shortNpub = headerName()
        rule.onNodeWithContentDescription("Show QR code").performClick()
        // The QR text is the full npub, whose start must match the part of the short form before
        // the ellipsis.
        assertTrue(textOf("npub1[a-z0-9]{58}").startsWith(shortNpub.substringBefore('…')))
    }

    @Test
    fun editProfileSavesNameAndPicture() {
        val shortNpub = headerName()
        val picture = File.createTempFile("avatar", ".png")
        // An 8 by 8 PNG in a temp file gives the avatar loader a file URL, so no network is
        // needed.
        picture.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, it) }
        rule.onNodeWithContentDescription("Edit profile").performClick()
        rule.onNodeWithText("Display name").performTextReplacement("Alice")
        rule.onNodeWithText("Picture URL").performTextReplacement(picture.toURI().toString())
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("Alice").assertExists()
        // The avatar loads on the IO dispatcher, so the test waits up to five seconds for the
        // image node.
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("Profile picture").fetchSemanticsNodes().isNotEmpty() }
        open("Profile")
        // A single space trims to a blank name, so the header falls back to the short npub.
        rule.onNodeWithText("Alice").performTextReplacement(" ")
        rule.onNodeWithText("Save").performClick()
        assertEquals(shortNpub, headerName())
    }

    @Test
    fun appUpdateRowShowsTheFeedResult() {
        // The feed URL is stored before the row is opened, and the expected text is matched as a
        // substring.
        rule.activity.getSharedPreferences("settings", 0).edit()
            .putString("update_feed_url", File("stubs/releases.json").toURI().toString()).commit()
        open("Check for updates")
        rule.waitUntil(5_000) { rule.onAllNodesWithText("1.4.0 is available (2 releases behind)", true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun themeAndFontSizeApplyAtOnce() {
        open("Appearance")
        // Native graphics mode makes captures real pixels. The point two pixels in from the
        // bottom-left corner lies on the screen background.
        fun cornerPixel() = rule.onRoot().captureToImage().asAndroidBitmap().let { it.getPixel(2, it.height - 2) }
        rule.onNodeWithText("AMOLED").performClick()
        assertEquals(android.graphics.Color.BLACK, cornerPixel())
        rule.onNodeWithText("Light").performClick()
        assertNotEquals(android.graphics.Color.BLACK, cornerPixel())
        rule.onNodeWithText("Font size").performClick()
        fun largeHeight() = rule.onNodeWithText("Large", useUnmergedTree = true).fetchSemanticsNode().size.height
        val before = largeHeight()
        rule.onNodeWithText("Large").performClick()
        assertTrue(largeHeight() > before)
    }

    @Test
    fun preferenceSwitchesKeepTheirState() {
        for (title in listOf("Data and storage", "Notifications")) {
            open(title)
            // Both switches start on, and the off state must survive leaving and reopening the
            // screen.
            rule.onNode(isToggleable()).assertIsOn().performClick()
            pressBack()
            open(title)
            rule.onNode(isToggleable()).assertIsOff()
            pressBack()
        }
    }

    @Test
    fun diagnosticsShowsVersionsAndAccounts() {
        open("Security and privacy")
        rule.onNodeWithText("Diagnostics").performClick()
        rule.onNodeWithText("1.2.0").assertExists()
        rule.onNodeWithText("1").assertExists()
        pressBack()
        // Back from diagnostics returns to the security screen, whose row subtitle is shown.
        rule.onNodeWithText("Diagnostics and app info").assertExists()
    }
}
