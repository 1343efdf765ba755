package app.di

import kotlinx.coroutines.CoroutineScope

/** The SDK's shared coroutine scopes, created on first use. */
object LazyHandlers {
    /** Runs the SDK's setup off the main thread. */
    val factoryLazy: Lazy<CoroutineScope> = lazy(IoScopeFactory)

    /** Runs the VPN service's work on the main thread. */
    val handlerLazy: Lazy<CoroutineScope> = lazy(UiScopeFactory)
}
