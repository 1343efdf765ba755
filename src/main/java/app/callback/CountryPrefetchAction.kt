package app.callback

import app.lorsara.LorsaRaFallbacks
import io.galmefen.vpnclient.rest.models.Country

/**
 * The lazy fallback is created on first access, and later calls reuse it.
 */
suspend fun prefetchCountries(): List<Country> {
    val api = LorsaRaFallbacks.netFallbackLazy.value
    return api.loadCountries()
}
