/*
 * Robolectric tests of settings, each starting from cleared storage. They check that choices on
 * the settings screen are stored and recolour the theme, that a tool opens with the stored
 * defaults, and that unknown stored names fall back. The last test checks that AdController asks
 * for one interstitial per CADENCE operations. Its counter lives on AdNetwork for the whole
 * process, so that test first moves to a known point.
 */
package com.ralmelin.imageresizer

import android.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.ralmelin.imageresizer.ads.AdController
import com.ralmelin.imageresizer.data.AppSettings
import com.ralmelin.imageresizer.data.ImageFormat
import com.ralmelin.imageresizer.data.SettingsRepository
import com.ralmelin.imageresizer.data.appDataStore
import com.ralmelin.imageresizer.stubs.AdNetwork
import com.ralmelin.imageresizer.ui.theme.ThemeMode
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val repo get() = SettingsRepository(rule.activity)

    @Before
    fun setUp() = clearStore(rule.activity)

    /**
     * Takes a pixel near the bottom-left corner of the root as the background colour.
     */
    private fun background(): Int = rule.onRoot().captureToImage().asAndroidBitmap().let { it.getPixel(2, it.height - 2) }

    @Test
    fun everySettingIsStoredAndTheThemeFollows() {
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Light").performClick()
        // Waiting for idle lets the light scheme reach the screen before capture.
        rule.waitForIdle()
        val light = background()
        rule.onNodeWithText("Dark").performClick()
        rule.onNodeWithText("Dynamic colour").performClick()
        rule.onNodeWithText("8192 px").performClick()
        rule.onNodeWithText("WebP").performScrollTo().performClick()
        // The quality slider is found by its SetProgress action and set to 55.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(55f) }
        rule.waitForText("55")

        val stored = runBlocking { repo.settings.first() }
        // Dynamic colour reads false after the single click on it.
        assertEquals(AppSettings(ThemeMode.DARK, false, 8192, ImageFormat.WEBP, 55), stored)
        // The light background's luminance must exceed 0.8 and the dark one's stay below 0.2.
        assertTrue(Color.luminance(light) > 0.8f && Color.luminance(background()) < 0.2f)
    }

    @Test
    fun aToolStartsWithTheStoredDefaults() {
        runBlocking {
            repo.setDefaultFormat(ImageFormat.WEBP)
            repo.setDefaultQuality(55)
        }
        rule.openImage(writeImage(File(rule.activity.cacheDir, "defaults.png"), 40, 30))
        rule.onNodeWithText("Resize").performClick()
        // WebP must be the selected format and 55 the shown quality.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("WebP") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        rule.waitForText("55")
    }

    @Test
    fun unreadableStoredValuesFallBack() {
        runBlocking {
            rule.activity.appDataStore.edit {
                // These stored names match no constant, and the repository must report SYSTEM and
                // JPG instead.
                it[stringPreferencesKey("theme_mode")] = "SEPIA"
                it[stringPreferencesKey("default_format")] = "TIFF"
            }
            val s = repo.settings.first()
            assertEquals(ThemeMode.SYSTEM to ImageFormat.JPG, s.themeMode to s.defaultFormat)
        }
    }

    @Test
    fun anInterstitialIsAskedForOncePerCadence() {
        val activity = rule.activity
        // Earlier saves in this process may have left a count behind: run up to the next request.
        val before = AdNetwork.interstitialRequests
        // Operations are recorded only until the request count moves, so afterwards a request has
        // just been made.
        repeat(AdController.CADENCE) {
            if (AdNetwork.interstitialRequests == before) AdController.recordOperations(activity)
        }
        val base = AdNetwork.interstitialRequests
        // CADENCE − 1 further operations must not request anything, and the next one does.
        repeat(AdController.CADENCE - 1) { AdController.recordOperations(activity) }
        assertEquals(base, AdNetwork.interstitialRequests)
        AdController.recordOperations(activity)
        assertEquals(base + 1, AdNetwork.interstitialRequests)
        // A single call that records CADENCE operations at once also triggers one request.
        AdController.recordOperations(activity, AdController.CADENCE)
        assertEquals(base + 2, AdNetwork.interstitialRequests)
    }
}
