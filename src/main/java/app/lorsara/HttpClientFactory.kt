/*
 * Builds the OkHttp client on VpnSocketFactory's sockets with two interceptors, then lets a
 * configurer adjust the builder; the factory passes a no-op one.
 */
package app.lorsara

import app.bypass.VpnSocketFactory
import interceptors.AppInfoInterceptor
import interceptors.PathParamInterceptor
import okhttp3.OkHttpClient

internal object HttpClientFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient = bypass(
        block = NoopClientConfigurer
    )
}


private fun bypass(
    block: (OkHttpClient.Builder) -> Unit
) = OkHttpClient.Builder()
    .apply {
        socketFactory(VpnSocketFactory.instance)
        addInterceptor(PathParamInterceptor())
        addInterceptor(AppInfoInterceptor())
        // Applied last, so it can override these defaults.
        block(this)
    }.build()
