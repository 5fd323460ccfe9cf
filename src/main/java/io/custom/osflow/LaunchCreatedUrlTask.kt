/*
 * Follows the same flow as the cached variant, but takes its URL from PromoInstance.createUrl,
 * which also updates the stored launch mode, config version and cached URL as side effects.
 */
package io.custom.osflow

import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

internal object LaunchCreatedUrlTask : Runnable {
    override fun run() {
        AppConfig.instance.dialogLink = PromoInstance.createUrl()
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
