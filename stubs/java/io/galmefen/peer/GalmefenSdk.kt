// Stand-in for the maker's peer SDK, which is not served by any registry: only the call that
// VpnClientSdk makes. It records the API key of the context's application and nothing more.
package io.galmefen.peer

import android.content.Context

object GalmefenSdk {
    /** The API key that enable() was last given, or null before the first call. */
    @Volatile
    var apiKey: String? = null
        private set

    fun enable(context: Context, apiKey: String) {
        context.applicationContext
        this.apiKey = apiKey
    }
}
