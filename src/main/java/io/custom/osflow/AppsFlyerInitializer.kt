/*
 * Fetches the JSON config on a new thread per call and reports the outcome through ILoadData, on
 * that thread. It builds the query from server_url in AppConfig's decrypted settings and from
 * AppConfig.utmParams, so both must be set first. The answer is stored before onData runs.
 */
package io.custom.osflow

import android.net.Uri
import org.json.JSONObject
import java.net.SocketTimeoutException
import java.net.URL

/**
 * Loads the config server's answer ("version", "path", "android_link") once attribution answers.
 */
class AppsFlyerInitializer {

    companion object {
        val instance = AppsFlyerInitializer()
        private const val TIMEOUT_MS = 10_000
    }

    /**
     * Off the UI thread GETs the app's "server_url" with AppConfig.utmParams, encoded, as its query
     * into AppConfig.responseData, then calls onData; a connect or read timeout calls onTimeOut,
     * any other failure (refused, HTTP error, not JSON) onFailure.
     */
    fun loadData(listener: ILoadData) {
        Thread {
            val result = try {
                // Keeping = and & unencoded preserves the pairs, so Summer Sale becomes
                // Summer%20Sale while the separators stay.
                val url = AppConfig.instance.decryptedData.getString("server_url") + "?" +
                    Uri.encode(AppConfig.instance.utmParams, "=&")
                val connection = URL(url).openConnection()
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                AppConfig.instance.responseData = JSONObject(connection.getInputStream().bufferedReader().use { it.readText() })
                ILoadData::onData
            } catch (e: SocketTimeoutException) {
                ILoadData::onTimeOut
            } catch (e: Exception) {
                e.printStackTrace()
                ILoadData::onFailure
            }
            // Each branch yields an unbound method reference, so exactly one callback runs,
            // outside the try.
            result(listener)
        }.start()
    }
}
