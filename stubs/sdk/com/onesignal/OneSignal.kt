// Stand-in for the OneSignal push SDK 3.x (its dependencies are not served): it only records that
// push was started.
package com.onesignal

import android.content.Context

object OneSignal {
    var initialized = false

    enum class OSInFocusDisplayOption { Notification }

    fun startInit(context: Context) = Builder()

    class Builder {
        fun inFocusDisplaying(option: OSInFocusDisplayOption) = this
        fun unsubscribeWhenNotificationsAreDisabled(value: Boolean) = this
        // Only sets a flag; OneSignal's init starts push.
        fun init() {
            initialized = true
        }
    }
}
