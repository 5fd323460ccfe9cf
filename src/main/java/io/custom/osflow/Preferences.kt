package io.custom.osflow

import android.content.Context
import android.content.SharedPreferences

class Preferences {

    companion object {
        private const val FIRST_LAUNCH_KEY = "FIRST_LAUNCH"

        val firstLaunchKey get() = FIRST_LAUNCH_KEY

    }

    /**
     * Reads AppConfig.application at construction, so it must already be assigned.
     */
    private var prefs : SharedPreferences = AppConfig.application.getSharedPreferences("PREFS", Context.MODE_PRIVATE)

    fun getBoolean (key : String) : Boolean {
        // A missing key reads as true, so an unset first-launch flag means first launch.
        val v = prefs.getBoolean(key, true) // is this first launch?
        return v
    }

    fun getIntPref (key : String) : Int {
        return prefs.getInt(key, 0)
    }

    fun getStringPref (key : String) : String {
        // The non-null default means a missing key yields "none".
        return prefs.getString(key, "none")!!
    }

    fun putString2 (k : String, v  : String) {
        prefs.edit().putString(k, v).apply()
    }

    fun putInt2 (k : String, v  : Int) {
        prefs.edit().putInt(k, v).apply()
    }

    fun putBoolean2 (k : String, v  : Boolean) {
        prefs.edit().putBoolean(k, v).apply()
    }

}
