/*
 * Shows the server-error dialog fragment on the shared activity; PromoInstance posts it to the UI
 * thread.
 */
package io.custom.osflow

import io.custom.osflow.dialog.ServerErrorDialog

internal object ServerErrorDialogTask : Runnable {
    override fun run() {
        val dialog = ServerErrorDialog()
        dialog.show(
            AppConfig.instance.activity.supportFragmentManager,
            ""
        )
    }
}
