/*
 * Every call creates a separate scope on Dispatchers.IO, with its own Job.
 */
package app.di

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

object IoScopeFactory : () -> CoroutineScope {
    override fun invoke(): CoroutineScope = CoroutineScope(Dispatchers.IO)
}
