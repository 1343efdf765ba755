package app.log

/**
 * Lines take the form "[prefix] message" for every message.
 */
class PrefixedLogger(val prefix: String) {
    fun log(message: String) {
        // The formatted line is built but not written anywhere.
        val s = "[$prefix] $message"
    }
}
