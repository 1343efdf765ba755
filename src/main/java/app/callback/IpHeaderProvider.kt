/*
 * Each call builds a new IpHeader view over the holder's current buffer.
 */
package app.callback

import app.packet.IpHeader

class IpHeaderProvider(
    val holder: PacketHolder,
) : () -> IpHeader {
    override fun invoke(): IpHeader {
        return IpHeader(holder.buffer.value)
    }
}
