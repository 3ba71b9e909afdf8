package com.selmevan.phone

import android.content.Context
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * File-backed queue of messages (with optional attachment files) stored as JSON in the app's files dir.
 */
class Outbox(private val ctx: Context, name: String = INBOUND) {
    data class Media(val path: String, val mime: String, val name: String)
    data class Msg(val id: String, val from: String, val body: String, val ts: Long, val media: List<Media> = emptyList()) {
        /** Total bytes of the attached files on disk. */
        val mediaBytes: Long get() = media.sumOf { File(it.path).length() }
    }

    private val file = File(ctx.filesDir, name)

    /**
     * A missing or unparsable file reads as an empty list, so the next write replaces it.
     */
    private fun read(): MutableList<Msg> = runCatching {
        val a = JSONArray(file.readText())
        (0 until a.length()).map {
            val o = a.getJSONObject(it)
            val ma = o.optJSONArray("media")
            val media = if (ma != null) (0 until ma.length()).map { j -> ma.getJSONObject(j) }
                .map { m -> Media(m.getString("path"), m.getString("mime"), m.optString("name", "attachment")) } else emptyList()
            Msg(o.getString("id"), o.getString("from"), o.getString("body"), o.getLong("ts"), media)
        }.toMutableList()
    }.getOrElse { mutableListOf() }

    private fun write(list: List<Msg>) {
        val a = JSONArray()
        list.forEach { m ->
            val o = JSONObject().put("id", m.id).put("from", m.from).put("body", m.body).put("ts", m.ts)
            // The "media" key is written only when there are attachments. read() treats its
            // absence as an empty list.
            if (m.media.isNotEmpty()) {
                val ma = JSONArray()
                m.media.forEach { md -> ma.put(JSONObject().put("path", md.path).put("mime", md.mime).put("name", md.name)) }
                o.put("media", ma)
            }
            a.put(o)
        }
        // write to a temp file, then rename it over the target
        val tmp = File(file.parentFile, file.name + ".tmp"); tmp.writeText(a.toString()); tmp.renameTo(file)
    }

    fun add(from: String, body: String, ts: Long, media: List<Media> = emptyList()) = synchronized(lock) {
        val list = read(); list.add(Msg(UUID.randomUUID().toString(), from, body, ts, media))
        // keep only the newest MAX; delete the attachment files of anything that falls off the cap
        val kept = list.takeLast(MAX)
        (list - kept.toSet()).forEach { dropFiles(it) }
        write(kept)
    }
    /** Up to [n] messages, oldest first. */
    fun peek(n: Int): List<Msg> = synchronized(lock) { read().take(n) }

    /**
     * Up to [n] messages but capped at [maxBytes] of total attachment size. A single oversize message is
     * still returned alone. The rest go in the next batch.
     */
    fun nextBatch(n: Int = 50, maxBytes: Long = 3_000_000): List<Msg> = synchronized(lock) {
        val out = mutableListOf<Msg>(); var bytes = 0L
        for (m in read().take(n)) {
            val b = m.mediaBytes
            // The first message is always taken, even when it alone exceeds maxBytes. Example:
            // with the 3,000,000 cap and attachments of 2,000,000 then 1,500,000 bytes, the batch
            // holds only the first.
            if (out.isNotEmpty() && bytes + b > maxBytes) break
            out.add(m); bytes += b
        }
        out
    }

    /** Remove messages (and their attachment files) by id, keeping the rest. */
    fun remove(ids: Set<String>) = synchronized(lock) {
        // With no ids to remove, the file is left untouched.
        if (ids.isEmpty()) return@synchronized
        val (gone, keep) = read().partition { it.id in ids }
        gone.forEach { dropFiles(it) }
        write(keep)
    }

    /**
     * Delete failures are ignored, and the message is still dropped.
     */
    private fun dropFiles(m: Msg) { m.media.forEach { runCatching { File(it.path).delete() } } }
    fun size(): Int = synchronized(lock) { read().size }

    companion object {
        /**
         * One lock for every instance, so queues on different files (INBOUND, SENT) also serialize
         * against each other.
         */
        private val lock = Any()
        const val INBOUND = "outbox.json"
        const val SENT = "sentlog.json"
        private const val MAX = 5_000

        /** Copy attachment bytes into private storage and return a [Media] pointing at the copy. */
        fun keep(ctx: Context, mime: String, name: String, bytes: ByteArray): Media {
            val dir = File(ctx.filesDir, "relay").apply { mkdirs() }
            val f = File(dir, UUID.randomUUID().toString())
            f.writeBytes(bytes)
            return Media(f.absolutePath, mime, name)
        }
    }
}
