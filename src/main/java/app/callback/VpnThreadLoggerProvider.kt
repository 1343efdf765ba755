/*
 * Each call returns a new logger whose lines carry the VpnThread prefix.
 */
package app.callback

import app.log.PrefixedLogger

object VpnThreadLoggerProvider : () -> PrefixedLogger {
    override fun invoke(): PrefixedLogger = PrefixedLogger("VpnThread")
}
