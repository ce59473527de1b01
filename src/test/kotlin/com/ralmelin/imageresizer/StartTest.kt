package com.ralmelin.imageresizer

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheHomeScreen() {
        listOf("Image Resizer", "Open image", "Batch", "Gallery", "Settings").forEach {
            rule.onNodeWithText(it).assertIsDisplayed()
        }
    }
}
