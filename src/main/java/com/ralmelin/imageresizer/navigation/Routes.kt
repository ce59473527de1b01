package com.ralmelin.imageresizer.navigation

import android.net.Uri
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/** Navigation routes and helpers for the image editor app. */
object Routes {

    const val HOME        = "home"
    const val VIEWER      = "viewer/{uri}"
    const val EDITOR      = "editor/{uri}"
    const val RESIZE      = "resize/{uri}"
    const val COMPRESS    = "compress/{uri}"
    const val CONVERT     = "convert/{uri}"
    const val BATCH       = "batch"
    const val SETTINGS    = "settings"

    /** URL-encodes the URI so it can be placed in a route path segment. */
    private fun encode(uri: Uri): String =
        URLEncoder.encode(uri.toString(), StandardCharsets.UTF_8.name())

    fun viewer(uri: Uri)   = "viewer/${encode(uri)}"
    fun editor(uri: Uri)   = "editor/${encode(uri)}"
    fun resize(uri: Uri)   = "resize/${encode(uri)}"
    fun compress(uri: Uri) = "compress/${encode(uri)}"
    fun convert(uri: Uri)  = "convert/${encode(uri)}"

    /** Parses a Uri from a route argument. */
    fun decodeUri(raw: String): Uri = Uri.parse(raw)

    /**
     * Must match the {uri} placeholder used in the route patterns above.
     */
    const val ARG_URI = "uri"
}
