/*
 * Opens the URL saved under AUTOLOGIN_URL in a Custom Tab with URL-bar hiding, first recording it
 * as dialogLink, then tells the IProto listener the browser was shown. PromoInstance posts it to
 * the UI thread.
 */
package io.custom.osflow

import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

internal object LaunchCachedUrlTask : Runnable {
    override fun run() {
        AppConfig.instance.dialogLink =
            PromoInstance.getLocalHelper().getStringPref("AUTOLOGIN_URL")
        val builder = CustomTabsIntent.Builder()
        builder.enableUrlBarHiding();
        val customTabsIntent = builder.build()
        customTabsIntent.launchUrl(
            AppConfig.instance.activity, Uri.parse(
                AppConfig.instance.dialogLink
            )
        )
        PromoInstance.getProto().onShowBrowser()
    }
}
