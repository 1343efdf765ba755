/*
 * Adds the configured OkHttp client that socket options use per socket.
 */
package app.socket

import okhttp3.OkHttpClient

abstract class SocketClient(socketName: String, url: String): BaseSocket(socketName, url) {
    val httpClient: OkHttpClient by lazy { ConfiguredHttpClientFactory.instance() }
}
