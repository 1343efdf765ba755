package app.lorsara

/** The REST API, created on first use and shared. */
internal object LorsaRaFallbacks {
    val netFallbackLazy: Lazy<VpnApi> = lazy(VpnApiFactory)
}
