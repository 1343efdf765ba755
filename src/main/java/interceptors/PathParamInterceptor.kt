/*
 * OkHttp interceptor that replaces path segments exactly equal to "{apiVersion}" or "{clientId}"
 * with "1" and the SDK client ID.
 */
package interceptors

import io.galmefen.vpnclient.VpnClientSdk
import okhttp3.Interceptor
import okhttp3.Response

internal class PathParamInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val inputRequest = chain.request()
        val requestBuilder = inputRequest.newBuilder()
        val requestUrlBuilder = inputRequest.url.newBuilder()
        val pathSegments = inputRequest.url.pathSegments
        // Placeholders match whole segments only, so "v{clientId}" is left unchanged; clientId
        // must already be set, or !! throws.
        val pathParams = listOf(
                String.format("{%s}", "apiVersion") to "1",
                String.format("{%s}", "clientId") to VpnClientSdk.clientId!!,
        )
        // Replace "{name}" path segments with their values
        for (i in pathSegments.indices) {
            for (pair in pathParams) {
                if (pair.first == pathSegments[i]) {
                    requestUrlBuilder.setPathSegment(i, pair.second)
                }
            }
        }
        requestBuilder.url(requestUrlBuilder.build())
        return chain.proceed(requestBuilder.build())
    }
}
