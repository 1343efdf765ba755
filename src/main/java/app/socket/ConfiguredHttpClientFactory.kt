/*
 * Builds an OkHttp client whose sockets come from VpnSocketFactory and whose requests pass through
 * the path-param and app-info interceptors; each invoke builds a new client.
 */
package app.socket

import app.bypass.OkHttpBypass
import app.bypass.VpnSocketFactory
import interceptors.AppInfoInterceptor
import interceptors.PathParamInterceptor
import okhttp3.OkHttpClient

class ConfiguredHttpClientFactory {
    operator fun invoke(): OkHttpClient {
        val builder: OkHttpClient.Builder = OkHttpClient.Builder()
            .socketFactory(VpnSocketFactory.instance)
            .addInterceptor(PathParamInterceptor())
            .addInterceptor(AppInfoInterceptor())

        // OkHttpBypass gets the builder before build, so its changes are part of the client.
        OkHttpBypass.invoke(builder)
        return builder.build()
    }

    companion object {
        val instance = ConfiguredHttpClientFactory()
    }
}
