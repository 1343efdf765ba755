package app.keymap

import app.log.PrefixedLogger

object ProxyLoggerProvider : () -> PrefixedLogger {
    /**
     * Each call makes a separate logger whose lines carry the Proxy tag.
     */
    override fun invoke(): PrefixedLogger = PrefixedLogger("Proxy")
}
