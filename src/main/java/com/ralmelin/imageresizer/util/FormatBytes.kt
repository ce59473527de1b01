/*
 * Formats byte counts as B, KB or MB at 1024 per step; Locale.US keeps the decimal point a dot.
 */
package com.ralmelin.imageresizer.util

import java.util.Locale

/** 999 gives "999 B", 1536 gives "1.5 KB", 1572864 gives "1.5 MB". */
fun formatBytes(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
    else -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024))
}
