package io.custom.osflow

import android.app.Application
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

object AppConfig {

    val apiKey = "YOUR_API_KEY"
    val secretKey = "YOUR_SECRET_KEY"

    lateinit var activity: AppCompatActivity

    var mediaSource: String? = null
    var campaign: String? = null

    // AF
    var utmString: String = ""
    var status: Int = 0

    lateinit var UUID: String
    lateinit var AFID: String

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
