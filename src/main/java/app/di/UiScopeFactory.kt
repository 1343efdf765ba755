/*
 * Every call creates a new main-thread scope, so separate callers never share cancellation.
 */
package app.di

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

object UiScopeFactory : () -> CoroutineScope {
    override fun invoke(): CoroutineScope = MainScope()
}
