/*
 * Reads IP header fields from byte 0 of the packet buffer.
 */
package app.packet

class IpHeader(
    data: ByteArray,
) : PacketView(data, 0)
