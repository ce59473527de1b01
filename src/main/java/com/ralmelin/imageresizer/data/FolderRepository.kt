/*
 * Reads rows from the external MediaStore image collection and turns each into an ImageFile whose
 * URI is built from the row id. Both public entry points go through the one private query helper
 * with a shared projection. resolveSiblings first looks up the picked URI's bucket id, then lists
 * that bucket by name. Query failures are swallowed, so callers get a possibly partial or empty
 * list instead of an exception.
 */
package com.ralmelin.imageresizer.data

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import com.ralmelin.imageresizer.util.ImageMeta

/**
 * Reads the image library through MediaStore and resolves the "folder" a picked file
 * belongs to.
 */
class FolderRepository(private val context: Context) {

    /**
     * Row ids from query are appended to this collection URI, so every ImageFile.uri produced here
     * points into it.
     */
    private val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)

    private val projection = arrayOf(
        MediaStore.Images.Media._ID,
        MediaStore.Images.Media.DISPLAY_NAME,
        MediaStore.Images.Media.SIZE,
        MediaStore.Images.Media.WIDTH,
        MediaStore.Images.Media.HEIGHT,
        MediaStore.Images.Media.MIME_TYPE,
        MediaStore.Images.Media.BUCKET_ID,
        MediaStore.Images.Media.DATE_MODIFIED,
    )

    /** All images found on the device, newest first. */
    fun queryAllImages(): List<ImageFile> = query()

    /**
     * Resolves [uri] to every image stored in the same MediaStore bucket. Falls back to the
     * single file's metadata if no bucket can be found or the bucket query returns nothing.
     */
    fun resolveSiblings(uri: Uri): List<ImageFile> {
        val bucketId = bucketIdFor(uri)
        // bucketIdFor gives null on any exception, a null cursor, no row or a null column; each of
        // these yields just the one file read by ImageMeta.
        if (bucketId == null) return listOf(ImageMeta.read(context, uri))
        val siblings = query(
            selection = "${MediaStore.Images.Media.BUCKET_ID} = ?",
            args = arrayOf(bucketId),
            sortOrder = "${MediaStore.Images.Media.DISPLAY_NAME} COLLATE NOCASE ASC",
        )
        // An empty bucket result, including one left empty by a swallowed query failure, also
        // falls back to the single file.
        return siblings.ifEmpty { listOf(ImageMeta.read(context, uri)) }
    }

    /**
     * runCatching turns any exception from the resolver into null, and a null cursor also makes
     * the result null.
     */
    private fun bucketIdFor(uri: Uri): String? = runCatching {
        context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.BUCKET_ID), null, null, null)
            ?.use { c ->
                if (c.moveToFirst() && !c.isNull(0)) c.getString(0) else null
            }
    }.getOrNull()

    private fun query(
        selection: String? = null,
        args: Array<String>? = null,
        sortOrder: String? = "${MediaStore.Images.Media.DATE_MODIFIED} DESC",
    ): List<ImageFile> {
        val results = mutableListOf<ImageFile>()
        // Any failure keeps the images read so far.
        runCatching {
            // A null cursor leaves results empty, and a missing column makes getColumnIndexOrThrow
            // throw before any row is read.
            context.contentResolver.query(collection, projection, selection, args, sortOrder)?.use { c ->
                val idCol = c.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                val nameCol = c.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
                val sizeCol = c.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
                val wCol = c.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH)
                val hCol = c.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT)
                val mimeCol = c.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)
                while (c.moveToNext()) {
                    val id = c.getLong(idCol)
                    // A null name becomes "image", which has no extension, so fromExtension
                    // returns null for it when the MIME type is also unrecognised.
                    val name = c.getString(nameCol) ?: "image"
                    // The format comes from the MIME type first and the file name second; for
                    // example a null MIME type with the name "a.PNG" gives PNG.
                    results += ImageFile(
                        uri = ContentUris.withAppendedId(collection, id),
                        displayName = name,
                        format = ImageFormat.fromMime(c.getString(mimeCol)) ?: ImageFormat.fromExtension(name),
                        sizeBytes = c.getLong(sizeCol),
                        width = c.getInt(wCol),
                        height = c.getInt(hCol),
                    )
                }
            }
        }
        return results
    }
}
