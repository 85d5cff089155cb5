/*
 * Stand-in for the content server, which can't be had here: a small working replacement that
 * speaks the API of the app's own ApiService and WebSocketClient (paths, X-Screen-Key header, the
 * JSON of the app's own models in ro.melmevio.display.network). It keeps the registered screens,
 * lets the operator activate a screen by its pairing code with a playlist, serves media files with
 * Range, stores screenshots, playback logs and audio status, serves the web-cleanup bundle and
 * pushes the operator's text to a screen's WebSocket. Operator endpoints are under /operator/.
 */
package stubs.server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import ro.melmevio.display.network.ClientPlaylistResponse
import ro.melmevio.display.network.ElneRexBundle
import ro.melmevio.display.network.PlaybackLog
import ro.melmevio.display.network.RegisterRequest
import java.io.File
import java.io.RandomAccessFile
import java.net.URLDecoder
import java.nio.file.Files
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit

/** One registered screen; the playlist is the operator's, as the app's own model. */
class Screen(
    val key: String,
    var pairingCode: String,
    var activated: Boolean = false,
    var playlist: ClientPlaylistResponse? = null,
    var lastSeen: String? = null,
)

class ContentServer(
    private val mediaDir: File,
    private val dataDir: File,
    private val webCleanupFile: File?,
    /** Media bytes per second (0 = as fast as it goes), so a download takes the time a real network takes. */
    private val throttle: Long = 0,
) : Dispatcher() {

    private val gson: Gson = Gson()
    private val pretty: Gson = GsonBuilder().setPrettyPrinting().create()
    private val screensFile = File(dataDir, "screens.json")
    private val screens = mutableListOf<Screen>()
    private val sockets = mutableMapOf<String, WebSocket>()

    init {
        dataDir.mkdirs()
        if (screensFile.isFile) {
            screens += pretty.fromJson<List<Screen>>(screensFile.readText(), object : TypeToken<List<Screen>>() {}.type)
            log("${screens.size} screen(s) read from $screensFile")
        }
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        val response = try {
            when {
                path == "/api/screens/register" && request.method == "POST" -> register(request)
                path == "/api/screens/playlist" && request.method == "GET" -> playlist(request)
                path == "/api/screens/screenshot" && request.method == "POST" -> screenshot(request)
                path == "/api/screens/playback-logs" && request.method == "POST" -> playbackLogs(request)
                path == "/api/screens/audio-status" && request.method == "POST" -> audioStatus(request)
                path == "/api/screens/web-cleanup" && request.method == "GET" -> webCleanup(request)
                path == "/ws/screens" -> webSocket(url.queryParameter("key"))
                path.startsWith("/media/") && request.method == "GET" -> media(request, path.removePrefix("/media/"))
                path == "/operator/activate" && request.method == "POST" -> activate(url.queryParameter("code"), request)
                path == "/operator/delete" && request.method == "POST" -> delete(url.queryParameter("code"))
                path == "/operator/push" && request.method == "POST" -> push(url.queryParameter("code"), request)
                path == "/operator/screens" && request.method == "GET" -> text(200, pretty.toJson(screenList()))
                else -> text(404, "no such endpoint: ${request.method} $path")
            }
        } catch (e: Exception) {
            text(400, "bad request: ${e.message}")
        }
        log("${request.method} ${url.encodedPath}${url.encodedQuery?.let { "?$it" } ?: ""} -> ${response.status.substringAfter(' ')}")
        return response
    }

    // ---- screens (app side) ----

    private fun register(request: RecordedRequest): MockResponse {
        val body = gson.fromJson(request.body.readUtf8(), RegisterRequest::class.java)
        val key = body.uniqueKey
        val code = body.pairingCode
        val screen = synchronized(screens) {
            val screen = screens.find { it.key == key }?.also { it.pairingCode = code }
                ?: Screen(key, code).also { screens += it }
            screen.lastSeen = Instant.now().toString()
            save()
            screen
        }
        log("screen registered: code $code, key $key")
        return json(200, answerFor(screen) ?: ClientPlaylistResponse(activated = false))
    }

    private fun playlist(request: RecordedRequest): MockResponse {
        val screen = screenOf(request) ?: return text(404, "unknown screen")
        synchronized(screens) { screen.lastSeen = Instant.now().toString() }
        val answer = answerFor(screen) ?: return text(403, "screen not activated")
        return json(200, answer)
    }

    /** The operator's playlist with activated=true, the server's clock and the bundle's version. */
    private fun answerFor(screen: Screen): ClientPlaylistResponse? {
        val playlist = synchronized(screens) { screen.playlist.takeIf { screen.activated } } ?: return null
        return playlist.copy(
            activated = true,
            serverTime = Instant.now().toString(),
            webCleanupVersion = playlist.webCleanupVersion ?: bundle()?.version,
        )
    }

    private fun screenshot(request: RecordedRequest): MockResponse {
        val screen = screenOf(request) ?: return text(404, "unknown screen")
        val file = File(folderOf(screen), "screenshot-${LocalDateTime.now().format(STAMP)}.jpg")
        file.writeBytes(request.body.readByteArray())
        log("screenshot of ${screen.pairingCode} stored: $file (${file.length()} bytes)")
        return json(200, mapOf("stored" to file.name))
    }

    private fun playbackLogs(request: RecordedRequest): MockResponse {
        val screen = screenOf(request) ?: return text(404, "unknown screen")
        val type = object : TypeToken<List<PlaybackLog>>() {}.type
        val logs: List<PlaybackLog> = gson.fromJson(request.body.readUtf8(), type)
        val file = File(folderOf(screen), "playback-logs.json")
        synchronized(this) {
            val all = (if (file.isFile) pretty.fromJson<List<PlaybackLog>>(file.readText(), type) else emptyList()) + logs
            file.writeText(pretty.toJson(all))
        }
        logs.forEach { log("playback log of ${screen.pairingCode}: ${it.timestamp} ${it.eventType} media ${it.mediaId} playlist ${it.playlistId}") }
        return json(200, mapOf("received" to logs.size))
    }

    private fun audioStatus(request: RecordedRequest): MockResponse {
        val screen = screenOf(request) ?: return text(404, "unknown screen")
        val status = JsonParser.parseString(request.body.readUtf8()).asJsonObject
        status.addProperty("received_at", Instant.now().toString())
        val file = File(folderOf(screen), "audio-status.json")
        file.writeText(pretty.toJson(status))
        log("audio status of ${screen.pairingCode}: $status")
        return json(200, mapOf("stored" to file.name))
    }

    private fun webCleanup(request: RecordedRequest): MockResponse {
        screenOf(request) ?: return text(404, "unknown screen")
        val bundle = bundle() ?: return text(404, "no web-cleanup bundle (start with --web-cleanup FILE)")
        return json(200, bundle)
    }

    private fun bundle(): ElneRexBundle? =
        webCleanupFile?.takeIf { it.isFile }?.let { gson.fromJson(it.readText(), ElneRexBundle::class.java) }

    private fun webSocket(key: String?): MockResponse {
        val screen = synchronized(screens) { screens.find { it.key == key } } ?: return text(404, "unknown screen")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(sockets) { sockets.put(screen.key, webSocket) }?.cancel()
                log("WebSocket of ${screen.pairingCode} open")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                log("WebSocket of ${screen.pairingCode} says: $text")
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket, "closed ($code)")

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket, "lost (${t.message})")

            private fun gone(webSocket: WebSocket, how: String) {
                synchronized(sockets) { if (sockets[screen.key] === webSocket) sockets.remove(screen.key) }
                log("WebSocket of ${screen.pairingCode} $how")
            }
        })
    }

    // ---- media ----

    private fun media(request: RecordedRequest, encodedName: String): MockResponse =
        mediaFile(request, encodedName).apply { if (throttle > 0) throttleBody(throttle, 1, TimeUnit.SECONDS) }

    private fun mediaFile(request: RecordedRequest, encodedName: String): MockResponse {
        val file = File(mediaDir, URLDecoder.decode(encodedName, "UTF-8")).canonicalFile
        if (!file.path.startsWith(mediaDir.canonicalPath + File.separator) || !file.isFile) {
            return text(404, "no such media file")
        }
        val length = file.length()
        val type = Files.probeContentType(file.toPath()) ?: "application/octet-stream"
        val range = request.getHeader("Range")?.let { RANGE.matchEntire(it.trim()) }
            ?: return MockResponse().setResponseCode(200).setHeader("Content-Type", type)
                .setHeader("Accept-Ranges", "bytes").setBody(Buffer().apply { write(file.readBytes()) })
        val start = range.groupValues[1].toLong()
        if (start >= length) {
            return MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */$length")
        }
        val end = range.groupValues[2].takeIf { it.isNotEmpty() }?.toLong()?.coerceAtMost(length - 1) ?: (length - 1)
        val bytes = ByteArray((end - start + 1).toInt())
        RandomAccessFile(file, "r").use { it.seek(start); it.readFully(bytes) }
        return MockResponse().setResponseCode(206).setHeader("Content-Type", type)
            .setHeader("Accept-Ranges", "bytes").setHeader("Content-Range", "bytes $start-$end/$length")
            .setBody(Buffer().apply { write(bytes) })
    }

    // ---- operator ----

    private fun activate(code: String?, request: RecordedRequest): MockResponse {
        val screen = screenByCode(code) ?: return text(404, "no screen with pairing code $code")
        val playlist = gson.fromJson(request.body.readUtf8(), ClientPlaylistResponse::class.java)
            ?: return text(400, "empty playlist")
        val update = synchronized(screens) {
            val wasActive = screen.activated
            screen.activated = true
            screen.playlist = playlist
            save()
            wasActive
        }
        log("screen ${screen.pairingCode} activated with playlist '${playlist.name}' (${playlist.items.size} items, " +
            "${playlist.allocations?.size ?: 0} allocations)")
        // A screen that already plays learns of the new playlist the way it learns of any change.
        if (update) send(screen, "playlist_updated")
        return text(200, pretty.toJson(screenList().first { it["key"] == screen.key }))
    }

    private fun delete(code: String?): MockResponse {
        val screen = screenByCode(code) ?: return text(404, "no screen with pairing code $code")
        synchronized(screens) {
            screens.remove(screen)
            save()
        }
        log("screen ${screen.pairingCode} deleted")
        send(screen, "screen_deleted")
        synchronized(sockets) { sockets.remove(screen.key) }?.close(1000, "screen deleted")
        return text(200, "deleted $code")
    }

    private fun push(code: String?, request: RecordedRequest): MockResponse {
        val screen = screenByCode(code) ?: return text(404, "no screen with pairing code $code")
        val message = request.body.readUtf8()
        return if (send(screen, message)) text(200, "sent") else text(409, "screen $code has no open WebSocket")
    }

    private fun send(screen: Screen, message: String): Boolean {
        val socket = synchronized(sockets) { sockets[screen.key] } ?: return false
        log("to ${screen.pairingCode} over WebSocket: $message")
        return socket.send(message)
    }

    private fun screenList(): List<Map<String, Any?>> = synchronized(screens) {
        screens.map {
            mapOf(
                "key" to it.key,
                "pairing_code" to it.pairingCode,
                "activated" to it.activated,
                "connected" to synchronized(sockets) { sockets.containsKey(it.key) },
                "playlist_name" to it.playlist?.name,
                "items" to it.playlist?.items?.size,
                "last_seen" to it.lastSeen,
                "folder" to folderOf(it).path,
            )
        }
    }

    // ---- helpers ----

    private fun screenOf(request: RecordedRequest): Screen? {
        val key = request.getHeader("X-Screen-Key")
        return synchronized(screens) { screens.find { it.key == key } }
    }

    private fun screenByCode(code: String?): Screen? =
        synchronized(screens) { screens.find { it.pairingCode.equals(code, ignoreCase = true) } }

    private fun folderOf(screen: Screen) = File(dataDir, "screen-${screen.pairingCode}").apply { mkdirs() }

    private fun save() = screensFile.writeText(pretty.toJson(screens))

    private fun json(code: Int, body: Any) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    private fun text(code: Int, body: String) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "text/plain; charset=utf-8").setBody(body + "\n")

    private companion object {
        val RANGE = Regex("bytes=(\\d+)-(\\d*)")
        val STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS")
        val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")

        fun log(message: String) = println("${LocalDateTime.now().format(TIME)} [stand-in] $message")
    }
}
