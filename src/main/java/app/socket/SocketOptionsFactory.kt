/*
 * Builds websocket-only Socket.IO options with reconnection, the owner's client and query.
 */
package app.socket

import io.socket.client.IO

internal class SocketOptionsFactory(private val owner: BaseSocket) {
    operator fun invoke(): IO.Options {
        // Owner must be a SocketClient, or this cast throws ClassCastException.
        val client = owner as SocketClient

        return IO.Options().apply {
            callFactory = client.httpClient
            webSocketFactory = client.httpClient

            query = owner.buildQuery()
            reconnection = true
            transports = arrayOf("websocket")
        }
    }
}
