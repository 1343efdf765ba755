package app.bypass

import okhttp3.OkHttpClient

/** Applies no extra settings to an OkHttp client builder. */
internal object OkHttpBypass : (OkHttpClient.Builder) -> Unit {
  /**
   * Leaves the builder unchanged, so callers keep OkHttp's own default settings.
   */
  override fun invoke(builder: OkHttpClient.Builder) = Unit
}
