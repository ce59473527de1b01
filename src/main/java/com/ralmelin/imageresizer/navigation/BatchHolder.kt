package com.ralmelin.imageresizer.navigation

import android.net.Uri

/** Shared holder used to pass the selection of images for batch operations. */
object BatchHolder {
    /**
     * Lives only in memory; each assignment replaces the whole selection.
     */
    var uris: List<Uri> = emptyList()
}
