/*
 * Reads the saved UUID string, or saves a new random one when absent, so every later instance
 * returns the same value.
 */
package io.custom.osflow.device

import android.content.Context
import java.util.UUID

/**
 * Gives this install one UUID, made on first use and kept in the app's SharedPreferences.
 */
class DeviceUuidFactory(context: Context) {
    private val prefs = context.getSharedPreferences("DEVICE_ID", Context.MODE_PRIVATE)

    /**
     * apply() writes to disk later, but SharedPreferences serves the new value to reads at once.
     */
    val deviceUuid: UUID = UUID.fromString(
        prefs.getString("UUID", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("UUID", it).apply() }
    )
}
