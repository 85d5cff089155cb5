/*
 * Retrofit interface for the content server; RetrofitClient builds it with a Gson converter, so
 * bodies are JSON. Every call except registration sends the screen key in X-Screen-Key. The two
 * @Streaming downloads return the raw body, so callers read it as a stream instead of having it
 * buffered. For endpoints returning Response<Unit>, PlaylistRepository checks only the status
 * code.
 */
package ro.melmevio.display.network

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * API-ul serverului de conținut; ecranul se identifică prin header-ul `X-Screen-Key`.
 */
interface ApiService {

    /**
     * Registration returns the same response type as the playlist sync.
     */
    @POST("api/screens/register")
    suspend fun registerClient(@Body request: RegisterRequest): Response<ClientPlaylistResponse>

    /** 403 = ecran neactivat încă, 404 = ecran necunoscut (șters). */
    @GET("api/screens/playlist")
    suspend fun getPlaylist(@Header("X-Screen-Key") key: String): Response<ClientPlaylistResponse>

    /** [range] is the `Range: bytes=N-` header of a resumed download, or null. */
    @Streaming
    @GET
    suspend fun downloadMedia(
        @Url url: String,
        @Header("X-Screen-Key") key: String,
        @Header("Range") range: String?
    ): Response<ResponseBody>

    @POST("api/screens/screenshot")
    suspend fun uploadScreenshot(@Header("X-Screen-Key") key: String, @Body image: RequestBody): Response<Unit>

    @POST("api/screens/playback-logs")
    suspend fun submitPlaybackLogs(@Header("X-Screen-Key") key: String, @Body logs: List<PlaybackLog>): Response<Unit>

    @POST("api/screens/audio-status")
    suspend fun reportAudioStatus(
        @Header("X-Screen-Key") key: String,
        @Body status: Map<String, @JvmSuppressWildcards Any?>
    ): Response<Unit>

    /**
     * ElneRexManager.updateBundle receives this service together with the key from syncLocked.
     */
    @GET("api/screens/web-cleanup")
    suspend fun getElneRexBundle(@Header("X-Screen-Key") key: String): Response<ElneRexBundle>

    /**
     * The argument order here is key, then URL, the reverse of downloadMedia.
     */
    @Streaming
    @GET
    suspend fun downloadAudioFile(@Header("X-Screen-Key") key: String, @Url url: String): Response<ResponseBody>
}
