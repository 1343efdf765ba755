/*
 * Async callback: onResult gets the value, and onError gets the failure.
 */
package io.galmefen.vpnclient.rest.requests

import androidx.annotation.Keep

@Keep
interface GalmefenRequestCallback<T> {
    fun onResult(result: T)
    fun onError(error: Throwable)
}
