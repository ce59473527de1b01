package com.ralmelin.imageresizer.ads

import android.app.Activity
import com.ralmelin.imageresizer.stubs.AdNetwork

/** Counts successful operations and asks for an interstitial each time [CADENCE] is reached. */
object AdController {
    const val CADENCE = 3

    private var pending = 0

    fun recordOperations(activity: Activity, count: Int = 1) {
        pending += count
        if (pending >= CADENCE) {
            pending %= CADENCE
            AdNetwork.showInterstitial(activity)
        }
    }
}
