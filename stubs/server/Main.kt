/*
 * Stand-in for the content server (see ContentServer.kt): starts it on 127.0.0.1.
 *   stubs/server.sh [--port 8080] [--media DIR] [--data DIR] [--web-cleanup FILE] [--throttle KIB_PER_S]
 */
package stubs.server

import okhttp3.mockwebserver.MockWebServer
import java.io.File
import java.net.InetAddress
import kotlin.concurrent.thread

fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    val port = options["port"]?.toInt() ?: 8080
    val media = File(options["media"] ?: "stubs/server/example/media")
    val data = File(options["data"] ?: "target/stand-in-server")
    val webCleanup = File(options["web-cleanup"] ?: "stubs/server/example/web-cleanup.json")
    val throttle = options["throttle"]?.toLong() ?: 0

    val server = MockWebServer()
    server.dispatcher = ContentServer(media, data, webCleanup, throttle * 1024)
    server.start(InetAddress.getByName("127.0.0.1"), port)
    // MockWebServer keeps every request for takeRequest(); nothing here needs them.
    thread(isDaemon = true, name = "forget-requests") { while (true) server.takeRequest() }

    val base = "http://127.0.0.1:${server.port}"
    println("Stand-in content server on $base/")
    println("  media files:   ${media.absolutePath} (as $base/media/<name>)")
    println("  stored data:   ${data.absolutePath} (screens.json, screen-<CODE>/)")
    if (throttle > 0) println("  media speed:   $throttle KiB/s")
    println("  web cleanup:   ${webCleanup.absolutePath}${if (webCleanup.isFile) "" else " (missing: none served)"}")
    println("  operator:      GET $base/operator/screens, POST $base/operator/activate?code=CODE (playlist JSON), " +
        "POST $base/operator/push?code=CODE (text), POST $base/operator/delete?code=CODE")
    println("Ctrl-C stops it.")
}
