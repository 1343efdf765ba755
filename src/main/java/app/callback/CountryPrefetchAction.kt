package app.callback

import app.lorsara.VpnApiHolder
import io.galmefen.vpnclient.rest.models.Country

/**
 * The API is created on first access, and later calls reuse it.
 */
suspend fun prefetchCountries(): List<Country> {
    val api = VpnApiHolder.api.value
    return api.loadCountries()
}
