package app.connection

import org.json.JSONObject

internal class PacketBytesWriter(private val packageBytes: ByteArray) : (JSONObject) -> Unit {
    override fun invoke(it: JSONObject) {
        // Uses "pakg", the same key that incoming "data" events are read from.
        it.put("pakg", packageBytes)
    }
}
