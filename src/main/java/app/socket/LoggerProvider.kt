/*
 * Creates a PrefixedLogger tagged with the owning socket's tag.
 */
package app.socket

import app.log.PrefixedLogger

internal class LoggerProvider(private val owner: BaseSocket) {
    operator fun invoke() = PrefixedLogger(owner.tag)
}
