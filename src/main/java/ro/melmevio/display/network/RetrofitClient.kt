/*
 * Process-wide holder of the server base URL, one OkHttpClient and a lazily built ApiService;
 * WebSocketClient derives its URL and client from the same fields. The base URL is fixed the first
 * time the object is touched, so the system property must be set before then.
 */
package ro.melmevio.display.network

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Clientul HTTP comun. Adresa serverului vine din proprietatea `melmevio.server.url`.
 */
object RetrofitClient {

    /** Always ends with '/', as Retrofit requires of a base URL. */
    val baseUrl: String = (System.getProperty("melmevio.server.url") ?: "https://api.signage-host.example/")
        .let { if (it.endsWith("/")) it else "$it/" }

    /**
     * 15 s to connect and 60 s between reads; WebSocketClient copies this client and turns the
     * read timeout off.
     */
    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Created on first access and reused afterwards; it shares okHttpClient, including its
     * connection pool.
     */
    val apiService: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
