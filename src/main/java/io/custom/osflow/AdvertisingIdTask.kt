/*
 * Fetches the device advertising identifier off the main thread and stores it for later URL
 * building. doInBackground queries Play services through the shared activity. Any failure,
 * including a missing result, yields an empty string. onPostExecute then writes the value into
 * AppConfig's afId on the UI thread, so afId holds the new value only once the task has finished.
 */
package io.custom.osflow

import android.os.AsyncTask
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException

class AdvertisingIdTask : AsyncTask<Void?, Void?, String>() {
    override fun doInBackground(vararg params: Void?): String? {
        var info: AdvertisingIdClient.Info? = null
        try {
            info = AdvertisingIdClient.getAdvertisingIdInfo(AppConfig.instance.activity);
        } catch (e: GooglePlayServicesNotAvailableException) {
            // Google Play services is not available entirely.
            e.printStackTrace();
        } catch (e: GooglePlayServicesRepairableException) {
            // Encountered a recoverable error connecting to Google Play services.
            e.printStackTrace();
        } catch (e: Exception) {
            e.printStackTrace();
        }
        var id: String?
        try {
            // If every lookup above failed, info is null and the !! throws, which the catch turns
            // into an empty id rather than a crash.
            id = info!!.id
        } catch (e: Exception) {
            e.printStackTrace()
            id = "";
        }
        // Return the advertising Id.
        return id;
    }

    override fun onPostExecute(advertisingId: String?) {
        super.onPostExecute(advertisingId)
        AppConfig.instance.afId = advertisingId ?: ""
    }
}
