/*
 * Shows the no-internet dialog fragment on the shared activity; PromoInstance posts it to the UI
 * thread.
 */
package io.custom.osflow

import io.custom.osflow.dialog.NoInternetDialog

internal object NoConnectionDialogTask : Runnable {
    override fun run() {
        val dialog = NoInternetDialog()
        dialog.show(
            AppConfig.instance.activity.supportFragmentManager,
            ""
        )
    }
}
