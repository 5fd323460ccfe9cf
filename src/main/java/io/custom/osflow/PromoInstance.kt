/*
 * Coordinates startup of a host app that either shows its own local screen or opens a web URL in a
 * Custom Tab. initApplication decrypts the embedded config and starts notifications, attribution
 * tracking and Chartboost. startLoading binds the activity, the IProto listener and the
 * Preferences store, reads the saved launch mode and first-launch flag, and starts the id lookups.
 * The companion receives attribution and data-load callbacks and picks the outcome: the local
 * screen, a browser URL or an error dialog.
 */
package io.custom.osflow

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.Libraries.CBLogging
import com.onesignal.OneSignal
import io.custom.osflow.crypto.AesDecryptor
import io.custom.osflow.device.DeviceUuidFactory
import org.json.JSONObject
import java.net.URI
import java.net.URL
import java.util.Locale

public class PromoInstance {

    /**
     * The companion is the callback target handed to AttributionHandler and
     * AppsFlyerInitializer.loadData, so all state below is process-wide and shared by every call.
     */
    public companion object : IAppsFlyerResult, ILoadData {
        override fun onAppsFlyerSuccess() {
            AppsFlyerInitializer
                .instance
                .loadData(this)
        }

        /**
         * Mode 0 falls back to the local screen; any other saved mode shows the server-error
         * dialog instead.
         */
        override fun onAppsFlyerError() {
            when (launchMode) {
                0 -> proto.onShowLocal()
                else -> showServerError()
            }
        }

        override fun onData() {
            AppConfig.instance.activity.runOnUiThread(LaunchCreatedUrlTask)
        }

        /**
         * Only the first of onFailure or onTimeOut acts. In mode 1 with canShowBrowser still true,
         * the URL cached by an earlier createUrl is reopened; otherwise the local screen is shown.
         */
        override fun onFailure() {
            if (!actionDone) {
                actionDone = true
                if (launchMode == 1 && canShowBrowser)
                    AppConfig.instance.activity.runOnUiThread(LaunchCachedUrlTask)
                else proto.onShowLocal()
            }
        }

        /**
         * A timeout in mode 1 also clears canShowBrowser, which getCanShowBrowser exposes and
         * which blocks the cached-URL path in onFailure if actionDone is later reset.
         */
        override fun onTimeOut() {
            if (!actionDone) {
                actionDone = true
                if (launchMode == 1) {
                    canShowBrowser = false
                    showServerError()
                } else {
                    Log.d("", ">>>>>>>ERROR2")
                    proto.onShowLocal()
                }
            }
        }

        /**
         * Saved AUTOLOGIN value: createUrl stores 0 on a first launch or a version change, and 1
         * on a repeat launch that caches a URL. It is reloaded in startLoading and createUrl.
         */
        private var launchMode: Int =
            0
        private var canShowBrowser = true
        private lateinit var localHelper: Preferences
        private lateinit var proto: IProto
        /**
         * Set by whichever of onFailure or onTimeOut runs first; onData and onAppsFlyerError
         * neither check nor set it.
         */
        private var actionDone = false
        private var firstLaunch: Boolean = true

        private var helper: AttributionHandler = AttributionHandler(this)


        /**
         * JSONObject throws if the decrypted text is not valid JSON, and that exception propagates
         * out of initApplication.
         */
        private fun decryptData(data: String) {
            AppConfig.instance.decryptedData = JSONObject(AesDecryptor.decrypt(AppConfig.instance.apiKey, AppConfig.instance.secretKey, data))
            Log.d(">>>Data: ", AppConfig.instance.decryptedData.toString())

        }

        private fun getAFID() {
            // The id reaches afId asynchronously, so a createUrl that runs before the task
            // finishes uses the earlier afId value.
            AdvertisingIdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        private fun getUUID() {
            AppConfig.instance.uuid = DeviceUuidFactory(AppConfig.instance.application).deviceUuid.toString()
        }

        private fun initFacebook() {
        }

        private fun initChartboost() {
            Chartboost.setPIDataUseConsent(AppConfig.instance.application, Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL);
            Chartboost.startWithAppId(
                AppConfig.instance.application,
                AppConfig.instance.decryptedData.getString("chartboost_id"),
                AppConfig.instance.decryptedData.getString("chartboost_key")
            );
            Chartboost.setShouldPrefetchVideoContent(true);
            Chartboost.setShouldRequestInterstitialsInFirstSession(true);
            Chartboost.setLoggingLevel(CBLogging.Level.ALL);
        }

        private fun initNotifications() {
            OneSignal.startInit(AppConfig.instance.application)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();
        }

        private fun showNoConnection() {
            AppConfig.instance.activity.runOnUiThread(NoConnectionDialogTask);
        }

        private fun showServerError() {
            AppConfig.instance.activity.runOnUiThread(ServerErrorDialogTask);
        }

        fun replaceHostInUrl(originalURL: String, newAuthority: String?): String? {
            var uri: URI = URI(originalURL)

            uri = URI(
                uri.scheme.lowercase(Locale.US),
                newAuthority, uri.path, uri.query, uri.fragment
            )

            val port: Int = uri.port
            if (port > 0 && port == uri.toURL().getDefaultPort()) {
                uri = URI(
                    uri.scheme, uri.userInfo, uri.host,
                    -1, uri.path, uri.query, uri.fragment
                )
            }
            return uri.toString()
        }

        /**
         * Both branches append "_" plus the campaign key (after "?" if the path has none), then
         * "_tid=" with afId and "_cid=" with uuid. Example: path "site.com/x" with key "k" gives
         * "site.com/x?_k_tid=" followed by afId, "_cid=" and uuid.
         */
        fun createUrl(): String {
            launchMode = localHelper.getIntPref("AUTOLOGIN")
            var utmKey = helper.buildCampaignKey();
            var resultUrl = "";
            //First launch or config version has changed
            if (isFirstLaunch() || localHelper.getStringPref("CONFIG_VERSION") != AppConfig.instance.responseData.getString(
                    "version"
                )
            ) {
                // First launch or a new config version resets the mode to 0, records the version
                // and builds from the raw path without caching the result.
                localHelper.putInt("AUTOLOGIN", 0);
                //Reset First launch flag
                setFirstLaunch(true);
                localHelper.putString(
                    "CONFIG_VERSION",
                    AppConfig.instance.responseData.getString("version")
                )
                resultUrl =
                    AppConfig.instance.responseData.getString("path") + (if (AppConfig.instance.responseData.getString(
                            "path"
                        ).indexOf("?") >= 0
                    ) "_" + utmKey else "?_" + utmKey) + "_tid=" + AppConfig.instance.afId + "_cid=" + AppConfig.instance.uuid;
            } else {
                // Reached only on a repeat launch with an unchanged version. It switches the
                // stored mode to 1 and caches the URL for LaunchCachedUrlTask.
                if (!isFirstLaunch()) {
                    localHelper.putInt("AUTOLOGIN", 1);
                    localHelper.putString(
                        "CONFIG_VERSION",
                        AppConfig.instance.responseData.getString("version")
                    )
                    var path = AppConfig.instance.responseData.getString("path");
                    if (!path.contains("https://")) {
                        path = "https://" + AppConfig.instance.responseData.getString("path");
                    }
                    var domain: String
                    // android_link may be a full URL, whose host is taken, or a bare domain, which
                    // URL() rejects for lacking a protocol, so the raw string is used instead.
                    try {
                        domain = URL(AppConfig.instance.responseData.getString("android_link")).host;
                    } catch (e: Exception) {
                        domain = AppConfig.instance.responseData.getString("android_link")
                    }
                    // The !! holds because replaceHostInUrl either returns a toString() result or
                    // throws.
                    val baseUrl = replaceHostInUrl(path, domain)!!

                    resultUrl = baseUrl + (if (baseUrl.indexOf("?") >= 0) "_" + utmKey else "?_" + utmKey) + "_tid=" + AppConfig.instance.afId + "_cid=" + AppConfig.instance.uuid;

                    localHelper.putString("AUTOLOGIN_URL", resultUrl);
                }
            }
            Log.d(">>>AutologinUrl", resultUrl)
            return resultUrl;
        }

        fun getCanShowBrowser(): Boolean {
            return canShowBrowser
        }



        fun getHelper(): AttributionHandler {
            return helper
        }

        fun getLocalHelper(): Preferences {
            return localHelper
        }

        internal fun getProto(): IProto {
            return proto
        }

        fun hasConnection(): Boolean {
            val cm =
                AppConfig.instance.application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = cm.activeNetworkInfo
            // Having no active network counts as offline.
            return activeNetwork != null && activeNetwork.isConnected
        }

        /**
         * Must run before startLoading, because startLoading's device-id and connectivity checks
         * read the application stored here. Notifications, tracking and Chartboost depend on flags
         * and ids from the decrypted JSON.
         */
        fun initApplication(data: String, myApplication: Application) {
            decryptData(data)
            AppConfig.instance.application = myApplication;
            AppConfig.instance.afKey = AppConfig.instance.decryptedData.getString("af_key");

            initFacebook()

            if (AppConfig.instance.decryptedData.getBoolean("init_notification")) {
                initNotifications()
            }

            // Tracking and Chartboost start only when online, and an empty chartboost_id also
            // skips Chartboost.
            if (hasConnection()) {
                getHelper().startTracking();
                if (AppConfig.instance.decryptedData.getString("chartboost_id").isNotEmpty()) {
                    initChartboost()
                }
            }


        }

        fun isActionDone(): Boolean {
            return actionDone
        }

        fun isFirstLaunch(): Boolean {
            return firstLaunch
        }

        public fun setActionDone(value: Boolean) {
            actionDone = value
        }

        fun setCanShowBrowser(value: Boolean) {
            canShowBrowser = value
        }

        fun setFirstLaunch(value: Boolean) {
            firstLaunch = value
        }

        fun setLocalHelper(value: Preferences) {
            localHelper = value;
        }

        /**
         * Sets the lateinit proto and localHelper that the callbacks and createUrl read. Invoking
         * those before this throws for uninitialized properties.
         */
        fun startLoading(iproto: IProto, myActivity: AppCompatActivity) {

            AppConfig.instance.activity = myActivity
            proto = iproto
            this.setLocalHelper(Preferences());
            launchMode = getLocalHelper().getIntPref("AUTOLOGIN")
            // The stored flag is read into firstLaunch before false is written back, so later runs
            // see false.
            this.setFirstLaunch(getLocalHelper().getBoolean(Preferences.firstLaunchKey))

            getLocalHelper().putBoolean(Preferences.firstLaunchKey, false)
            getUUID()
            getAFID()
            // When offline, mode 0 shows the local screen at once and mode 1 shows the
            // no-connection dialog. When online, the choice is left to the attribution and load
            // callbacks.
            if (!hasConnection()) {
                if (launchMode == 0) {
                    proto.onShowLocal()

                } else {
                    showNoConnection()
                }
            }

        }

    }
}
