/*
 * Reads and writes values in a private shared-preferences file named "PREFS", opened from
 * AppConfig.application when a Preferences is built, so that field must be set first. Getters fall
 * back to fixed defaults, and setters save asynchronously through apply.
 */
package io.custom.osflow

import android.content.Context
import android.content.SharedPreferences

class Preferences {

    companion object {
        private const val FIRST_LAUNCH_KEY = "FIRST_LAUNCH"

        val firstLaunchKey get() = FIRST_LAUNCH_KEY

    }

    private var prefs : SharedPreferences = AppConfig.application.getSharedPreferences("PREFS", Context.MODE_PRIVATE)

    fun getBoolean (key : String) : Boolean {
        // A key never written reads as true.
        return prefs.getBoolean(key, true) // is this first launch?
    }

    fun getIntPref (key : String) : Int {
        return prefs.getInt(key, 0)
    }

    fun getStringPref (key : String) : String {
        // A missing key yields "none".
        return prefs.getString(key, "none")!!
    }

    fun putString (key : String, value : String) {
        prefs.edit().putString(key, value).apply()
    }

    fun putInt (key : String, value : Int) {
        prefs.edit().putInt(key, value).apply()
    }

    fun putBoolean (key : String, value : Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

}
