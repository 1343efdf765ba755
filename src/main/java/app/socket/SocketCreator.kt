/*
 * Creates the Socket.IO socket from the owner's url and options, routes connect, connect_error,
 * disconnect and reconnect_failed to the owner's callbacks through listen, then lets the subclass
 * register its own handlers.
 */
package app.socket

import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter

internal class SocketCreator(private val owner: BaseSocket) {
    operator fun invoke(): Socket = createSocket()

    private fun createSocket(): Socket {
        val createdSocket = IO.socket(owner.url, owner.options)

        owner.listen(createdSocket, "connect", Emitter.Listener { args ->
            owner.onConnect(*args)
        })

        owner.listen(createdSocket, "connect_error", Emitter.Listener { args ->
            owner.onConnectError(*args)
        })

        owner.listen(createdSocket, "disconnect", Emitter.Listener { args ->
            owner.onDisconnect(*args)
        })

        owner.listen(createdSocket, "reconnect_failed", Emitter.Listener { args ->
            owner.onReconnectFailed(*args)
        })

        // setupSocket runs only after the four lifecycle handlers are registered on this socket.
        owner.setupSocket(createdSocket)
        return createdSocket
    }
}
