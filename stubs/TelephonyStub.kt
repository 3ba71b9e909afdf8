// Stands in for the phone's telephony provider (authorities sms, mms and mms-sms), which this
// machine lacks: the app's messages are kept in SQLite and MMS part bytes in files, answering
// only the calls the app makes (Sms, MmsStore, ThreadActivity, sending and receiving, and
// Telephony.Threads.getOrCreateThreadId, which queries content://mms-sms/threadID).
package com.selmevan.phone.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.telephony.PhoneNumberUtils
import java.io.File

class TelephonyStub : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        // In memory: every provider (one per test) starts empty.
        db = SQLiteDatabase.create(null).also { d ->
            d.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)")
            d.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, recipient_ids TEXT)")
            d.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, " +
                "date INTEGER, date_sent INTEGER DEFAULT 0, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, " +
                "status INTEGER DEFAULT -1, type INTEGER, body TEXT, sub_id INTEGER DEFAULT -1)")
            d.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, " +
                "date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, " +
                "m_type INTEGER, v INTEGER, m_id TEXT, tr_id TEXT, sub TEXT, sub_cs INTEGER, ct_t TEXT, " +
                "ct_l TEXT, m_size INTEGER, text_only INTEGER DEFAULT 0, " +
                "sub_id INTEGER DEFAULT -1, creator TEXT)")
            d.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, " +
                "ct TEXT, name TEXT, chset INTEGER, fn TEXT, cid TEXT, cl TEXT, _data TEXT, text TEXT)")
            d.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, " +
                "type INTEGER, charset INTEGER)")
            // conversations?simple=true, computed from the messages (MMS dates are seconds).
            val smsDate = "COALESCE((SELECT MAX(date) FROM sms WHERE thread_id=t._id), 0)"
            val mmsDate = "COALESCE((SELECT MAX(date) * 1000 FROM pdu WHERE thread_id=t._id), 0)"
            // The platform's provider keeps these figures as columns of its threads table. Here
            // they are computed on each read, and columns such as error, has_attachment and
            // snippet_cs are absent.
            d.execSQL("CREATE VIEW conversations AS SELECT t._id AS _id, t.recipient_ids AS recipient_ids, " +
                "MAX($smsDate, $mmsDate) AS date, " +
                "(SELECT COUNT(*) FROM sms WHERE thread_id=t._id) + " +
                "(SELECT COUNT(*) FROM pdu WHERE thread_id=t._id) AS message_count, " +
                "CASE WHEN $smsDate >= $mmsDate " +
                "THEN (SELECT body FROM sms WHERE thread_id=t._id ORDER BY date DESC LIMIT 1) " +
                "ELSE (SELECT sub FROM pdu WHERE thread_id=t._id ORDER BY date DESC LIMIT 1) END AS snippet, " +
                "CASE WHEN EXISTS (SELECT 1 FROM sms WHERE thread_id=t._id AND read=0) OR " +
                "EXISTS (SELECT 1 FROM pdu WHERE thread_id=t._id AND read=0) THEN 0 ELSE 1 END AS read " +
                "FROM threads t")
        }
        return true
    }

    override fun shutdown() = db.close()

    /** Where the row(s) of a uri live: table, the row filter it names (its values in args), and the values an insert gets. */
    private class Target(val table: String, val where: String? = null, val args: Array<String> = emptyArray(),
                         val fixed: ContentValues = ContentValues())

    private fun and(a: String?, b: String?): String? =
        listOfNotNull(a?.takeIf { it.isNotBlank() }, b?.takeIf { it.isNotBlank() }).joinToString(" AND ") { "($it)" }.ifEmpty { null }

    /** The target's filter values followed by the caller's, as and(t.where, selection) joins their filters. */
    private fun args(t: Target, selectionArgs: Array<out String>?): Array<String>? =
        (t.args + selectionArgs.orEmpty()).takeIf { it.isNotEmpty() }

    private val smsBoxes = mapOf("inbox" to 1, "sent" to 2, "outbox" to 4, "failed" to 5, "queued" to 6)
    private val mmsBoxes = mapOf("inbox" to 1, "outbox" to 4)

    private fun target(uri: Uri): Target {
        val s = uri.pathSegments
        val id = s.getOrNull(0)?.toLongOrNull()
        return when (uri.authority) {
            "sms" -> when {
                s.isEmpty() -> Target("sms")
                id != null -> Target("sms", "_id=?", arrayOf("$id"))
                s[0] in smsBoxes -> smsBoxes.getValue(s[0]).let { Target("sms", "type=?", arrayOf("$it"), ContentValues().apply { put("type", it) }) }
                else -> throw IllegalArgumentException("Unknown URI $uri")
            }
            "mms" -> when {
                s.isEmpty() -> Target("pdu")
                s[0] == "part" && s.size == 1 -> Target("part")
                s[0] == "part" -> Target("part", "_id=?", arrayOf("${s[1].toLong()}"))
                id != null && s.size == 1 -> Target("pdu", "_id=?", arrayOf("$id"))
                id != null && s[1] == "part" -> Target("part", "mid=?", arrayOf("$id"), ContentValues().apply { put("mid", id) })
                id != null && s[1] == "addr" -> Target("addr", "msg_id=?", arrayOf("$id"), ContentValues().apply { put("msg_id", id) })
                s[0] in mmsBoxes -> mmsBoxes.getValue(s[0]).let { Target("pdu", "msg_box=?", arrayOf("$it"), ContentValues().apply { put("msg_box", it) }) }
                else -> throw IllegalArgumentException("Unknown URI $uri")
            }
            else -> when (s.getOrNull(0)) {
                "conversations" -> s.getOrNull(1)?.let { Target("conversations", "_id=?", arrayOf("${it.toLong()}")) } ?: Target("conversations")
                "canonical-addresses" -> Target("canonical_addresses")
                "canonical-address" -> Target("canonical_addresses", "_id=?", arrayOf("${s[1].toLong()}"))
                else -> throw IllegalArgumentException("Unknown URI $uri")
            }
        }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        if (uri.authority == "mms-sms" && uri.pathSegments.firstOrNull() == "threadID") {
            val id = threadId(uri.getQueryParameters("recipient"))
            return MatrixCursor(arrayOf("_id")).apply { addRow(arrayOf(id)) }
        }
        val t = target(uri)
        return db.query(t.table, projection, and(t.where, selection), args(t, selectionArgs), null, null, sortOrder)
    }

    /** The thread whose recipients are exactly these addresses, made (with their canonical addresses) when new. */
    @Synchronized
    private fun threadId(recipients: List<String>): Long {
        val ids = recipients.map { a ->
            db.query("canonical_addresses", arrayOf("_id", "address"), null, null, null, null, null).use { c ->
                var found: Long? = null
                while (found == null && c.moveToNext()) if (same(c.getString(1), a)) found = c.getLong(0)
                found
            } ?: db.insert("canonical_addresses", null, ContentValues().apply { put("address", a) })
        }.distinct().sorted().joinToString(" ")
        return db.query("threads", arrayOf("_id"), "recipient_ids=?", arrayOf(ids), null, null, null).use {
            if (it.moveToFirst()) it.getLong(0) else null
        } ?: db.insert("threads", null, ContentValues().apply { put("recipient_ids", ids) })
    }

    private fun same(a: String, b: String): Boolean =
        if (a.any { it.isDigit() } && !a.contains('@')) PhoneNumberUtils.compare(a, b) else a.equals(b, ignoreCase = true)

    /**
     * Takes any caller's insert, whereas the platform keeps writes only from the default SMS app.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val t = target(uri)
        val v = ContentValues(values ?: ContentValues()).apply { putAll(t.fixed) }
        if (t.table == "sms") {
            if (!v.containsKey("date")) v.put("date", System.currentTimeMillis())
            // As the real provider does: a text saved without a thread joins its address's thread.
            if (v.getAsLong("thread_id").let { it == null || it <= 0 })
                v.put("thread_id", threadId(listOf(v.getAsString("address").orEmpty())))
        }
        if (t.table == "pdu" && !v.containsKey("date")) v.put("date", System.currentTimeMillis() / 1000)
        if (t.table !in setOf("sms", "pdu", "part", "addr")) throw IllegalArgumentException("Can't insert into $uri")
        val id = db.insertOrThrow(t.table, null, v)
        changed()
        return when (t.table) {
            "sms" -> Uri.parse("content://sms/$id")
            "pdu" -> Uri.parse("content://mms/$id")
            "part" -> Uri.parse("content://mms/part/$id")
            else -> Uri.parse("content://mms/${v.getAsLong("msg_id")}/addr/$id")
        }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val t = target(uri)
        return db.update(t.table, values, and(t.where, selection), args(t, selectionArgs)).also { if (it > 0) changed() }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val t = target(uri)
        val n = when (t.table) {
            "conversations" -> {
                // A conversation's delete takes its texts, its MMS (with their parts) and the thread itself.
                val where = and(t.where?.replace("_id", "thread_id"), selection)
                val n = deleteMms(where, args(t, selectionArgs)) + db.delete("sms", where, args(t, selectionArgs))
                if (t.where != null) db.delete("threads", t.where, t.args)
                n
            }
            "pdu" -> deleteMms(and(t.where, selection), args(t, selectionArgs))
            else -> db.delete(t.table, and(t.where, selection), args(t, selectionArgs))
        }
        if (n > 0) changed()
        return n
    }

    private fun deleteMms(where: String?, args: Array<out String>?): Int {
        val ids = db.query("pdu", arrayOf("_id"), where, args, null, null, null).use { c ->
            buildList { while (c.moveToNext()) add(c.getLong(0)) }
        }
        if (ids.isEmpty()) return 0
        val inIds = ids.joinToString(",") { "?" }
        val idArgs = ids.map { it.toString() }.toTypedArray()
        db.query("part", arrayOf("_data"), "mid IN ($inIds)", idArgs, null, null, null).use { c ->
            while (c.moveToNext()) c.getString(0)?.let { File(it).delete() }
        }
        db.delete("part", "mid IN ($inIds)", idArgs)
        db.delete("addr", "msg_id IN ($inIds)", idArgs)
        return db.delete("pdu", "_id IN ($inIds)", idArgs)
    }

    /** content://mms/part/N: the part's bytes, kept in a file named in its _data column. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val t = target(uri)
        if (t.table != "part" || t.where == null) throw java.io.FileNotFoundException("No file for $uri")
        val f = File(context!!.filesDir, "parts/${uri.lastPathSegment}").apply { parentFile?.mkdirs() }
        if (mode.contains('w')) {
            db.update("part", ContentValues().apply { put("_data", f.path) }, t.where, t.args)
        } else if (!f.exists()) throw java.io.FileNotFoundException("No data for $uri")
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * Gives null for every uri but a single part, where the platform's provider also returns
     * cursor types for sms, mms and conversation uris.
     */
    override fun getType(uri: Uri): String? = runCatching {
        val t = target(uri)
        if (t.table != "part" || t.where == null) null
        else db.query("part", arrayOf("ct"), t.where, t.args, null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull()

    private fun changed() {
        val cr = context!!.contentResolver
        listOf("content://sms", "content://mms", "content://mms-sms/").forEach { cr.notifyChange(Uri.parse(it), null) }
    }
}
