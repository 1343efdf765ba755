/*
 * Supplies a new default OkHttpClient through one shared factory instance.
 */
package app.socket

import okhttp3.OkHttpClient

class HttpClientFactory {
    operator fun invoke(): OkHttpClient = OkHttpClient()

    companion object {
        val instance = HttpClientFactory()
    }
}
