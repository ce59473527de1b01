package com.ralmelin.imageresizer.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.IOException
import kotlin.math.max

object BitmapDecoder {

    /**
     * Decodes [uri] with its longest edge at most [maxDim]: a power-of-two sample size first,
     * then an exact scale. Throws when the data is not an image.
     */
    fun decodeFull(context: Context, uri: Uri, maxDim: Int): Bitmap {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        val longest = max(bounds.outWidth, bounds.outHeight)
        if (longest <= 0) throw IOException("not an image: $uri")
        var sample = 1
        while (longest / (sample * 2) >= maxDim) sample *= 2
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val bmp = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            ?: throw IOException("cannot decode $uri")
        val edge = max(bmp.width, bmp.height)
        if (edge <= maxDim) return bmp
        val s = maxDim.toFloat() / edge
        return ImageOps.resize(bmp, (bmp.width * s).toInt(), (bmp.height * s).toInt())
    }
}
