/*
 * Suspends until the API returns its country list, then passes that list to the callback's
 * onResult.
 */
package app.callback

import io.galmefen.vpnclient.VpnClientAPI
import io.galmefen.vpnclient.rest.models.Country
import io.galmefen.vpnclient.rest.requests.GalmefenRequestCallback

suspend fun deliverCountryList(
    callback: GalmefenRequestCallback<List<Country>>,
    api: VpnClientAPI,
) {
    callback.onResult(api.getCountryList())
}
