/*
 * Feeds one AttributionHandler three conversions and checks its campaign key and
 * AppConfig.utmParams after each. Each conversion replaces the one before, so attributes missing
 * from the latest show as 0 in the key and none in the UTM string.
 */
package io.custom.osflow

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AttributionHandlerTest {

    @Test
    fun campaignKeyFollowsOrderFlagsAliasesAndPlaceholders() {
        AppConfig.application = RuntimeEnvironment.getApplication()
        val handler = AttributionHandler(object : IAppsFlyerResult {
            override fun onAppsFlyerSuccess() {}
            override fun onAppsFlyerError() {}
        })
        handler.onConversionDataSuccess(mutableMapOf("campaign" to "Summer Sale", "media_source" to "fb"))
        // The space in Summer Sale becomes an underscore in the key but stays a space in
        // utmParams.
        assertEquals("ucnt_0|0|0_ucmp_Summer_Sale_aid_0_lid_0_uts_fb", handler.buildCampaignKey())
        assertEquals("utm_source=fb&utm_campaign=Summer Sale", AppConfig.utmParams)

        // A flagged key's present first attribute wins; the earlier conversion's attributes are gone.
        handler.onConversionDataSuccess(
            mutableMapOf("af_adset" to "a%20b", "adset_id" to "9", "adgroup" to "g", "af_ad" to "h", "af_siteid" to "s")
        )
        // af_adset a%20b is decoded and its space turned to _, giving a_b, while adset_id is
        // passed over; aid takes adgroup g rather than af_ad h, and lid takes af_siteid s.
        assertEquals("ucnt_a_b_ucmp_0_aid_g_lid_s_uts_0", handler.buildCampaignKey())
        // Neither media_source nor campaign is present now, so both fall back to none.
        assertEquals("utm_source=none&utm_campaign=none", AppConfig.utmParams)

        handler.onConversionDataSuccess(mutableMapOf("af_channel" to "c", "adset_id" to "9"))
        // Without af_adset, adset_id 9 now counts, and af_channel c joins it inside ucnt.
        assertEquals("ucnt_0|source|c|as.id|9_ucmp_0_aid_0_lid_0_uts_0", handler.buildCampaignKey())
    }
}
