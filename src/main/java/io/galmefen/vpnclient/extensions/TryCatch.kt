/*
 * Runs the block only when the condition holds, otherwise returns null.
 */
package io.galmefen.vpnclient.extensions

import androidx.annotation.Keep

@Keep
inline fun <T : Any?> onlyIf(condition: Boolean, block: () -> T): T? {
    return if (condition) block() else null
}
