/*
 * Callbacks by which osflow picks the app's local screen or the browser.
 */
package io.custom.osflow

interface IProto {
    fun onShowLocal();
    fun onShowBrowser();
}
