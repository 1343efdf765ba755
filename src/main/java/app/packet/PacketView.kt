/*
 * Each subclass fixes its own offset, and writes change the given array in place, so every other
 * view over that array sees them.
 */
package app.packet

// Big-endian accessors over a packet buffer, relative to [offset].
abstract class PacketView(
    val data: ByteArray,
    val offset: Int,
) {
    fun writeShort(position: Int, value: Short) {
        // The high byte goes first: writing 0x1234 stores 0x12 and then 0x34.
        data[offset + position] = (value.toInt() shr 8).toByte()
        data[offset + position + 1] = value.toByte()
    }

    fun readShort(position: Int): Short {
        // Each byte is masked with 0xFF so its sign does not spread before the two halves are
        // joined.
        return (((data[offset + position].toInt() and 0xFF) shl 8) or (data[offset + position + 1].toInt() and 0xFF)).toShort()
    }

    fun readInt(position: Int): Int {
        return ((data[offset + position].toInt() and 0xFF) shl 24) or
            ((data[offset + position + 1].toInt() and 0xFF) shl 16) or
            ((data[offset + position + 2].toInt() and 0xFF) shl 8) or
            (data[offset + position + 3].toInt() and 0xFF)
    }
}
