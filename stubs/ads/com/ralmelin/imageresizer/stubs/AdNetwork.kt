// Stand-in for the ad network SDK, which is not rebuilt here: it shows nothing and only
// records that an interstitial was asked for.
package com.ralmelin.imageresizer.stubs

import android.app.Activity
import android.util.Log

object AdNetwork {
    /** How many interstitials have been asked for in this process. */
    var interstitialRequests = 0
        private set

    fun showInterstitial(activity: Activity) {
        interstitialRequests++
        Log.i("AdNetwork", "interstitial asked for by ${activity.localClassName}")
    }
}
