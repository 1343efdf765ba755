package app.callback

import app.lorsara.LorsaRaFallbacks

/**
 * The lazy fallback is created on first access, and later calls reuse it.
 */
suspend fun prefetchCountries(): Any? {
    val api = LorsaRaFallbacks.netFallbackLazy.value
    return api.loadCountries()
}
