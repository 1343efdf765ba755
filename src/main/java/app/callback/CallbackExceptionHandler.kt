package app.callback

import io.galmefen.vpnclient.rest.requests.GalmefenRequestCallback
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.CoroutineContext

/** Hands an exception that escapes a request's coroutine to the request's callback. */
class CallbackExceptionHandler(
    override val key: CoroutineContext.Key<*>,
    private val callback: GalmefenRequestCallback<*>,
) : CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        callback.onError(exception)
    }
}
