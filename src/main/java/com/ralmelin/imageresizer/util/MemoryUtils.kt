package com.ralmelin.imageresizer.util

import android.app.ActivityManager
import android.content.Context
import kotlin.math.sqrt

object MemoryUtils {

    /**
     * Longest edge of a square ARGB_8888 bitmap that fills a quarter of the app's memory class,
     * kept within 1024..8192.
     */
    fun safeMaxDimension(context: Context): Int {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val pixels = am.memoryClass.toLong() * 1024 * 1024 / 4 / 4
        return sqrt(pixels.toDouble()).toInt().coerceIn(1024, 8192)
    }
}
