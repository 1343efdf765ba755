package app.socket

import android.net.Uri
import app.log.PrefixedLogger
import io.socket.client.Socket
import io.socket.emitter.Emitter

abstract class BaseSocket(
    val tag: String,
    val url: String,
) {
    /**
     * Options, including the query, are built once; later queryParams changes reach the socket
     * only when the query is set in them again.
     */
    val options by lazy { SocketOptionsFactory(this)() }
    val logger: PrefixedLogger by lazy { LoggerProvider(this)() }
    private val plainHttpClient by lazy { HttpClientFactory.instance() }
    val socket: Socket by lazy { SocketCreator(this)() }
    val queryParams: MutableMap<String, String> = mutableMapOf()

    companion object {
        // Runs a listener and logs any failure instead of letting it escape the socket thread.
        private fun invokeListener(
            listener: Emitter.Listener,
            owner: BaseSocket,
            event: String,
            args: Array<out Any?>,
        ) {
            try {
                listener.call(*args)
            } catch (t: Throwable) {
                // Only the event name is logged, not the throwable.
                owner.logger.log("Exception on event $event")
            }
        }
    }

    abstract fun onConnect(vararg args: Any?)

    abstract fun onDisconnect(vararg args: Any?)

    open fun onConnectError(vararg args: Any?) {
        logger.log("Connection error")
    }

    abstract fun setupSocket(socket: Socket)

    open fun onReconnectFailed(vararg args: Any?) {
        logger.log("Reconnection error")
    }

    fun listen(socket: Socket, event: String, fn: Emitter.Listener) {
        // Every handler is wrapped, so an exception from one listener is logged rather than
        // thrown.
        socket.on(event) { args -> invokeListener(fn, this, event, args) }
    }

    /**
     * Values are URL-encoded by appendQueryParameter; an empty queryParams map yields a null
     * query.
     */
    fun buildQuery(): String? =
        Uri.Builder()
            .apply {
                queryParams.forEach { (key, value) ->
                    appendQueryParameter(key, value)
                }
            }.build()
            .query
}
