/*
 * Each call builds a new TcpHeader view over the holder's current buffer.
 */
package app.callback

import app.packet.TcpHeader

class TcpHeaderProvider(
    val holder: PacketHolder,
) : () -> TcpHeader {
    override fun invoke(): TcpHeader {
        return TcpHeader(holder.buffer.value)
    }
}
