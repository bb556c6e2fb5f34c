// Stand-in for the firmware server, which cannot be had here: a small HTTP server on loopback that
// serves the firmware list and the firmware files of one folder, reading each file's node id,
// hardware id and build from the file's own application-metadata block.
package net.dormebex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.tallevio.kotlin.utils.math.toULong
import java.io.File
import java.net.InetSocketAddress
import java.net.URI

class FirmwareServer(private val folder: File, private val endpoint: URI) {

    private class Firmware(val nodeId: Int, val hardwareId: Int, val build: Int, val file: File)

    private var server: HttpServer? = null

    fun start(): FirmwareServer {
        server = HttpServer.create(InetSocketAddress(endpoint.host, endpoint.port), 0).also {
            it.createContext("/") { exchange -> exchange.use { serve(it) } }
            it.start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun firmwares(): List<Firmware> = (folder.listFiles() ?: emptyArray()).filter { it.isFile }.sorted().mapNotNull { file ->
        // File metadata in bytes 0..63, application metadata in 64..127: node id, build, hardware id
        val bytes = file.readBytes()
        if (bytes.size < 128) null
        else Firmware(bytes[64].toInt() and 0xFF, bytes[71].toInt() and 0xFF, bytes.copyOfRange(66, 70).toULong().toInt(), file)
    }

    private fun serve(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix(endpoint.path).split("/")
        val list = listOf("api", "v1", "firmware", "list")
        val firmware = if (path.size == 7 && path.take(3) == list.take(3) && path[6] == "download") {
            firmwares().find { "${it.nodeId}" == path[3] && "${it.hardwareId}" == path[4] && "${it.build}" == path[5] }
        } else null
        when {
            exchange.requestMethod != "GET" -> exchange.sendResponseHeaders(405, -1)
            path == list -> respond(exchange, "application/json", firmwares().joinToString(",", "{\"data\":[", "]}") {
                "{\"nodeId\":${it.nodeId},\"hardwareId\":${it.hardwareId},\"build\":${it.build}}"
            }.toByteArray())
            firmware != null -> respond(exchange, "application/octet-stream", firmware.file.readBytes())
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    private fun respond(exchange: HttpExchange, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
