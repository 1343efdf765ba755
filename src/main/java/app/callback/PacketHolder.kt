package app.callback

/** Holds the buffer that one packet at a time is read into, allocated on first use. */
class PacketHolder {
    val buffer: Lazy<ByteArray> = lazy(PacketBufferFactory)
}
