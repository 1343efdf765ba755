package app.keymap

import com.koushikdutta.async.AsyncNetworkSocket
import com.koushikdutta.async.AsyncSocket
import com.koushikdutta.async.Util
import com.koushikdutta.async.callback.DataCallback

/**
 * The app's side of one connection that the local proxy accepted. It reads nothing until resumed.
 * Calls may come from any thread; those that AndroidAsync requires on its own thread are posted
 * there.
 */
class TcpSocket(private val socket: AsyncSocket) {
    init {
        socket.pause()
    }

    /** The network socket under any wrappers, found on first use; null when there is none. */
    val networkSocket: Lazy<AsyncNetworkSocket?> = lazy {
        Util.getWrappedSocket(socket, AsyncNetworkSocket::class.java)
    }

    /** Receives the bytes that the app sends. */
    var callback: DataCallback?
        get() = socket.dataCallback
        set(value) {
            socket.dataCallback = value
        }

    fun resume() = socket.resume()

    fun pause() = socket.pause()

    /** The connection manager's side is ready: reading the app's bytes goes on. */
    fun markReady() = resume()

    fun close() {
        socket.server.post { socket.close() }
    }

    /**
     * Writes all of [bytes] to the app from AndroidAsync's thread. A write that starts while an
     * earlier one still waits for the socket can overtake that one's rest.
     */
    fun write(bytes: ByteArray) {
        socket.server.post { Util.writeAll(socket, bytes) {} }
    }
}
