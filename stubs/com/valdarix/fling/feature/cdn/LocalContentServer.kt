// Stand-in for the content server (CDN) of chapter files, audio and covers: the JDK's own HTTP server on localhost,
// on a free port, serving the files of the user's data folder (setting `fling.data`: the start command's --data=DIR;
// default ./fling-data). ContentUriResolver starts it the first time a content URI is needed.
package com.valdarix.fling.feature.cdn

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.util.concurrent.Executors

object LocalContentServer {
    const val DATA_SETTING = "fling.data"

    /**
     * Starts a server over [root] (by default the data folder the setting names at each request) and returns its base
     * URL, e.g. "http://127.0.0.1:40123/".
     */
    fun start(root: File? = null): String {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            exchange.use { ex ->
                val dir = (root ?: File(System.getProperty(DATA_SETTING) ?: "fling-data")).canonicalFile
                val file = File(dir, URLDecoder.decode(ex.requestURI.rawPath, "UTF-8")).canonicalFile
                if (!file.path.startsWith(dir.path + File.separator) || !file.isFile) {
                    ex.sendResponseHeaders(404, -1)
                    return@use
                }
                ex.responseHeaders.add("Content-Type", Files.probeContentType(file.toPath()) ?: "application/octet-stream")
                if (ex.requestMethod == "HEAD") {
                    ex.responseHeaders.add("Content-Length", file.length().toString())
                    ex.sendResponseHeaders(200, -1)
                } else {
                    ex.sendResponseHeaders(200, file.length())
                    file.inputStream().use { it.copyTo(ex.responseBody) }
                }
            }
        }
        server.executor = Executors.newCachedThreadPool { Thread(it, "content-server").apply { isDaemon = true } }
        server.start()
        return "http://127.0.0.1:${server.address.port}/"
    }
}
