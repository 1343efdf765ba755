/*
 * Reads TCP fields at a fixed offset of 20 bytes into the packet buffer.
 */
package app.packet

class TcpHeader(
    data: ByteArray,
) : PacketView(data, 20)
