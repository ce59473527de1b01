/*
 * Robolectric tests of opening images: from a picked file, from recents, and from the gallery into
 * the viewer's pager. Direct checks cover FolderRepository's ordering and sibling lookup, and
 * RecentFilesRepository's order, de-duplication and cap. Each test clears storage first.
 */
package com.ralmelin.imageresizer

import android.Manifest
import android.content.pm.ProviderInfo
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import com.ralmelin.imageresizer.data.FolderRepository
import com.ralmelin.imageresizer.data.RecentFilesRepository
import com.ralmelin.imageresizer.stubs.MediaStoreStub
import com.ralmelin.imageresizer.stubs.registerMediaStore
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val dir get() = File(rule.activity.cacheDir, "browse")

    @Before
    fun setUp() = clearStore(rule.activity)

    /**
     * Clicks the node whose content description is Back, the top bar's navigation icon.
     */
    private fun back() = rule.onNodeWithContentDescription("Back").performClick()

    @Test
    fun aPickedImageOpensAndIsRemembered() {
        rule.openImage(writeImage(File(dir, "beach.png"), 40, 30))
        back()
        rule.waitForText("Recent")
        rule.onNodeWithText("beach.png").performClick()
        rule.waitForText("40 × 30", substring = true)
        back()
        rule.onNodeWithText("Clear").performClick()
        // After Clear, the poll waits up to 15 s until no node shows the file name.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("beach.png")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun theGalleryOpensAnImageAmongItsFolder() {
        writeImage(File(dir, "trip/a1.png"), 20, 20)
        writeImage(File(dir, "trip/a2.png"), 30, 20)
        // b1.png in the other folder is given modification time 0, making it the oldest registered
        // file.
        writeImage(File(dir, "home/b1.png"), 20, 20).setLastModified(0)
        registerMediaStore(dir)
        // registerMediaStore is handed the test folder, and the read permission is granted so the
        // gallery may query it.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)

        rule.onNodeWithText("Gallery").performClick()
        rule.waitUntil(15_000) { rule.onAllNodes(hasContentDescription("a2.png")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("a2.png").performClick()
        rule.waitForText("30 × 20", substring = true)
        // a2 opens as the second of two pages, so only the two trip images are in the pager and
        // b1.png from home is not.
        rule.waitForText("2/2", substring = true)
        // Swiping right goes back one page to a1. Exactly one node then shows the text a1.png, the
        // top bar title.
        rule.onNodeWithContentDescription("a2.png").performTouchInput { swipeRight() }
        rule.waitForText("1/2", substring = true)
        rule.onAllNodesWithText("a1.png").assertCountEquals(1)
    }

    @Test
    fun folderRepositoryOrdersAndFallsBack() {
        val a = writeImage(File(dir, "lib/old.png"), 10, 10).apply { setLastModified(1_000_000) }
        writeImage(File(dir, "lib/new.png"), 10, 10)
        registerMediaStore(File(dir, "lib"))
        val repo = FolderRepository(rule.activity)
        // Newest first: old.png was given an earlier modification time than new.png.
        assertEquals(listOf("new.png", "old.png"), repo.queryAllImages().map { it.displayName })

        // No bucket: a plain file.
        assertEquals(listOf("old.png"), repo.resolveSiblings(Uri.fromFile(a)).map { it.displayName })
        // A bucket the media store does not hold: an item of another provider of the same columns.
        val other = File(dir, "elsewhere").apply { writeImage(File(this, "lone.png"), 10, 10) }
        // A second stub provider with authority elsewhere serves the other folder. The uri below
        // therefore has the media store's path shape, with item id 1, under a foreign authority.
        Robolectric.buildContentProvider(MediaStoreStub::class.java)
            .create(ProviderInfo().apply { authority = "elsewhere" }).get().dir = other
        val lone = MediaStore.Images.Media.getContentUri("external").buildUpon().authority("elsewhere").appendPath("1").build()
        assertEquals(listOf("lone.png"), repo.resolveSiblings(lone).map { it.displayName })
    }

    @Test
    fun recentsAreNewestFirstWithoutDuplicatesAndCapped() = runBlocking {
        val recents = RecentFilesRepository(rule.activity)
        // Adding a.png again moves it to the front instead of listing it twice.
        recents.add("file:///a.png"); recents.add("file:///b.png"); recents.add("file:///a.png")
        assertEquals(listOf("file:///a.png", "file:///b.png"), recents.recents.first())
        (1..30).forEach { recents.add("file:///$it.png") }
        val list = recents.recents.first()
        // After 30 more additions only 24 remain, with 30.png, the newest, first.
        assertEquals(24 to "file:///30.png", list.size to list.first())
    }
}
