// Stand-in for the AppsFlyer attribution SDK, which can't run here (its referrer libraries are not
// served): it keeps what osflow hands it and sends nothing. Conversions reach the listener only
// from whoever calls it, as the SDK would.
package com.appsflyer

import android.content.Context

interface AppsFlyerConversionListener {
    fun onConversionDataSuccess(map: MutableMap<String, Any>?)
    fun onConversionDataFail(errorMessage: String?)
    fun onAppOpenAttribution(map: MutableMap<String, String>?)
    fun onAttributionFailure(errorMessage: String?)
}

class AppsFlyerLib private constructor() {
    var devKey: String? = null
    var listener: AppsFlyerConversionListener? = null
    var started = false
    val events = ArrayList<String>()

    companion object {
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance() = instance
    }

    fun init(key: String, listener: AppsFlyerConversionListener?, context: Context): AppsFlyerLib {
        devKey = key
        this.listener = listener
        return this
    }

    fun setDebugLog(enabled: Boolean) {}

    fun start(context: Context) {
        started = true
    }

    /**
     * Keeps only the name; the AppsFlyer SDK sends the event and its values to its servers.
     */
    fun logEvent(context: Context, name: String, values: Map<String, Any?>?) {
        events.add(name)
    }
}
