package com.selmevan.phone

import android.util.Base64
import com.selmevan.phone.mms.Mms
import java.io.File
import java.net.URL
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTPS client for the Mac bridge.
 *
 * - Self-signed TLS: we accept the cert only if its SHA-256 fingerprint matches the stored one
 *   -- no CA, no hostname check, just identity pinning.
 * - If the remembered host or port fails, the other known hosts and the rest of the port range are tried.
 */
class Hub(private val store: Store) {

    /**
     * A code of 0 means no HTTP status was received.
     */
    class HubException(msg: String, val code: Int = 0) : Exception(msg)

    data class Job(
        val id: String,
        val to: String,
        val body: String,
        val media: List<Mms.Att> = emptyList()
    )

    companion object {
        const val PORT_FIRST = 7431
        const val PORT_LAST = 7440

        fun sha256(cert: X509Certificate): String =
            MessageDigest.getInstance("SHA-256").digest(cert.encoded)
                .joinToString("") { "%02x".format(it) }

        /**
         * TLS factory + trust manager that accepts exactly the cert whose fingerprint is `fp`
         * (any cert when `fp` is null); every fingerprint seen is passed to `seen`.
         */
        fun pinnedFactory(fp: String?, seen: (String) -> Unit = {}): SSLSocketFactory {
            val tm = object : X509TrustManager {
                // This side never accepts client certificates.
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = throw CertificateException()
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                    // Only the leaf cert is fingerprinted; the rest of the chain is never
                    // examined.
                    val got = sha256(chain[0])
                    seen(got)
                    // sha256 emits lowercase hex, so the stored value is lowercased to make the
                    // comparison case-insensitive.
                    if (fp != null && got != fp.lowercase()) throw CertificateException("This isn't the Mac you paired with.")
                }
                override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
            }
            val ctx = SSLContext.getInstance("TLS")
            ctx.init(null, arrayOf<TrustManager>(tm), null)
            return ctx.socketFactory
        }

        private fun request(host: String, port: Int, fp: String?, method: String, path: String,
                            token: String?, body: JSONObject?, seen: (String) -> Unit = {}): JSONObject {
            val url = URL("https://$host:$port$path")
            val conn = (url.openConnection() as HttpsURLConnection).apply {
                sslSocketFactory = pinnedFactory(fp, seen)
                // The default hostname check would reject a self-signed cert whose name doesn't
                // match the IP. Identity rests on the fingerprint instead, and with a null fp any
                // readable cert passes.
                setHostnameVerifier { _, session ->
                    val got = runCatching { sha256(session.peerCertificates[0] as X509Certificate) }.getOrNull()
                    got != null && (fp == null || got == fp.lowercase())
                }
                requestMethod = method
                connectTimeout = 5000; readTimeout = 30000
                setRequestProperty("Content-Type", "application/json")
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
            }
            try {
                if (body != null) {
                    conn.doOutput = true
                    conn.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val code = conn.responseCode
                // errorStream can be null, and a body that isn't JSON becomes an empty object, so
                // the error falls back to "HTTP <code>".
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
                val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
                if (code !in 200..299) throw HubException(json.optString("error", "HTTP $code"), code)
                return json
            } finally { conn.disconnect() }
        }

        /** Get the fingerprint the Mac is presenting, without trusting it (used right after scanning, before pairing). */
        fun probeFingerprint(host: String, port: Int): String {
            var got = ""
            // The fingerprint is captured in the handshake, before any HTTP exchange, so the
            // request's own failure (e.g. the "probe" token being refused) is ignored. It stays
            // empty only if no TLS handshake happened.
            runCatching { request(host, port, null, "GET", "/claim", "probe", null) { got = it } }
            if (got.isEmpty()) throw HubException("Couldn't reach a Mac at $host:$port. Check the address and that both are on the same Wi-Fi.", 0)
            return got
        }

        fun pair(host: String, port: Int, fp: String, code: String, name: String, phone: String, appVersion: String): Pair<String, String> {
            // First contact with this Mac (no token yet), pinned to the fingerprint from the code.
            // The code in the body authorises the pairing; the returned token authenticates later calls.
            val body = JSONObject().put("code", code).put("name", name).put("phone", phone).put("app_version", appVersion)
            val json = request(host, port, fp, "POST", "/pair", null, body)
            // A missing mac_name falls back to "Mac". A missing token throws from getString.
            return Pair(json.getString("token"), json.optString("mac_name", "Mac"))
        }
    }

    /** Call wrapper that converts raw failures into a clean "can't reach your Mac" message. */
    private fun call(method: String, path: String, body: JSONObject? = null): JSONObject {
        if (!store.paired()) throw HubException("Not paired with a Mac.")
        val ips = store.hosts
        // Try the stored port first, then fall back to the rest of the port range.
        val ports = listOf(store.port) + (PORT_FIRST..PORT_LAST).filter { it != store.port }
        var lastErr: Exception? = null
        for (p in ports) {
            // On the stored port every known host is tried; on each fallback port only the first
            // host is, so a full sweep costs hosts + 9 attempts rather than hosts × 10.
            for (host in if (p == ports.first()) ips else ips.take(1)) {
                try {
                    val json = request(host, p, store.fingerprint, method, path, store.token, body)
                    // Cache whatever IP and port actually worked so we find the Mac fast next time.
                    if (host != ips.first()) store.hosts = listOf(host) + (ips - host)
                    if (p != store.port) store.port = p
                    return json
                } catch (e: HubException) {
                    // A 401 from any host or port ends the search at once, because the pairing
                    // itself is gone.
                    if (e.code == 401) throw HubException("This Mac no longer recognises this phone. Unpair and scan a new code.", 401)
                    throw e // an application error from a Mac that responded -- not a connectivity issue
                } catch (e: Exception) {   // connectivity error -> try next host/port
                    // A fingerprint mismatch, once seen, is kept over later refused connections.
                    if (lastErr?.message?.contains("isn't the Mac") != true) lastErr = e
                }
            }
        }
        val name = store.macName.ifBlank { "your Mac" }
        // Surface a fingerprint mismatch so it isn't mistaken for a plain connectivity problem.
        val detail = lastErr?.message?.let { if (it.contains("isn't the Mac")) " ($it)" else "" } ?: ""
        throw HubException("Can't reach $name — is it on, on the same Wi-Fi, and is selmeVan Bridge open?$detail", 0)
    }

    // --- message exchange ---

    fun heartbeat(payload: JSONObject): JSONObject = call("POST", "/heartbeat", payload)

    /** Serialise an Outbox.Msg's media parts (stored as file paths) for the wire. Skips missing files. */
    private fun withMedia(o: JSONObject, m: Outbox.Msg): JSONObject = o.also { obj ->
        val media = JSONArray()
        m.media.forEach { mp ->
            val f = File(mp.path)
            if (f.exists()) media.put(JSONObject().put("mime", mp.mime).put("name", mp.name)
                .put("b64", Base64.encodeToString(f.readBytes(), Base64.NO_WRAP)))
        }
        // The "media" key is sent only when at least one file still exists.
        if (media.length() > 0) obj.put("media", media)
    }

    fun claim(limit: Int): List<Job> {
        val json = call("GET", "/claim?limit=$limit")
        val arr = json.optJSONArray("messages") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val media = o.optJSONArray("media")?.let { a ->
                (0 until a.length()).map { a.getJSONObject(it) }.map {
                    Mms.Att(it.optString("mime", "application/octet-stream"),
                        it.optString("name", "attachment"), Base64.decode(it.getString("b64"), Base64.DEFAULT))
                }
            } ?: emptyList()
            Job(o.getString("id"), o.getString("to"), o.optString("body", ""), media)
        }
    }

    fun report(results: List<Pair<String, String>>, errors: Map<String, String> = emptyMap()) {
        // Nothing is sent when there are no results.
        if (results.isEmpty()) return
        val arr = JSONArray()
        results.forEach {
            val o = JSONObject().put("id", it.first).put("status", it.second)
            errors[it.first]?.let { msg -> o.put("error", msg) }
            arr.put(o)
        }
        call("POST", "/report", JSONObject().put("results", arr))
    }

    fun outbound(msgs: List<Outbox.Msg>): Set<String> {
        val arr = JSONArray()
        // The Msg's from field is sent under "to".
        msgs.forEach { arr.put(withMedia(JSONObject().put("id", it.id).put("to", it.from).put("body", it.body).put("ts", it.ts), it)) }
        val ack = call("POST", "/outbound", JSONObject().put("messages", arr)).optJSONArray("ack") ?: JSONArray()
        // Only ids the Mac returned in "ack" are treated as delivered. A missing "ack" array
        // yields an empty set.
        return (0 until ack.length()).map { ack.getString(it) }.toSet()
    }

    fun inbound(msgs: List<Outbox.Msg>): Set<String> {
        val arr = JSONArray()
        msgs.forEach { arr.put(withMedia(JSONObject().put("id", it.id).put("from", it.from).put("body", it.body).put("ts", it.ts), it)) }
        val ack = call("POST", "/inbound", JSONObject().put("messages", arr)).optJSONArray("ack") ?: JSONArray()
        return (0 until ack.length()).map { ack.getString(it) }.toSet()
    }
}
