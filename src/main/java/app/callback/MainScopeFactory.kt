/*
 * Every call creates a new MainScope, so callers never share one scope.
 */
package app.callback

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

object MainScopeFactory : () -> CoroutineScope {
    override fun invoke(): CoroutineScope = MainScope()
}
