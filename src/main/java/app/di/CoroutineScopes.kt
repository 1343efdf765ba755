package app.di

import kotlinx.coroutines.CoroutineScope

/** The SDK's shared coroutine scopes, created on first use. */
object CoroutineScopes {
    /** Runs the SDK's setup off the main thread. */
    val ioScope: Lazy<CoroutineScope> = lazy(IoScopeFactory)

    /** Runs the VPN service's work on the main thread. */
    val uiScope: Lazy<CoroutineScope> = lazy(UiScopeFactory)
}
