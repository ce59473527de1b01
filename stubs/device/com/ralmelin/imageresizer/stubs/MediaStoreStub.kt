// Stands in for the device's MediaStore images provider (authority "media"), which Robolectric lacks.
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

/** MIME type of an image file by its extension; null for anything else. */
internal fun mimeOf(name: String): String? = when (name.substringAfterLast('.', "").lowercase()) {
    "jpg", "jpeg" -> "image/jpeg"
    "png" -> "image/png"
    "webp" -> "image/webp"
    "gif" -> "image/gif"
    "bmp" -> "image/bmp"
    "heic" -> "image/heic"
    else -> null
}

/**
 * MediaStore's images collection (content://media/external/images/media) over the image files
 * in [dir] and its subfolders. Each query rebuilds an in-memory SQLite table from the files and
 * hands projection, selection, arguments and sort order to SQLite as they are; an item URI
 * (…/media/<id>) adds `_id = ?`. bucket_id is the lower-cased parent path's hashCode, as on a device.
 */
class MediaStoreStub : ContentProvider() {
    lateinit var dir: File

    /** Absolute path → _id: a file keeps its id for the whole run. */
    private val ids = mutableMapOf<String, Long>()

    private val db by lazy {
        SQLiteDatabase.create(null).apply {
            execSQL(
                "CREATE TABLE images (_id INTEGER PRIMARY KEY, _display_name TEXT, _size INTEGER, " +
                    "width INTEGER, height INTEGER, mime_type TEXT, bucket_id TEXT, date_modified INTEGER)",
            )
        }
    }

    override fun onCreate() = true

    /** The image files under [dir] in path order, each with its id. */
    private fun files(): List<Pair<Long, File>> = dir.walk().filter { it.isFile && mimeOf(it.name) != null }
        .sortedBy { it.path }.map { ids.getOrPut(it.absolutePath) { ids.size + 1L } to it }.toList()

    private fun itemId(uri: Uri): Long? = uri.lastPathSegment?.toLongOrNull()

    @Synchronized
    private fun file(uri: Uri): File? = itemId(uri)?.let { id -> files().firstOrNull { it.first == id }?.second }

    @Synchronized
    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor {
        db.beginTransaction()
        try {
            db.delete("images", null, null)
            for ((id, f) in files()) {
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(f.path, bounds)
                db.insert("images", null, ContentValues().apply {
                    put("_id", id)
                    put("_display_name", f.name)
                    put("_size", f.length())
                    put("width", bounds.outWidth.coerceAtLeast(0))
                    put("height", bounds.outHeight.coerceAtLeast(0))
                    put("mime_type", mimeOf(f.name))
                    put("bucket_id", f.absoluteFile.parent.lowercase().hashCode().toString())
                    put("date_modified", f.lastModified() / 1000)
                })
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        val where = itemId(uri)?.let { id -> "_id = $id" + (selection?.let { " AND ($it)" } ?: "") } ?: selection
        // count fills the cursor's window now, before another query rebuilds the table
        return db.query("images", projection, where, selectionArgs, null, null, sortOrder).apply { count }
    }

    override fun getType(uri: Uri): String? = file(uri)?.let { mimeOf(it.name) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri) ?: throw FileNotFoundException("$uri"), ParcelFileDescriptor.parseMode(mode))

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("read-only")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0
}

/** Registers [MediaStoreStub] over [dir] as the "media" provider of the running Robolectric app. */
fun registerMediaStore(dir: File) {
    Robolectric.buildContentProvider(MediaStoreStub::class.java)
        .create(ProviderInfo().apply { authority = "media" }).get().dir = dir
}
