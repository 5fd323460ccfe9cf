/*
 * Drives PromoInstance through whole app starts under Robolectric and checks each outcome:
 * services started, device ids, the offline, failure and timeout branches, the promo URL and the
 * copy saved of it. Every test goes through launch(), which resets the shared settings, AUTOLOGIN
 * mode, action and browser flags and afId before building ExampleActivity, so no test leans on
 * another. The config server speaks real loopback HTTP, and the SDK classes record what they
 * receive for the asserts to read.
 */
package io.custom.osflow

import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.appsflyer.AppsFlyerLib
import com.chartboost.sdk.Chartboost
import com.onesignal.OneSignal
import configserver.ConfigServer
import io.custom.osflow.crypto.AesDecryptor
import io.custom.osflow.example.ExampleActivity
import io.custom.osflow.example.ExampleLaunch
import io.custom.osflow.example.ExampleLaunch.Companion.idleUntil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.net.InetAddress
import java.net.ServerSocket

/**
 * The jobs of shared/jobs.md as an app starts them. PromoInstance is one shared object: each test
 * sets the state it relies on.
 */
@RunWith(RobolectricTestRunner::class)
class PromoInstanceTest {
    /**
     * Kept so pressDialogButton can recreate the activity that launch() built.
     */
    private lateinit var controller: ActivityController<ExampleActivity>
    private val server = ConfigServer("""{"version": "2", "path": "https://promo.test/start", "android_link": "https://android.test/x"}""")

    @After
    fun stopServer() = server.stop()

    /**
     * The app's start-up: settings with serverUrl, then the first activity in the given launch mode.
     */
    private fun launch(mode: Int, online: Boolean = true, serverUrl: String = server.url, settings: Map<String, Any> = ExampleLaunch.settings): ExampleActivity {
        val application = RuntimeEnvironment.getApplication()
        // With no active network, osflow takes its offline branch during start-up.
        if (!online) shadowOf(application.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        AppConfig.apiKey = ExampleLaunch.API_KEY
        AppConfig.secretKey = ExampleLaunch.SECRET_KEY
        // Encrypted on each call, so serverUrl can differ between launches within one test.
        PromoInstance.initApplication(ExampleLaunch.encryptSettings(settings, serverUrl), application)
        // AUTOLOGIN picks the mode: on failure, 0 calls onShowLocal, while 1 shows a dialog or
        // opens the saved URL, as the tests below check.
        Preferences().putInt("AUTOLOGIN", mode)
        // A second launch in the same test would otherwise inherit the flags the first one left.
        PromoInstance.setActionDone(false)
        PromoInstance.setCanShowBrowser(true)
        // A marker that start-up overwrites, which the wait below watches for.
        AppConfig.afId = "unset"
        controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val activity = controller.get()
        // afId is set from another thread; waiting here lets each test begin after start-up has
        // settled.
        idleUntil { AppConfig.afId != "unset" }
        return activity
    }

    /**
     * Plays AppsFlyer delivering ExampleLaunch.conversion, copied because the listener takes a
     * MutableMap.
     */
    private fun convert() = PromoInstance.getHelper().onConversionDataSuccess(ExampleLaunch.conversion.toMutableMap())

    /** Turns the screen while the dialog shows, then presses its button, which finishes the new activity. */
    private fun pressDialogButton(title: String) {
        // Lets the dialog post before the activity is rebuilt.
        shadowOf(Looper.getMainLooper()).idle()
        // recreate() destroys and rebuilds the activity, as a screen turn does; the checks below
        // need the dialog to reappear on the new one.
        val activity = controller.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(title, dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The button must finish the rebuilt activity, not the destroyed one.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun initApplicationDecryptsSettingsAndStartsServices() {
        launch(0)
        // server_url came out of the encrypted settings intact, so both sides used the same keys.
        assertEquals(server.url, AppConfig.decryptedData.getString("server_url"))
        assertEquals("example-af-key", AppsFlyerLib.getInstance().devKey)
        // The helper is the conversion listener handed to AppsFlyer's init.
        assertSame(PromoInstance.getHelper(), AppsFlyerLib.getInstance().listener)
        assertTrue(AppsFlyerLib.getInstance().started && OneSignal.initialized)
        assertEquals("example-chartboost-id", Chartboost.appId)

        // These SDK objects keep their fields between launches, so they are cleared before the
        // second run.
        AppsFlyerLib.getInstance().started = false
        OneSignal.initialized = false
        Chartboost.appId = null
        // Offline and with init_notification false, the asserts below expect AppsFlyer, OneSignal
        // and Chartboost all left unstarted.
        launch(0, online = false, settings = ExampleLaunch.settings + ("init_notification" to false))
        assertFalse(AppsFlyerLib.getInstance().started || OneSignal.initialized)
        assertNull(Chartboost.appId)
    }

    @Test
    fun launchKeepsDeviceIdsAndClearsFirstLaunch() {
        launch(0)
        // Robolectric gives each test fresh preferences, so this launch is the app's first.
        assertTrue(PromoInstance.isFirstLaunch())
        // Start-up replaced the unset marker with an empty string.
        assertEquals("", AppConfig.afId)
        val uuid = AppConfig.uuid
        launch(0)
        assertFalse(PromoInstance.isFirstLaunch())
        // The UUID stays the same across launches, while isFirstLaunch turns false.
        assertEquals(uuid, AppConfig.uuid)
    }

    @Test
    fun offlineLaunchShowsLocalOrNoInternetByMode() {
        // In mode 0 offline, onShowLocal comes during launch itself, before any conversion.
        assertEquals("onShowLocal", launch(0, online = false).call)
        launch(1, online = false)
        pressDialogButton("No Internet")
        // After recreate, controller.get() is the new activity, and no IProto call reached it.
        assertNull(controller.get().call)
    }

    @Test
    fun conversionLoadsConfigAndOpensPromoUrl() {
        val activity = launch(0)
        convert()
        idleUntil { activity.call != null }
        assertEquals("onShowBrowser", activity.call)
        // The UTM string reached the server percent-encoded, so the space became %20.
        assertEquals("utm_source=fb&utm_campaign=Summer%20Sale", server.query)
        // Traced: the path has no query, so ? is added, then _ and the campaign key, with adset x
        // and af_ad ad 7 placed and spaces turned to _, then _tid= and _cid= plus the install
        // UUID.
        assertEquals(
            "https://promo.test/start?_ucnt_aid|x|0|0_ucmp_Summer_Sale_aid_ad_7_lid_0_uts_fb_tid=_cid=" + AppConfig.uuid,
            shadowOf(activity).nextStartedActivity.dataString
        )
        // Version 2 from the answer is kept for the next launch to compare.
        assertEquals("2", Preferences().getStringPref("CONFIG_VERSION"))
        assertTrue("info" in AppsFlyerLib.getInstance().events)
    }

    @Test
    fun nextLaunchWithSameVersionSwapsHostAndSavesUrl() {
        launch(0)
        // Two launches make this a later start rather than the first.
        launch(0)
        Preferences().putString("CONFIG_VERSION", "2")
        // Set directly, so no server call; its version matches the saved 2.
        AppConfig.responseData = JSONObject("""{"version": "2", "path": "promo.test/start?a=1", "android_link": "https://android.test/x"}""")
        val suffix = "_" + PromoInstance.getHelper().buildCampaignKey() + "_tid=_cid=" + AppConfig.uuid
        // Same version: promo.test is swapped for android_link's host android.test, and the
        // scheme-less path gains https; the suffix follows ?a=1 with no second ?.
        assertEquals("https://android.test/start?a=1$suffix", PromoInstance.createUrl())
        assertEquals(1, Preferences().getIntPref("AUTOLOGIN"))
        // Mode 1 and this saved URL are what a failed load later reopens.
        assertEquals("https://android.test/start?a=1$suffix", Preferences().getStringPref("AUTOLOGIN_URL"))

        // On a new version the path is used as it stands, without a scheme; the mode returns to 0,
        // and 3 is saved.
        AppConfig.responseData.put("version", "3")
        assertEquals("promo.test/start?a=1$suffix", PromoInstance.createUrl())
        assertEquals(0, Preferences().getIntPref("AUTOLOGIN"))
        assertEquals("3", Preferences().getStringPref("CONFIG_VERSION"))
    }

    @Test
    fun failedConfigLoadOpensSavedUrlOnceInModeOneElseLocal() {
        // Binds a free loopback port and closes it at once, so connecting there is refused rather
        // than timing out.
        val refused = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { "http://localhost:${it.localPort}/" }
        val activity = launch(1, serverUrl = refused)
        // Saved after launch, so the failure branch has a URL to open.
        Preferences().putString("AUTOLOGIN_URL", "https://android.test/saved")
        convert()
        idleUntil { activity.call != null }
        // In mode 1, a refused config load opens the saved URL in the browser.
        assertEquals("onShowBrowser", activity.call)
        assertEquals("https://android.test/saved", shadowOf(activity).nextStartedActivity.dataString)
        activity.call = null
        // A second failure calls nothing, so the saved URL opens once per start.
        PromoInstance.onFailure()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.call)

        // In mode 0, the same refused server falls back to onShowLocal.
        val local = launch(0, serverUrl = refused)
        convert()
        idleUntil { local.call != null }
        assertEquals("onShowLocal", local.call)
    }

    @Test
    fun timedOutConfigLoadShowsServerErrorInModeOneElseLocal() {
        // The kernel accepts the connection into the backlog but nothing ever answers, so the 10 s
        // read timeout fires within idleUntil's 15 s.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            launch(1, serverUrl = "http://localhost:${silent.localPort}/")
            convert()
            idleUntil { ShadowDialog.getLatestDialog() != null }
            // By the time the dialog shows, canShowBrowser is already false.
            assertFalse(PromoInstance.getCanShowBrowser())
            pressDialogButton("Server Error")
        }
        val local = launch(0)
        // In mode 0, onTimeOut calls onShowLocal the first time; the second call below changes
        // nothing.
        PromoInstance.onTimeOut()
        assertEquals("onShowLocal", local.call)
        local.call = null
        PromoInstance.onTimeOut()
        assertNull(local.call)
    }

    @Test
    fun attributionFailureShowsLocalOrServerErrorByMode() {
        val local = launch(0)
        // Mode 0 calls onShowLocal at once, with no looper run needed.
        PromoInstance.getHelper().onConversionDataFail("no data")
        assertEquals("onShowLocal", local.call)
        launch(1)
        // In mode 1, an attribution failure brings up the Server Error dialog.
        PromoInstance.getHelper().onAttributionFailure("no data")
        pressDialogButton("Server Error")
    }

    @Test
    fun appOpenAttributionLogsEachAttribute() {
        // Each attribute is logged under LOG_TAG as key = value, in map order.
        PromoInstance.getHelper().onAppOpenAttribution(mutableMapOf("a" to "1", "b" to "2"))
        assertEquals(
            listOf("onAppOpen_attribute: a = 1", "onAppOpen_attribute: b = 2"),
            ShadowLog.getLogsForTag("LOG_TAG").map { it.msg }
        )
    }

    @Test
    fun replaceHostDropsDefaultPortAndWrongKeyFailsToDecrypt() {
        // The scheme is lowercased and the default https port 443 dropped, while path, query and
        // fragment are kept.
        assertEquals("https://android.test/a?b=1#c", PromoInstance.replaceHostInUrl("HTTPS://promo.test/a?b=1#c", "android.test:443"))
        AppConfig.apiKey = ExampleLaunch.API_KEY
        AppConfig.secretKey = ExampleLaunch.SECRET_KEY
        val data = ExampleLaunch.encryptSettings(ExampleLaunch.settings, "http://localhost/")
        // The reversed secret is a different 32-character key, and the test expects decrypt to
        // throw with it.
        assertThrows(Exception::class.java) { AesDecryptor.decrypt(ExampleLaunch.API_KEY, ExampleLaunch.SECRET_KEY.reversed(), data) }
    }
}
