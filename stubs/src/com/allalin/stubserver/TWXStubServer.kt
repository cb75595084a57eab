// Stand-in for the publisher's distribution server, which can't be had here: serves the projects
// under a data folder (stubs/distribution) to the reader, and keeps the purchases, analytics, test
// device registrations and problem reports the reader posts.
package com.allalin.stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Routes (the project id is also the app key the reader sends as X-App-Key):
 * GET  projects/{id}/application            the project, built from the files of {id}/application
 *                                           (one key per file; %BASE% becomes this server's address)
 * GET  projects/{id}/items/{item}/archive   {id}/items/{item} as a zip (a Range asks for its rest)
 * GET  projects/{id}/images|templates/{file}, projects/{id}/search.db   the files as they are
 * POST projects/{id}/purchases              accepted when the store's receipt confirms every purchase
 * POST projects/{id}/test-devices, projects/{id}/problems, analytics/events   kept
 * An unknown project answers {"error": "Invalid app key", "code": 40100}.
 */
class TWXStubServer(private val dataDir: File, port: Int = 0) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val executor = Executors.newFixedThreadPool(4)
    private val archives = ConcurrentHashMap<String, ByteArray>()

    /** What the reader posted, by route: "purchases", "test-devices", "problems", "analytics" (one event a line). */
    val received = ConcurrentHashMap<String, MutableList<String>>()

    val baseUrl: String
        get() = "http://${server.address.address.hostAddress}:${server.address.port}/"

    init {
        server.executor = executor
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (exception: Exception) {
                send(exchange, 500, error(exception.toString(), 50000))
            } finally {
                exchange.close()
            }
        }
    }

    fun start(): TWXStubServer {
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        executor.shutdown()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        val post = exchange.requestMethod == "POST"
        if (post && path == listOf("analytics", "events")) {
            keep("analytics", GZIPInputStream(exchange.requestBody).reader().readText())
            send(exchange, 200, "")
            return
        }
        val projectId = path.getOrNull(1)
        val project = File(dataDir, projectId ?: "")
        val appKey = exchange.requestHeaders.getFirst("X-App-Key")
        if (path[0] != "projects" || projectId.isNullOrEmpty() || !project.isDirectory || (appKey != null && appKey != projectId)) {
            send(exchange, 401, error("Invalid app key", 40100))
            return
        }
        val route = path.drop(2)
        when {
            !post && route == listOf("application") -> application(exchange, project)
            !post && route.size == 3 && route[0] == "items" && route[2] == "archive" -> archive(exchange, project, route[1])
            !post && route.size == 2 && (route[0] == "images" || route[0] == "templates") -> file(exchange, File(project, route.joinToString("/")))
            !post && route == listOf("search.db") -> file(exchange, File(project, "search.db"))
            post && route == listOf("purchases") -> purchases(exchange)
            post && route.size == 1 && (route[0] == "test-devices" || route[0] == "problems") -> {
                keep(route[0], exchange.requestBody.reader().readText())
                send(exchange, 200, "{}")
            }
            else -> send(exchange, 404, error("Not found: ${exchange.requestURI.path}", 40400))
        }
    }

    /** The application answer, with each item's content_size the size of its archive; unchanged answers are 304. */
    private fun application(exchange: HttpExchange, project: File) {
        val answer = JsonObject()
        project.resolve("application").listFiles { file -> file.extension == "json" }!!.sorted().forEach { file ->
            answer.add(file.nameWithoutExtension, JsonParser().parse(file.readText().replace("%BASE%", baseUrl)))
        }
        (answer.get("items") as? JsonArray)?.forEach { item ->
            val id = item.asJsonObject.get("id").asString
            if (project.resolve("items/$id").isDirectory) {
                item.asJsonObject.addProperty("content_size", archiveOf(project, id).size)
            }
        }
        val body = answer.toString().toByteArray()
        val etag = "\"" + MessageDigest.getInstance("MD5").digest(body).joinToString("") { "%02x".format(it) } + "\""
        exchange.responseHeaders.add("ETag", etag)
        exchange.responseHeaders.add("Cache-Control", "no-cache")
        if (exchange.requestHeaders.getFirst("If-None-Match") == etag) {
            exchange.sendResponseHeaders(304, -1)
        } else {
            send(exchange, 200, body, "application/json")
        }
    }

    private fun archive(exchange: HttpExchange, project: File, itemId: String) {
        if (!project.resolve("items/$itemId").isDirectory) {
            send(exchange, 404, error("No content for item $itemId", 40401))
            return
        }
        val zip = archiveOf(project, itemId)
        val from = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull() ?: 0
        if (from in 1 until zip.size) {
            exchange.responseHeaders.add("Content-Range", "bytes $from-${zip.size - 1}/${zip.size}")
            send(exchange, 206, zip.copyOfRange(from, zip.size), "application/zip")
        } else {
            send(exchange, 200, zip, "application/zip")
        }
    }

    private fun archiveOf(project: File, itemId: String): ByteArray = archives.getOrPut(project.name + "/" + itemId) {
        val folder = project.resolve("items/$itemId")
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            folder.walkTopDown().filter { it.isFile }.sorted().forEach { file ->
                zip.putNextEntry(ZipEntry(file.relativeTo(folder).invariantSeparatorsPath))
                zip.write(file.readBytes())
                zip.closeEntry()
            }
        }
        bytes.toByteArray()
    }

    private fun file(exchange: HttpExchange, file: File) {
        if (file.isFile) {
            send(exchange, 200, file.readBytes(), "application/octet-stream")
        } else {
            send(exchange, 404, error("Not found: ${file.name}", 40400))
        }
    }

    /**
     * A purchase counts only when its receipt, the store's record of it, names the same product
     * and says it is purchased (purchaseState 1); one that does not is refused with its product.
     */
    private fun purchases(exchange: HttpExchange) {
        val posted = form(exchange.requestBody.reader().readText())["purchases"] ?: "[]"
        keep("purchases", posted)
        val refused = JsonParser().parse(posted).asJsonArray.map { it.asJsonObject }.filterNot { purchase ->
            val receipt = purchase.get("receipt")?.asString?.let { JsonParser().parse(it).asJsonObject }
            receipt != null && receipt.get("productId")?.asString == purchase.get("product_identifier")?.asString &&
                    receipt.get("purchaseState")?.asInt == 1
        }
        if (refused.isEmpty()) {
            send(exchange, 200, "")
        } else {
            send(exchange, 402, error("Purchase not confirmed by the store: " +
                    refused.joinToString { it.get("product_identifier")?.asString ?: "?" }, 40200))
        }
    }

    private fun keep(route: String, text: String) {
        received.getOrPut(route) { CopyOnWriteArrayList() }.addAll(if (route == "analytics") text.lines() else listOf(text))
        println("[$route] $text")
    }

    private fun form(body: String): Map<String, String> = body.split('&').filter { it.contains('=') }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun error(message: String, code: Int): String {
        val json = JsonObject()
        json.addProperty("error", message)
        json.addProperty("code", code)
        return json.toString()
    }

    private fun send(exchange: HttpExchange, code: Int, body: String) {
        send(exchange, code, body.toByteArray(), "application/json")
    }

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }

    companion object {
        /** Arguments: the data folder (stubs/distribution) and a port (none or 0: a free one). */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = TWXStubServer(File(args.getOrElse(0) { "stubs/distribution" }), args.getOrNull(1)?.toInt() ?: 0).start()
            println("Distribution server stand-in at ${server.baseUrl}")
        }
    }
}
