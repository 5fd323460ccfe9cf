/*
 * Runs osflow's start-up end to end under Robolectric. Settings encrypted together with the config
 * server's URL go to PromoInstance.initApplication, and ExampleActivity starts loading. Once
 * AppConfig.afId is readable, a conversion goes to the attribution listener, and the run waits for
 * an IProto call. The order matters: encryptSettings reads its keys from AppConfig, and the
 * conversion must come after start-up. PromoInstanceTest reuses the companion's inputs and
 * helpers.
 */
package io.custom.osflow.example

import android.os.Looper
import android.widget.TextView
import configserver.ConfigServer
import io.custom.osflow.AppConfig
import io.custom.osflow.PromoInstance
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Starts osflow as an app and its outside services would, under Robolectric:
 * `mvn -q test -Dtest=ExampleLaunch`. Its inputs stand at the top of the companion.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleLaunch {

    companion object {
        // The inputs: the app's keys and settings, the config server's answer, the conversion.
        const val API_KEY = "example-iv-16chr"
        /**
         * API_KEY becomes the IV and this string the AES-256 key; substring cuts them to exactly
         * 16 and 32 characters, so shorter values throw.
         */
        const val SECRET_KEY = "example-secret-key-of-32-chars!!"
        val settings = mapOf<String, Any>(
            "af_key" to "example-af-key",
            "init_notification" to true,
            "chartboost_id" to "example-chartboost-id",
            "chartboost_key" to "example-chartboost-key"
        )
        /**
         * PromoInstanceTest shows version stored as CONFIG_VERSION and path used as the promo
         * URL's base.
         */
        const val SERVER_ANSWER =
            """{"version": "1", "path": "https://promo.example.com/start?lang=en", "android_link": "https://android.example.com"}"""
        /**
         * Given to the listener as a mutable copy; media_source fb and campaign Summer Sale reach
         * the server as utm_source=fb&utm_campaign=Summer%20Sale.
         */
        val conversion = mapOf<String, Any>(
            "af_status" to "Non-organic",
            "media_source" to "fb",
            "campaign" to "Summer Sale",
            "adset" to "x",
            "af_ad" to "ad 7"
        )

        /**
         * The settings as the app ships them: with "server_url" added, encrypted with AppConfig's keys.
         */
        fun encryptSettings(settings: Map<String, Any>, serverUrl: String): String {
            // Pairs with AesDecryptor's AES/CBC; PKCS5 and PKCS7 padding are the same for AES's
            // 16-byte blocks.
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            // Reads the keys from AppConfig, so they must be set before this runs.
            cipher.init(
                Cipher.ENCRYPT_MODE,
                SecretKeySpec(AppConfig.secretKey.substring(0, 32).toByteArray(), "AES"),
                IvParameterSpec(AppConfig.apiKey.substring(0, 16).toByteArray())
            )
            // The plus makes a new map where server_url replaces any same key in settings.
            val json = JSONObject(settings + ("server_url" to serverUrl)).toString()
            return Base64.getEncoder().encodeToString(cipher.doFinal(json.toByteArray()))
        }

        /**
         * Runs the main looper's work until done() holds or 15 s pass: the config loader and the
         * advertising id answer from other threads.
         */
        fun idleUntil(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 15_000
            do {
                // Runs the tasks queued so far on Robolectric's main looper, including those
                // posted from other threads.
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return
                // After 15 s it returns without failing, and the caller's later checks show what
                // never happened.
                Thread.sleep(20)
            } while (System.currentTimeMillis() < end)
        }
    }

    @Test
    fun launch() {
        val server = ConfigServer(SERVER_ANSWER)
        // Set before encryptSettings and initApplication, which both read them.
        AppConfig.apiKey = API_KEY
        AppConfig.secretKey = SECRET_KEY
        PromoInstance.initApplication(encryptSettings(settings, server.url), RuntimeEnvironment.getApplication())
        // setup() drives the activity through onCreate, where it calls startLoading.
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        // Waits until reading AppConfig.afId stops throwing, that is, until start-up sets it from
        // another thread.
        idleUntil { runCatching { AppConfig.afId }.isSuccess }
        // Delivers the conversion as the AppsFlyer SDK would, and osflow then loads its config.
        PromoInstance.getHelper().onConversionDataSuccess(conversion.toMutableMap())
        idleUntil { activity.call != null }
        val dialog = ShadowDialog.getLatestDialog()
        println("Config server got the query: " + server.query)
        println("Custom Tab opened: " + shadowOf(activity).nextStartedActivity?.dataString)
        // In AUTOLOGIN mode 1, failures bring up a dialog rather than a callback, as
        // PromoInstanceTest checks.
        println("Dialog shown: " + (dialog?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text ?: "none"))
        server.stop()
    }
}
