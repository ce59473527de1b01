/*
 * Lists the image types the app recognises, each with a label, MIME type, extension and flags for
 * export support and lossy quality. Detection tries fromMime first, and callers such as
 * FolderRepository fall back to fromExtension. compressFormat maps each entry to an Android Bitmap
 * encoder.
 */
package com.ralmelin.imageresizer.data

import android.graphics.Bitmap
import android.os.Build

/** Image formats the resizer knows about. */
enum class ImageFormat(
    val label: String,
    val mimeType: String,
    val extension: String,
    /** Whether the app can export this format. */
    val exportable: Boolean,
    /** Whether the format honours the quality/compression setting. */
    val lossy: Boolean,
) {
    JPG("JPEG", "image/jpeg", "jpg", exportable = true, lossy = true),
    PNG("PNG", "image/png", "png", exportable = true, lossy = false),
    WEBP("WebP", "image/webp", "webp", exportable = true, lossy = true),
    BMP("BMP", "image/bmp", "bmp", exportable = true, lossy = false),
    GIF("GIF", "image/gif", "gif", exportable = false, lossy = true),
    HEIC("HEIC", "image/heif", "heic", exportable = false, lossy = true),
    SVG("SVG", "image/svg+xml", "svg", exportable = false, lossy = false);

    /** Compression format used when encoding a bitmap of this format. */
    fun compressFormat(): Bitmap.CompressFormat = when (this) {
        // Bitmap.CompressFormat has no BMP encoder: ImageOps.encode writes BMP itself.
        JPG, BMP -> Bitmap.CompressFormat.JPEG
        PNG -> Bitmap.CompressFormat.PNG
        // WEBP_LOSSY exists only from API 30 (R); older versions use the deprecated WEBP constant.
        WEBP -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Bitmap.CompressFormat.WEBP_LOSSY
        } else {
            @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP
        }
        // Formats that cannot be exported still map to JPEG, so the when stays exhaustive.
        GIF, HEIC, SVG -> Bitmap.CompressFormat.JPEG
    }

    companion object {
        /**
         * Computed once in declaration order: JPG, PNG, WEBP, BMP.
         */
        val exportFormats: List<ImageFormat> = entries.filter { it.exportable }

        /**
         * These are case-sensitive substring checks, tried top to bottom with the first match
         * winning; "image/jpeg" gives JPG and "image/heif" gives HEIC.
         */
        fun fromMime(mime: String?): ImageFormat? = when {
            mime == null -> null
            "jpeg" in mime || "jpg" in mime -> JPG
            "png" in mime -> PNG
            "webp" in mime -> WEBP
            "bmp" in mime -> BMP
            "gif" in mime -> GIF
            "heif" in mime || "heic" in mime -> HEIC
            "svg" in mime -> SVG
            else -> null
        }

        fun fromExtension(name: String?): ImageFormat? {
            // A name without a dot gives an empty extension and so null; "photo.JPEG" lowercases
            // to "jpeg" and maps to JPG.
            val ext = name?.substringAfterLast('.', "")?.lowercase() ?: return null
            return when (ext) {
                "jpg", "jpeg" -> JPG
                "png" -> PNG
                "webp" -> WEBP
                "bmp" -> BMP
                "gif" -> GIF
                "heic", "heif" -> HEIC
                "svg" -> SVG
                else -> null
            }
        }
    }
}
