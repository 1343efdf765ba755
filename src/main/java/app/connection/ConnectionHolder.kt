package app.connection

import com.koushikdutta.async.ByteBufferList
import com.koushikdutta.async.DataEmitter
import com.koushikdutta.async.callback.DataCallback

/**
 * Receives the bytes that the app sends on one connection: once the connection manager has
 * connected, they go out as "data" events; before that they gather in the tunnel's pendingData.
 */
internal class ConnectionHolder(private val tunnel: TunnelSocket) : DataCallback {
    override fun onDataAvailable(emitter: DataEmitter, bb: ByteBufferList) {
        val bytes = bb.allByteArray
        if (tunnel.tcpConnected) {
            tunnel.emitEvent("data", TcpBytesWriter(bytes))
        } else {
            tunnel.pendingData = tunnel.pendingData?.plus(bytes) ?: bytes
        }
    }
}
