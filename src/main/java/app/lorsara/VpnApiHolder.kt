package app.lorsara

/** The REST API, created on first use and shared. */
internal object VpnApiHolder {
    val api: Lazy<VpnApi> = lazy(VpnApiFactory)
}
