/*
 * Callback pair reporting whether attribution setup succeeded or failed; PromoInstance implements
 * both.
 */
package io.custom.osflow

interface IAppsFlyerResult {
    fun onAppsFlyerSuccess();
    fun onAppsFlyerError();
}
