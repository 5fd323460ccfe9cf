/*
 * Callbacks reporting the outcome of a data load: success, failure or timeout.
 */
package io.custom.osflow

interface ILoadData {
    fun onData();

    fun onFailure();

    fun onTimeOut();
}
