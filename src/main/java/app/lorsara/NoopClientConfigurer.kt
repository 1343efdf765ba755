/*
 * Builder configurer that changes nothing, so the default client setup stands.
 */
package app.lorsara

import okhttp3.OkHttpClient

internal object NoopClientConfigurer : (OkHttpClient.Builder) -> Unit {
  override fun invoke(builder: OkHttpClient.Builder) = Unit
  
}
