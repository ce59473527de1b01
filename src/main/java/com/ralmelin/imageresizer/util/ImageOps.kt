/*
 * Holds the geometry, colour, text and encoding steps run on bitmaps. Geometry goes through a
 * Matrix handed to Bitmap.createBitmap. Colour changes are drawn through a ColorMatrix filter onto
 * a new ARGB_8888 bitmap, and text is drawn onto a mutable copy. encode is the write path: BMP is
 * built by hand, any other format goes to Bitmap.compress, and estimateSize reuses encode with a
 * counting stream.
 */
package com.ralmelin.imageresizer.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import com.ralmelin.imageresizer.data.ImageFormat
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt

/** Pure bitmap operations; each returns a new bitmap and leaves its input as it is. */
object ImageOps {

    /**
     * Each edge is raised to at least 1, because createScaledBitmap rejects zero sizes.
     */
    fun resize(b: Bitmap, w: Int, h: Int): Bitmap =
        Bitmap.createScaledBitmap(b, w.coerceAtLeast(1), h.coerceAtLeast(1), true)

    /**
     * createBitmap sizes the output to the rotated bounds, so 90 degrees turns 80×40 into 40×80.
     */
    fun rotate(b: Bitmap, degrees: Float): Bitmap =
        Bitmap.createBitmap(b, 0, 0, b.width, b.height, Matrix().apply { postRotate(degrees) }, true)

    /** Horizontal mirrors left and right; otherwise top and bottom. */
    fun flip(b: Bitmap, horizontal: Boolean): Bitmap {
        val m = Matrix().apply { if (horizontal) preScale(-1f, 1f) else preScale(1f, -1f) }
        return Bitmap.createBitmap(b, 0, 0, b.width, b.height, m, true)
    }

    /** Edges are fractions 0..1 of the bitmap; at least one pixel is kept. */
    fun crop(b: Bitmap, left: Float, top: Float, right: Float, bottom: Float): Bitmap {
        // Worked example on 80×40 with 0.25, 0.5, 0.75, 1: x = 20, y = 20, w = 60 − 20 = 40 and h
        // = 40 − 20 = 20. Reversed or out-of-range fractions are clamped to at least 1×1 inside
        // the bitmap.
        val x = (left * b.width).roundToInt().coerceIn(0, b.width - 1)
        val y = (top * b.height).roundToInt().coerceIn(0, b.height - 1)
        val w = ((right * b.width).roundToInt() - x).coerceIn(1, b.width - x)
        val h = ((bottom * b.height).roundToInt() - y).coerceIn(1, b.height - y)
        return Bitmap.createBitmap(b, x, y, w, h)
    }

    /**
     * Brightness -1..1 shifts every channel by up to 255, contrast scales around mid-grey and
     * saturation 0 is greyscale; 0, 1, 1 is the identity.
     */
    fun adjustMatrix(brightness: Float, contrast: Float, saturation: Float): ColorMatrix {
        // The shift re-centres contrast on 127.5 and adds brightness. With contrast 2 and
        // brightness 0 the shift is −127.5, so 127.5 maps to 255 − 127.5 = 127.5 and mid-grey
        // stays put.
        val shift = (1f - contrast) * 127.5f + brightness * 255f
        return ColorMatrix().apply {
            setSaturation(saturation)
            // postConcat puts this matrix after the saturation one, so saturation is applied
            // before contrast and brightness.
            postConcat(ColorMatrix(floatArrayOf(
                contrast, 0f, 0f, 0f, shift,
                0f, contrast, 0f, 0f, shift,
                0f, 0f, contrast, 0f, shift,
                0f, 0f, 0f, 1f, 0f,
            )))
        }
    }

    fun adjust(b: Bitmap, brightness: Float, contrast: Float, saturation: Float): Bitmap {
        // The result is always ARGB_8888, whatever the input's config.
        val out = Bitmap.createBitmap(b.width, b.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG).apply {
            colorFilter = ColorMatrixColorFilter(adjustMatrix(brightness, contrast, saturation))
        }
        Canvas(out).drawBitmap(b, 0f, 0f, paint)
        return out
    }

    /** The text is centred on the point at ([xFrac], [yFrac]) of the bitmap. */
    fun drawText(
        b: Bitmap, text: String, xFrac: Float, yFrac: Float, sizePx: Float, color: Int, typeface: Typeface,
    ): Bitmap {
        // The copy is mutable so a Canvas can draw on it.
        val out = b.copy(Bitmap.Config.ARGB_8888, true)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = sizePx
            this.color = color
            this.typeface = typeface
            textAlign = Paint.Align.CENTER
        }
        // ascent is negative and descent positive. Subtracting half their sum drops the baseline
        // by half the glyph height, which centres the text vertically on yFrac; Align.CENTER
        // centres it horizontally.
        val baseline = yFrac * b.height - (paint.ascent() + paint.descent()) / 2
        Canvas(out).drawText(text, xFrac * b.width, baseline, paint)
        return out
    }

    /** Encoded size in bytes, counted without keeping the bytes. */
    fun estimateSize(b: Bitmap, format: ImageFormat, quality: Int): Long {
        var count = 0L
        // This stream only counts: the bulk write adds len, the single-byte write adds 1, and
        // nothing is kept.
        encode(b, format, quality, object : OutputStream() {
            override fun write(byte: Int) { count++ }
            override fun write(bytes: ByteArray, off: Int, len: Int) { count += len }
        })
        return count
    }

    /**
     * quality is ignored for BMP.
     */
    fun encode(b: Bitmap, format: ImageFormat, quality: Int, out: OutputStream): Boolean =
        if (format == ImageFormat.BMP) writeBmp(b, out) else b.compress(format.compressFormat(), quality, out)

    /** Bitmap has no BMP encoder: an uncompressed 24-bit BMP, rows bottom-up, each padded to 4 bytes. */
    private fun writeBmp(b: Bitmap, out: OutputStream): Boolean {
        // Each row is padded to a multiple of 4 bytes. A width of 5 needs 15 bytes, which rounds
        // up to 16.
        val rowSize = (b.width * 3 + 3) / 4 * 4
        val imageSize = rowSize * b.height
        // The 54-byte header is a 14-byte file header (total size, pixel offset 54) followed by a
        // 40-byte info header. The info header has a positive height (bottom-up rows), 1 plane, 24
        // bits per pixel, no compression and 2835 pixels per metre on both axes.
        out.write(ByteBuffer.allocate(54).order(ByteOrder.LITTLE_ENDIAN)
            .put('B'.code.toByte()).put('M'.code.toByte()).putInt(54 + imageSize).putInt(0).putInt(54)
            .putInt(40).putInt(b.width).putInt(b.height).putShort(1).putShort(24).putInt(0).putInt(imageSize)
            .putInt(2835).putInt(2835).putInt(0).putInt(0).array())
        val pixels = IntArray(b.width)
        val row = ByteArray(rowSize)
        // Rows are written bottom first, matching the positive height in the header.
        for (y in b.height - 1 downTo 0) {
            b.getPixels(pixels, 0, b.width, 0, y, b.width, 1)
            for (x in pixels.indices) {
                // Each ARGB int is stored as blue, green, red and alpha is dropped. Padding bytes
                // stay zero because only the first width*3 bytes of the reused row are ever
                // written.
                row[x * 3] = pixels[x].toByte()
                row[x * 3 + 1] = (pixels[x] shr 8).toByte()
                row[x * 3 + 2] = (pixels[x] shr 16).toByte()
            }
            out.write(row)
        }
        return true
    }
}
