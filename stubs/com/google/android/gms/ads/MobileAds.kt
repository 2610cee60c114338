// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which no registry here
// serves: an ad service with no network. Initialisation completes, every load delivers an ad, a shown
// full-screen ad is dismissed at once, and a rewarded ad grants its reward before it is dismissed.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

internal val adHandler by lazy { Handler(Looper.getMainLooper()) }

class InitializationStatus

fun interface OnInitializationCompleteListener { fun onInitializationComplete(status: InitializationStatus) }

object MobileAds {
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        adHandler.post { listener.onInitializationComplete(InitializationStatus()) }
    }
}

class AdRequest private constructor() {
    class Builder { fun build() = AdRequest() }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}

/** A full-screen ad: showing it ends at once with its dismissal. */
abstract class FullScreenAd {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    protected fun dismiss() { fullScreenContentCallback?.onAdDismissedFullScreenContent() }
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class AdSize(val width: Int, val height: Int) {
    companion object { val BANNER = AdSize(320, 50) }
}

class AdView(context: Context) : FrameLayout(context) {
    private var size: AdSize? = null
    var adSize: AdSize?
        @JvmName("adSizeValue") get() = size
        @JvmName("adSizeAssign") set(value) { size = value }
    var adUnitId: String = ""
    var adListener: AdListener? = null
    fun setAdSize(value: AdSize) { size = value }
    fun loadAd(request: AdRequest) { adHandler.post { adListener?.onAdLoaded() } }
}
