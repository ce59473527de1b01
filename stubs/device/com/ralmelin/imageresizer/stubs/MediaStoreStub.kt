// Stands in for the device's MediaStore images provider (authority "media"), absent under Robolectric.
package com.ralmelin.imageresizer.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric

private val MIME = mapOf(
    "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png",
    "webp" to "image/webp", "gif" to "image/gif", "bmp" to "image/bmp",
)

/** An image file's MIME type by its extension; null for other files. */
internal fun mimeOf(name: String): String? = MIME[name.substringAfterLast('.', "").lowercase()]

/**
 * content://media/external/images/media over the image files in [dir] and its subfolders. Each
 * query rebuilds an in-memory SQLite table from the files and passes projection, selection, args
 * and sort order to SQLite; an item URI (…/media/<id>) adds `_id = ?`.
 */
class MediaStoreStub : ContentProvider() {
    lateinit var dir: File

    /** Absolute path → _id: a file keeps its id for the whole run. */
    private val ids = mutableMapOf<String, Long>()
    private val db by lazy {
        SQLiteDatabase.create(null).apply {
            execSQL(
                "CREATE TABLE images (_id INTEGER PRIMARY KEY, _display_name TEXT, _size INTEGER, width INTEGER, " +
                    "height INTEGER, mime_type TEXT, bucket_id TEXT, date_modified INTEGER)",
            )
        }
    }

    override fun onCreate() = true

    /** The image files in path order, each with its id. */
    private fun files() = dir.walk().filter { it.isFile && mimeOf(it.name) != null }.sortedBy { it.path }
        .map { ids.getOrPut(it.absolutePath) { ids.size + 1L } to it }.toList()

    private fun itemId(uri: Uri) = uri.lastPathSegment?.toLongOrNull()

    @Synchronized
    private fun file(uri: Uri) = files().firstOrNull { it.first == itemId(uri) }?.second

    @Synchronized
    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?,
    ): Cursor {
        db.delete("images", null, null)
        for ((id, f) in files()) {
            val b = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(f.path, b)
            // bucket_id as on a device: the lower-cased folder path's hashCode
            val bucket = f.absoluteFile.parent.lowercase().hashCode().toString()
            db.execSQL(
                "INSERT INTO images VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                arrayOf<Any?>(id, f.name, f.length(), b.outWidth, b.outHeight, mimeOf(f.name), bucket, f.lastModified() / 1000),
            )
        }
        val id = itemId(uri)
        val where = if (id == null) selection else "_id = ?" + (selection?.let { " AND ($it)" } ?: "")
        val whereArgs = if (id == null) args else arrayOf(id.toString()) + (args ?: emptyArray())
        // count fills the cursor's window now, before another query empties the table
        return db.query("images", projection, where, whereArgs, null, null, sortOrder).apply { count }
    }

    override fun getType(uri: Uri) = file(uri)?.let { mimeOf(it.name) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri) ?: throw FileNotFoundException("$uri"), ParcelFileDescriptor.parseMode(mode))

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}

/** Registers [MediaStoreStub] over [dir] as the "media" provider of the running Robolectric app. */
fun registerMediaStore(dir: File) {
    Robolectric.buildContentProvider(MediaStoreStub::class.java)
        .create(ProviderInfo().apply { authority = "media" }).get().dir = dir
}
