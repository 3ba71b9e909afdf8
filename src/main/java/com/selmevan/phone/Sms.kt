/*
 * Reads the Android SMS and MMS telephony providers to list conversations, load one thread's SMS
 * messages, find threads by address or text, mark threads read or unread, and delete them. The
 * conversation list first comes from the combined mms-sms threads view, resolving recipient ids
 * through canonical addresses and merging SMS and MMS unread counts. If that view fails or returns
 * nothing, the list is rebuilt from the SMS table alone. Most public methods wrap provider calls
 * in runCatching, so failures become -1, null, an empty collection or a failed Result. No state is
 * kept between calls, and every call queries the content resolver again.
 */
package com.selmevan.phone

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.Telephony
import com.selmevan.phone.mms.MmsStore

object Sms {
    private val URI = Telephony.Sms.CONTENT_URI

    /**
     * A conversation row whose recipients are already resolved addresses; for recipients ["a",
     * "b"], address is "a" and isGroup is true, while an empty list gives address "".
     */
    data class Convo(val threadId: Long, val recipients: List<String>, val snippet: String, val date: Long, val unread: Int) {
        val address: String get() = recipients.firstOrNull().orEmpty()
        val isGroup: Boolean get() = recipients.size > 1
    }
    /**
     * type holds the raw Telephony.Sms TYPE value, such as MESSAGE_TYPE_INBOX for received
     * messages.
     */
    data class Msg(val id: Long, val body: String, val date: Long, val type: Int, val address: String)

    /**
     * smsOnly is outside runCatching, so an exception from the fallback reaches the caller.
     */
    fun conversations(ctx: Context): List<Convo> {
        // Try the threads API first; fall back to deriving threads from the SMS table
        // if that fails or yields nothing.
        return runCatching { fromThreads(ctx) }.getOrNull().let { r ->
            if (r.isNullOrEmpty()) smsOnly(ctx) else r
        }
    }

    /**
     * The address and unread maps must be filled before the threads cursor is walked, because each
     * thread row is resolved against them.
     */
    private fun fromThreads(ctx: Context): List<Convo> {
        val cr = ctx.contentResolver
        // canonical-address id -> address
        val addrMap = HashMap<Long, String>()
        cr.query(Uri.parse("content://mms-sms/canonical-addresses"), null, null, null, null)
            ?.use { c ->
                val idI = c.getColumnIndex(Telephony.CanonicalAddressesColumns._ID)
                val ai = c.getColumnIndex(Telephony.CanonicalAddressesColumns.ADDRESS)
                // A null address is stored as "" and later dropped by the isNotBlank filter.
                while (c.moveToNext()) addrMap[c.getLong(idI)] = c.getString(ai).orEmpty()
            }
        // Unread counts per thread, from SMS (type=1, read=0) and incoming MMS
        // (msg_box=1), merged into one count per thread.
        val unreadMap = HashMap<Long, Int>()
        cr.query(URI, arrayOf(Telephony.Sms.THREAD_ID), "${Telephony.Sms.READ}=0 AND ${Telephony.Sms.TYPE}=${Telephony.Sms.MESSAGE_TYPE_INBOX}", null, null)
            ?.use { while (it.moveToNext()) it.getLong(0).let { tid -> unreadMap[tid] = (unreadMap[tid] ?: 0) + 1 } }
        // MESSAGE_BOX 1 is the MMS inbox, so only received MMS are counted, just as the SMS query
        // counts only inbox messages.
        cr.query(Telephony.Mms.CONTENT_URI, arrayOf(Telephony.Mms.THREAD_ID), "${Telephony.Mms.READ}=0 AND ${Telephony.Mms.MESSAGE_BOX}=1", null, null)
            ?.use { while (it.moveToNext()) it.getLong(0).let { tid -> unreadMap[tid] = (unreadMap[tid] ?: 0) + 1 } }
        val out = ArrayList<Convo>()
        cr.query(Uri.parse("content://mms-sms/conversations?simple=true"), null, null, null, "date DESC")
            ?.use { c ->
                val idI = c.getColumnIndex(Telephony.Threads._ID)
                val dI = c.getColumnIndex(Telephony.Threads.DATE)
                val cI = c.getColumnIndex(Telephony.Threads.MESSAGE_COUNT)
                val rI = c.getColumnIndex(Telephony.Threads.RECIPIENT_IDS)
                val sI = c.getColumnIndex(Telephony.Threads.SNIPPET)
                while (c.moveToNext()) {
                    // Empty threads are skipped only when the message-count column exists; if it
                    // is absent, every thread passes.
                    if (cI >= 0 && c.getInt(cI) == 0) continue
                    val tid = c.getLong(idI)
                    // RECIPIENT_IDS is a space-separated list of canonical ids, so "3 7" becomes
                    // [addrMap[3], addrMap[7]]; non-numeric or unknown ids are dropped, and a
                    // thread with no resolvable address is skipped.
                    val addrs = c.getString(rI).orEmpty().split(' ')
                        .mapNotNull { addrMap[it.toLongOrNull() ?: return@mapNotNull null] }
                        .filter { it.isNotBlank() }
                    if (addrs.isEmpty()) continue
                    // Fall back to the newest MMS preview when the snippet is missing or blank.
                    val snippet = (if (sI >= 0) c.getString(sI) else null)?.takeIf { it.isNotBlank() }
                        ?: MmsStore.latestPreview(ctx, tid) ?: ""
                    out += Convo(tid, addrs, snippet, c.getLong(dI), unreadMap[tid] ?: 0)
                }
            }
        return out
    }

    /** Fallback: one row per thread from the SMS table, newest first; each thread shows the address of its newest message. */
    private fun smsOnly(ctx: Context, maxRows: Int = 5000): List<Convo> {
        // Insertion order follows the DATE DESC cursor, so the first row seen for a thread is its
        // newest and the result stays newest first.
        val seen = LinkedHashMap<Long, Convo>()
        val unreadMap = HashMap<Long, Int>()
        ctx.contentResolver.query(URI,
            arrayOf(Telephony.Sms.THREAD_ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.TYPE, Telephony.Sms.READ),
            null, null, "${Telephony.Sms.DATE} DESC")?.use { c ->
            var n = 0
            while (n < maxRows && c.moveToNext()) {
                val tid = c.getLong(0)
                // Indices follow the projection, where 4 is TYPE and 5 is READ; only received,
                // unread rows are counted.
                if (c.getInt(4) == Telephony.Sms.MESSAGE_TYPE_INBOX && c.getInt(5) == 0) unreadMap[tid] = (unreadMap[tid] ?: 0) + 1
                if (!seen.containsKey(tid)) seen[tid] = Convo(tid, listOf(c.getString(1).orEmpty()), c.getString(2).orEmpty(), c.getLong(3), 0)
                n++
            }
        }
        // Unread counts are attached after the scan because they keep growing from later rows
        // after each Convo has been created.
        return seen.values.map { it.copy(unread = unreadMap[it.threadId] ?: 0) }
    }

    /**
     * Only the SMS table is read. Rows are taken newest first and capped at max, then reversed, so
     * for 600 messages the newest 500 come back oldest to newest.
     */
    fun messages(ctx: Context, threadId: Long, max: Int = 500): List<Msg> {
        val out = ArrayList<Msg>()
        ctx.contentResolver.query(URI, arrayOf(Telephony.Sms._ID, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.TYPE, Telephony.Sms.ADDRESS),
            "${Telephony.Sms.THREAD_ID}=?", arrayOf(threadId.toString()), "${Telephony.Sms.DATE} DESC")?.use { c ->
            while (out.size < max && c.moveToNext()) {
                out += Msg(c.getLong(0), c.getString(1).orEmpty(), c.getLong(2), c.getInt(3), c.getString(4).orEmpty())
            }
        }
        return out.reversed()
    }

    /** Best-effort single primary address for a thread. */
    fun addressOf(ctx: Context, threadId: Long): String? = runCatching {
        // With no sort order, which message's address is returned depends on the provider; the
        // result is null for an empty thread or an error.
        ctx.contentResolver.query(URI, arrayOf(Telephony.Sms.ADDRESS), "${Telephony.Sms.THREAD_ID}=?",
            arrayOf(threadId.toString()), null)?.use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull()

    /** Existing thread for an address (creating it if needed); -1 on failure. */
    fun threadFor(ctx: Context, address: String): Long = runCatching {
        Telephony.Threads.getOrCreateThreadId(ctx, address)
    }.getOrDefault(-1L)

    /** Existing group thread for a set of participants (creating it if needed); -1 on failure. */
    fun threadFor(ctx: Context, people: List<String>): Long = runCatching {
        // toSet drops repeated participants before the thread is looked up.
        Telephony.Threads.getOrCreateThreadId(ctx, people.toSet())
    }.getOrDefault(-1L)

    /** All participants of a thread. */
    fun recipientsOf(ctx: Context, threadId: Long): List<String> = runCatching {
        val ids = ctx.contentResolver.query(Uri.parse("content://mms-sms/conversations?simple=true"),
            null, "_id = ?", arrayOf(threadId.toString()), null)?.use {
            // A missing RECIPIENT_IDS column throws, which runCatching turns into an empty list.
            if (it.moveToFirst()) it.getString(it.getColumnIndexOrThrow(Telephony.Threads.RECIPIENT_IDS)) else null
        } ?: return@runCatching emptyList<String>()
        // Each id costs one provider query; ids with no canonical-address row are left out.
        ids.split(' ').mapNotNull { id ->
            ctx.contentResolver.query(Uri.parse("content://mms-sms/canonical-address/$id"),
                null, null, null, null)?.use { if (it.moveToFirst()) it.getString(it.getColumnIndexOrThrow(Telephony.CanonicalAddressesColumns.ADDRESS)) else null }
        }
    }.getOrDefault(emptyList())

    /** Number of unread messages cleared for one thread (0 = already read). */
    fun markRead(ctx: Context, threadId: Long): Result<Int> = runCatching {
        val filter = "${Telephony.Sms.THREAD_ID}=? AND ${Telephony.Sms.READ}=0"
        // The unread rows are counted first, so no update runs when nothing is unread. Only SMS
        // rows are changed, and both READ and seen are set.
        val n = ctx.contentResolver.query(URI, arrayOf("_id"), filter, arrayOf(threadId.toString()), null)?.use { it.count } ?: 0
        if (n > 0) {
            val cv = ContentValues().apply { put(Telephony.Sms.READ, 1); put("seen", 1) }
            ctx.contentResolver.update(URI, cv, filter, arrayOf(threadId.toString()))
        } else 0
    }

    /** Threads with at least one SMS *or* MMS body containing `q`. */
    fun threadsContaining(ctx: Context, q: String): Set<Long> {
        val out = HashSet<Long>()
        // Backslashes are escaped first so the escapes added for % and _ are not doubled; for
        // example, "50%" becomes the pattern "%50\%%".
        val safe = q.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
        val like = "%$safe%"
        // Each search has its own runCatching, so a failure in the SMS search still lets MMS parts
        // be searched, and the other way around.
        runCatching {
            ctx.contentResolver.query(URI, arrayOf(Telephony.Sms.THREAD_ID),
                "${Telephony.Sms.BODY} LIKE ? ESCAPE '\\'", arrayOf(like), null)?.use {
                while (it.moveToNext()) out += it.getLong(0)
            }
        }
        // Search MMS text parts, then map their message ids to threads.
        runCatching {
            val midSet = HashSet<Long>()
            ctx.contentResolver.query(Uri.parse("content://mms/part"), arrayOf("mid"),
                "text LIKE ? ESCAPE '\\'", arrayOf(like), null)?.use {
                while (it.moveToNext()) midSet += it.getLong(0)
            }
            // The ids are Longs, so joining them inlines numeric values only; the query is skipped
            // when the set is empty because "IN ()" is not valid SQL.
            if (midSet.isNotEmpty()) ctx.contentResolver.query(Telephony.Mms.CONTENT_URI,
                arrayOf(Telephony.Mms.THREAD_ID), "${Telephony.Mms._ID} IN (${midSet.joinToString(",")})",
                null, null)?.use { while (it.moveToNext()) out += it.getLong(0) }
        }
        return out
    }

    /** Re-flag the thread's most recent incoming message (SMS or MMS) as unread. */
    fun markUnread(ctx: Context, threadId: Long): Result<Unit> = runCatching {
        val cr = ctx.contentResolver
        // newest incoming SMS vs newest incoming MMS for this thread
        val sms = cr.query(URI, arrayOf("_id", Telephony.Sms.DATE),
            "${Telephony.Sms.THREAD_ID}=? AND ${Telephony.Sms.TYPE}=${Telephony.Sms.MESSAGE_TYPE_INBOX}",
            arrayOf(threadId.toString()), "${Telephony.Sms.DATE} DESC")?.use {
            if (it.moveToFirst()) it.getLong(0) to it.getLong(1) else null
        }
        val mms = cr.query(Telephony.Mms.CONTENT_URI, arrayOf("_id", Telephony.Mms.DATE),
            "${Telephony.Mms.THREAD_ID}=? AND ${Telephony.Mms.MESSAGE_BOX}=1",
            arrayOf(threadId.toString()), "${Telephony.Mms.DATE} DESC")?.use {
            // MMS date is seconds; normalize to ms for comparison
            if (it.moveToFirst()) it.getLong(0) to it.getLong(1) * 1000 else null
        }
        val cv = ContentValues().apply { put(Telephony.Sms.READ, 0) }
        when {
            // MMS wins only when it is strictly newer or no SMS exists; an SMS at 1000000 ms
            // against an MMS at 1000 s (1000000 ms) is a tie and flags the SMS. With neither
            // message, nothing is updated and the Result still succeeds.
            mms != null && (sms == null || mms.second > sms.second) ->
                cr.update(Uri.parse("content://mms/${mms.first}"), cv, null, null)
            sms != null -> cr.update(Uri.parse("content://sms/${sms.first}"), cv, null, null)
        }
        Unit
    }

    /** Delete an entire conversation. */
    fun deleteThread(ctx: Context, threadId: Long): Result<Int> = runCatching {
        // The provider's deleted-row count is returned inside the Result.
        ctx.contentResolver.delete(Uri.parse("content://mms-sms/conversations/$threadId"), null, null)
    }
}
