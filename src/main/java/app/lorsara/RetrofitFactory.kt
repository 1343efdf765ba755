package app.lorsara

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

internal object RetrofitFactory : () -> Retrofit {
    /**
     * Retrofit requires the base URL to end with '/'. Relative paths such as "{clientId}/..." then
     * resolve under api/v1/. The system property vpnclient.apiUrl replaces the service's URL.
     */
    override fun invoke(): Retrofit = buildRetrofit(
        client = NetworkHolder.httpClient.value,
        baseUrl = System.getProperty("vpnclient.apiUrl", "https://vpn-api.service.example/api/v1/")
    )
}


private fun buildRetrofit(
    baseUrl: String,
    client: OkHttpClient
) = Retrofit.Builder()
    .addConverterFactory(MoshiConverterFactory.create())
    .baseUrl(baseUrl)
    .client(client)
    .build()
