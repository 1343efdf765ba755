package app.lorsara

import okhttp3.OkHttpClient
import retrofit2.Retrofit

/** The REST client and its Retrofit, created on first use and shared. */
internal object NetworkHolder {
    val httpClient: Lazy<OkHttpClient> = lazy(HttpClientFactory)
    val retrofit: Lazy<Retrofit> = lazy(RetrofitFactory)
}
