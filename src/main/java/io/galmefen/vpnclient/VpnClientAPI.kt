package io.galmefen.vpnclient

import androidx.annotation.Keep
import app.callback.CallbackExceptionHandler
import app.callback.MainScopeFactory
import app.callback.deliverCountryList
import app.callback.prefetchCountries
import io.galmefen.vpnclient.rest.models.Country
import io.galmefen.vpnclient.rest.requests.GalmefenRequestCallback
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Country list requests of the VPN client SDK.
 */
public open class VpnClientAPI {

  /** A lazily created coroutine scope for the callback requests. */
  private val coroutineScope: CoroutineScope by lazy(MainScopeFactory)

  /** Loads the country list on the IO dispatcher; returns an empty list on failure. */
  @Keep
  public suspend fun getCountryList(): List<Country> =
    try {
      // Runs the prefetch on the IO dispatcher, so a caller on the main thread does not block on
      // the load.
      withContext(Dispatchers.IO) { prefetchCountries() }
    } catch (@Suppress("TooGenericExceptionCaught") e: Throwable) {
      // Every Throwable lands here, so an empty list stands for both "no countries" and a failed
      // load.
      emptyList()
    }

  /** Loads the country list and reports the result to [callback]. */
  @Keep
  public fun getCountryList(callback: GalmefenRequestCallback<List<Country>>): Job =
    coroutineScope.launch(CallbackExceptionHandler(CoroutineExceptionHandler.Key, callback)) {
      // Exceptions that escape the action go to the handler built from the callback, not to the
      // scope.
      deliverCountryList(callback, this@VpnClientAPI)
    }
}
