// Stand-in for the Chartboost ads SDK (not served): it keeps the app id it was started with and
// shows no ads.
package com.chartboost.sdk

import android.content.Context
import com.chartboost.sdk.Libraries.CBLogging

object Chartboost {
    var appId: String? = null

    enum class CBPIDataUseConsent { YES_BEHAVIORAL }

    fun setPIDataUseConsent(context: Context, consent: CBPIDataUseConsent) {}

    /**
     * Keeps only the id; Chartboost starts its SDK with id and signature.
     */
    fun startWithAppId(context: Context, id: String, signature: String) {
        appId = id
    }

    fun setShouldPrefetchVideoContent(value: Boolean) {}

    fun setShouldRequestInterstitialsInFirstSession(value: Boolean) {}

    fun setLoggingLevel(level: CBLogging.Level) {}
}
