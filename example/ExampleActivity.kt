/*
 * Plays the app's first activity: onCreate hands itself to PromoInstance.startLoading as both
 * activity and IProto listener, and each callback stores its name in call.
 */
package io.custom.osflow.example

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import io.custom.osflow.IProto
import io.custom.osflow.PromoInstance

/**
 * The app's part: its first activity hands itself to osflow and prints which IProto call came.
 */
class ExampleActivity : AppCompatActivity(), IProto {
    /**
     * Null until osflow picks a screen; tests poll it and set it back to null.
     */
    var call: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PromoInstance.startLoading(this, this)
    }

    override fun onShowLocal() {
        call = "onShowLocal"
        println("IProto call: onShowLocal")
    }

    override fun onShowBrowser() {
        call = "onShowBrowser"
        println("IProto call: onShowBrowser")
    }
}
