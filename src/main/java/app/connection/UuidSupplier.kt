/*
 * Returns a fresh random UUID string on each call, used as a lazy initializer.
 */
package app.connection

import java.util.UUID

internal object UuidSupplier : () -> String {
    override fun invoke(): String = UUID.randomUUID().toString()
}
