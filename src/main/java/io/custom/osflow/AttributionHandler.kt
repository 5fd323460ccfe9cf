package io.custom.osflow

import android.util.Log
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib

class AttributionHandler(private val afresult : IAppsFlyerResult)  : AppsFlyerConversionListener {

    // Setup all necessary vars
    val logTag = "LOG_TAG"
    private var attributionText = ""
    private val attributes: MutableMap<String, String> = HashMap()
    private val trackingKeys = TrackingKeysMap()
    private val aliases = AliasMap()
    private val flags = FlagMap()

    /**
     * Initializes and starts AppsFlyer with this listener
     */
    fun startTracking() {
        // AppConfig.application must be assigned before this call, or the lateinit read throws.
        AppsFlyerLib.getInstance().init(AppConfig.afKey, this, AppConfig.application)
        AppsFlyerLib.getInstance().setDebugLog(true)
        AppsFlyerLib.getInstance().start(AppConfig.application)
    }

    /**
     * Logs every attribute received on app open attribution
     *
     * @param map
     */
    override fun onAppOpenAttribution(map: MutableMap<String, String>?) {
        map?.let {
            it.map {
                Log.d(logTag, "onAppOpen_attribute: " + it.key + " = " + it.value)
            }
        }
    }

    override fun onAttributionFailure(errorMessage: String?) {
        afresult.onAppsFlyerError()
        Log.e(logTag, "error onAttributionFailure :  $errorMessage")
    }

    /**
     * On appsflyer's answer failure
     *
     * @param errorMessage
     */
    override fun onConversionDataFail(errorMessage: String?) {
        afresult.onAppsFlyerError()
        Log.e(logTag, "error onAttributionFailure :  $errorMessage")
    }

    /**
     * Processing data, received due to conversion of this app
     *
     * @param map
     */
    override fun onConversionDataSuccess(map : MutableMap<String, Any>?) {
        val finalMap = HashMap<String, String>()
        map!!.keys.map {
            val value = map[it]
            // Null conversion values are stored as "0", the same placeholder buildCampaignKey
            // writes for missing attributes.
            finalMap[it] = if (value != null) value.toString() else "0"
        }
        buildInstallSummary(finalMap)
        // Logs every conversion attribute when invoked; it is not invoked here
        val logConversionData = {
            map.map {
                Log.i(logTag, "conversion_attribute:  ${it.key} = ${it.value}")
            }
        }
    }

    /**
     * Creating a text message, as a result of install data processing
     *
     * @param mappedData
     */
    private fun buildInstallSummary(mappedData: MutableMap<String, String>) {

        val status = mappedData["af_status"] // Organic / Non-organic
        var infoText = """
                Install Type: $status

                """.trimIndent()
        val mediaSource = mappedData["media_source"]
        infoText += """
                Media Source: $mediaSource

                """.trimIndent()
        val installTime = mappedData["install_time"] // timestamp
        infoText += """
                Install Time(GMT): $installTime

                """.trimIndent()
        val clickTime = mappedData["click_time"] // timestamp
        infoText += """
                Click Time(GMT): $clickTime

                """.trimIndent()
        val isFirstLaunch = mappedData["is_first_launch"]
        infoText += """
                Is First Launch: $isFirstLaunch

                """.trimIndent()
        // Appends, so each successful conversion callback adds another block.
        attributionText += infoText
        // Additional data filter and processing
        filterAttributes(mappedData)
        AppConfig.campaign = mappedData["campaign"]
        AppConfig.mediaSource = mappedData["media_source"]
        // Making it little less ugly
        if (AppConfig.campaign == null) AppConfig.campaign = "none"
        if (AppConfig.mediaSource == null) AppConfig.mediaSource = "none"
        // Handy debug
        val event = HashMap<String, Any?>()
        event["status"] = AppConfig.campaign
        event["media_source"] = AppConfig.mediaSource
        // For example, a missing campaign with media source "fb" gives
        // "utm_source=fb&utm_campaign=none".
        AppConfig.utmParams = "utm_source=${AppConfig.mediaSource}&utm_campaign=${AppConfig.campaign}"

        // Fires after campaign, mediaSource and utmParams are set, so the callback can read them.
        afresult.onAppsFlyerSuccess()

        AppsFlyerLib.getInstance().logEvent(AppConfig.application, "info", event)
    }

    /**
     * Keep only the attributes named by the tracking keys
     *
     * @param map result map
     */
    private fun filterAttributes(map: Map<String, String>) {
        // Cleared first so attributes from an earlier conversion callback do not leak into the
        // next campaign key.
        attributes.clear()
        // Only attributes named by some tracking key survive. The !! holds because containsKey was
        // checked and the map holds no null values.
        for ((_, attributeKeys) in trackingKeys) {
            for (attributeKey in attributeKeys) if (map.containsKey(attributeKey)) {
                attributes[attributeKey] = map[attributeKey]!!
            }
        }
    }

    /**
     * Create a string key from the tracking keys and the attribute values collected for them
     *
     * @return tracking keys with their values joined by '|', separated by '_'
     */
    fun buildCampaignKey(): String {
        var campaignKey = ""

        // Segments follow TrackingKeysMap order and are joined by "_". For example, if only
        // campaign="Summer Sale" and media_source="fb" were kept, the result is
        // "ucnt_0|0|0_ucmp_Summer_Sale_aid_0_lid_0_uts_fb".
        for ((trackingKey, keys) in trackingKeys) {
            var trackingKeyStr = trackingKey

            // A flagged tracking key takes only its first attribute when that one is present,
            // otherwise the remaining attributes are collected
            var firstOnly = flags.containsKey(trackingKey)
            for (attributeKey in keys) {
                val found = attributes.containsKey(attributeKey)
                if( firstOnly && found ) {
                    // An aliased attribute adds its alias and then the value, e.g. adset="x" gives
                    // "aid|x|".
                    trackingKeyStr += (if(aliases.containsKey(attributeKey)) { aliases[attributeKey] + "|" } else "") + attributes[attributeKey] + "|"
                    break // next keys
                } else if(firstOnly) {
                    // A missing first attribute of a flagged key adds no "0|". The rest are then
                    // collected as for unflagged keys.
                    firstOnly = false
                    continue  // next keys
                } else if(found) {
                    // Flag is off, so we could collect values now
                    trackingKeyStr += (if(aliases.containsKey(attributeKey)) { aliases[attributeKey] + "|" } else "") + attributes[attributeKey] + "|"
                } else { trackingKeyStr += "0|" }
            }
            // remove last pipe and append underscore
            campaignKey += trackingKeyStr.replace("\\|$".toRegex(), "") + "_"
        }
        // Removing last underscore
        campaignKey = campaignKey.replace("_$".toRegex(), "")
        // Replace encoded and plain spaces with underscores
        campaignKey = campaignKey.replace("%20| ".toRegex(), "_")
        return campaignKey
    }

    /**
     * Aliases written before the value of the matching attribute
     */
    private class AliasMap : HashMap<String, String>() {
        init {
            put("adset", "aid")
            put("af_channel", "source")
            put("adset_id", "as.id")
        }
    }

    /**
     * Tracking keys and, in order, the attributes whose values they collect
     */
    private class TrackingKeysMap : LinkedHashMap<String, Array<String>>(){
        /**
         * LinkedHashMap keeps insertion order, which fixes the segment order of the campaign key.
         */
        init {
            put("ucnt_", arrayOf("af_adset", "adset", "af_channel", "adset_id"))
            put("ucmp_", arrayOf("campaign"))
            put("aid_", arrayOf("adgroup", "af_ad"))
            put("lid_", arrayOf("af_siteid"))
            put("uts_", arrayOf("media_source"))
        }
    }

    /**
     * Tracking keys that use only their first attribute when it is present
     */
    private class FlagMap : HashMap<String, Boolean>() {

        /**
         * Only key presence is checked; the Boolean values are never read.
         */
        init {
            put("aid_", true)
            put("ucnt_", true)
        }
    }

}
