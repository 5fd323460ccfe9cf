package io.custom.osflow

import android.app.Application
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

object AppConfig {

    val instance = this

    /**
     * Placeholders: an app sets its own keys before PromoInstance.initApplication. The first 16
     * characters of apiKey are the IV, the first 32 of secretKey the AES key.
     */
    var apiKey = "YOUR_API_KEY"
    var secretKey = "YOUR_SECRET_KEY"

    lateinit var activity: AppCompatActivity

    var mediaSource: String? = null
    var campaign: String? = null

    // AF
    var afKey: String = ""
    var status: Int = 0

    lateinit var uuid: String
    lateinit var afId: String

    /**
     * Must be assigned before AttributionHandler.startTracking or any Preferences is constructed.
     */
    lateinit var application: Application

    lateinit var responseData: JSONObject
    lateinit var decryptedData: JSONObject
    lateinit var dialogLink: String

    /**
     * Set by the conversion success callback, empty until then.
     */
    var utmParams: String = ""
}
