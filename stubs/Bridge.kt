// Stands in for the Mac's bridge program, which this machine lacks: an HTTPS server with a
// self-signed certificate made at start, answering the calls Hub makes (/pair, /heartbeat,
// /claim, /report, /outbound, /inbound). It prints its pairing code, queues the texts it is told
// to send and records (and prints) everything the phone tells it.
package com.selmevan.phone.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class Bridge(val port: Int = 7431, val host: String = "127.0.0.1") {

    /** The Mac's name, as the phone shows it once paired. */
    val macName: String = runCatching { InetAddress.getLocalHost().hostName }.getOrNull()?.takeIf { it.isNotBlank() } ?: "Mac"

    var code = ""; private set
    var fingerprint = ""; private set
    /** The QR code's text, as Pairing.handleBarcode reads it. */
    var pairingCode = ""; private set
    /** The security code the Mac shows under the pairing code: the fingerprint's first 8 characters. */
    val securityCode get() = fingerprint.take(8).uppercase().chunked(4).joinToString(" ")

    val heartbeats = CopyOnWriteArrayList<JSONObject>()
    val reports = CopyOnWriteArrayList<JSONObject>()
    val inbound = CopyOnWriteArrayList<JSONObject>()
    val outbound = CopyOnWriteArrayList<JSONObject>()

    private val tokens = CopyOnWriteArrayList<String>()
    private val queue = CopyOnWriteArrayList<JSONObject>()
    private var server: HttpsServer? = null

    /** The addresses the pairing code advertises: the bound one, or the machine's own when bound to every interface. */
    val addresses: List<String> get() = if (host != "0.0.0.0") listOf(host) else
        NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }.filterIsInstance<Inet4Address>().map { it.hostAddress }
            .ifEmpty { listOf("127.0.0.1") }

    fun start(): Bridge {
        val pass = UUID.randomUUID().toString().toCharArray()
        val ks = newKeyStore(pass)
        fingerprint = MessageDigest.getInstance("SHA-256").digest((ks.getCertificate("bridge") as X509Certificate).encoded)
            .joinToString("") { "%02x".format(it) }
        code = "%06d".format(SecureRandom().nextInt(1_000_000))
        pairingCode = JSONObject().put("t", "ibt-pair").put("h", JSONArray(addresses)).put("p", port)
            .put("f", fingerprint).put("c", code).toString()
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(ks, pass) }.keyManagers, null, null)
        }
        server = HttpsServer.create(InetSocketAddress(host, port), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            executor = Executors.newCachedThreadPool { r -> Thread(r, "bridge").apply { isDaemon = true } }
            createContext("/") { ex -> runCatching { handle(ex) }.onFailure { it.printStackTrace() }; ex.close() }
            start()
        }
        println("Bridge listening on ${addresses.joinToString(", ")} port $port")
        println("Pairing code (QR text): $pairingCode")
        println("Or type: address ${addresses.first()}:$port  code $code  security code $securityCode")
        return this
    }

    fun stop() { server?.stop(0); server = null }

    /** Queue a text (with a file, sent as a picture message) for the phone to claim. */
    fun send(to: String, body: String, file: File? = null) {
        val job = JSONObject().put("id", UUID.randomUUID().toString()).put("to", to).put("body", body)
        if (file != null) job.put("media", JSONArray().put(JSONObject()
            .put("mime", Files.probeContentType(file.toPath()) ?: "application/octet-stream")
            .put("name", file.name).put("b64", Base64.getEncoder().encodeToString(file.readBytes()))))
        queue += job
        println("queued ${job.getString("id")} to $to: $body${file?.let { " + ${it.name}" } ?: ""}")
    }

    /** A new PKCS12 key store holding a self-signed certificate, made by the JDK's keytool. */
    private fun newKeyStore(pass: CharArray): KeyStore {
        val dir = Files.createTempDirectory("bridge").toFile()
        val file = File(dir, "bridge.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val p = ProcessBuilder(keytool, "-genkeypair", "-alias", "bridge", "-keyalg", "EC", "-groupname", "secp256r1",
            "-dname", "CN=selmeVan Bridge", "-validity", "3650", "-storetype", "PKCS12",
            "-keystore", file.path, "-storepass", String(pass), "-keypass", String(pass))
            .redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "keytool failed: $out" }
        return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, pass) } }
            .also { dir.deleteRecursively() }
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.bufferedReader().readText().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        if (path == "/pair" && ex.requestMethod == "POST") {
            if (body.optString("code") != code) return reply(ex, 403, JSONObject().put("error",
                "That code doesn't match the one on the Mac. Check it, or show a new code."))
            val token = UUID.randomUUID().toString()
            tokens += token
            println("paired: ${body.optString("name")} ${body.optString("phone")} (app ${body.optString("app_version")})")
            return reply(ex, 200, JSONObject().put("token", token).put("mac_name", macName))
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token == null || token !in tokens) return reply(ex, 401, JSONObject().put("error", "This phone isn't paired with this Mac."))
        when ("${ex.requestMethod} $path") {
            "POST /heartbeat" -> { heartbeats += body; println("heartbeat: $body"); reply(ex, 200, JSONObject().put("ok", true)) }
            "GET /claim" -> {
                val limit = ex.requestURI.query?.split('&')?.firstOrNull { it.startsWith("limit=") }
                    ?.substringAfter('=')?.toIntOrNull() ?: 10
                val jobs = synchronized(queue) { queue.take(limit).also { queue.removeAll(it.toSet()) } }
                jobs.forEach { println("claimed ${it.getString("id")}") }
                reply(ex, 200, JSONObject().put("messages", JSONArray(jobs)))
            }
            "POST /report" -> {
                val results = body.optJSONArray("results") ?: JSONArray()
                (0 until results.length()).map { results.getJSONObject(it) }.forEach { reports += it; println("report: $it") }
                reply(ex, 200, JSONObject().put("ok", true))
            }
            "POST /outbound", "POST /inbound" -> {
                val list = if (path == "/inbound") inbound else outbound
                val msgs = body.optJSONArray("messages") ?: JSONArray()
                val ack = JSONArray()
                (0 until msgs.length()).map { msgs.getJSONObject(it) }.forEach { m ->
                    list += m; ack.put(m.getString("id"))
                    println("${path.drop(1)}: ${m.optString("from", m.optString("to"))}: ${m.optString("body")}" +
                        (m.optJSONArray("media")?.let { " + ${it.length()} file(s)" } ?: ""))
                }
                reply(ex, 200, JSONObject().put("ack", ack))
            }
            else -> reply(ex, 404, JSONObject().put("error", "No such call: ${ex.requestMethod} $path"))
        }
    }

    private fun reply(ex: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

/** Runs the bridge (port from the first argument, 7431 by default; on every interface unless a
 *  second argument names one); each line read is a text to send: "NUMBER TEXT" or
 *  "NUMBER @/path/to/file TEXT". */
fun main(args: Array<String>) {
    val bridge = Bridge(args.firstOrNull()?.toIntOrNull() ?: 7431, args.getOrNull(1) ?: "0.0.0.0").start()
    println("Type a text to send: NUMBER TEXT, or NUMBER @/path/to/file TEXT")
    generateSequence(::readLine).forEach { line ->
        val to = line.trim().substringBefore(' ')
        var rest = line.trim().substringAfter(' ', "")
        val file = if (rest.startsWith("@")) File(rest.drop(1).substringBefore(' ')).also { rest = rest.substringAfter(' ', "") } else null
        when {
            to.isBlank() -> Unit
            file != null && !file.isFile -> println("No such file: $file")
            else -> bridge.send(to, rest, file)
        }
    }
    // Standard input closed: keep serving until the process is stopped.
    Thread.currentThread().join()
}
