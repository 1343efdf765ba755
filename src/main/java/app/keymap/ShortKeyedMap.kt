package app.keymap

import app.packet.ConnectionEntry
import java.util.concurrent.ConcurrentHashMap

/**
 * The original destinations of the connections redirected to the local proxy, keyed by their
 * source port.
 */
class ShortKeyedMap : ConcurrentHashMap<Short, ConnectionEntry>() {
    companion object {
        val instance = ShortKeyedMap()
    }
}
