package com.selmevan.phone.mms

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.Telephony
import android.util.Log

/**
 * Stores MMS in the system `content://mms` provider and reads them back out
 * for the conversation view.
 */
object MmsStore {

    /**
     * These codes are written to the addr table's type column by addr, and sender filters on the
     * from code.
     */
    private const val ADDR_FROM = 0x89   // PduHeaders.FROM
    private const val ADDR_TO   = 0x97
    private const val ADDR_CC   = 0x82

    /** Digits only, last ten of them, so numbers compare without country code or formatting. */
    private fun last10(n: String): String = n.filter { it.isDigit() }.takeLast(10)

    /** Everyone on the message other than us, one per number; falls back to
     *  the sender when nobody else is left. */
    fun others(m: Pdu.Message, myNumber: String): List<String> {
        // Reducing both sides to their last ten digits makes "+1 (555) 123-4567" and "5551234567"
        // compare equal; an empty myNumber turns off the self-filter entirely.
        val mine = last10(myNumber)
        val all = listOfNotNull(m.from) + m.to + m.cc
        // distinctBy keeps the first spelling, and from comes first in all, so the sender's form
        // wins a tie; digitless addresses are keyed by their whole text. If every address was
        // filtered out, only the sender is returned, or an empty list when there is no sender.
        return all.filter { it.isNotBlank() && (mine.isEmpty() || last10(it) != mine) }
            .distinctBy { last10(it).ifEmpty { it } }
            .ifEmpty { listOfNotNull(m.from) }
    }

    /**
     * Store an incoming M-Retrieve.conf. Status is INBOX + UNREAD until the
     * conversation opens (see [markRead]). Returns the new MMS uri and its
     * thread id, or null if the provider insert failed.
     */
    fun saveIncoming(
        ctx: Context, m: Pdu.Message, myNumber: String, subId: Int, location: String?,
    ): Pair<Uri, Long>? {
        val cr = ctx.contentResolver
        // The thread is keyed by the set of other participants, so messages among the same people
        // land in one conversation.
        val threadId = Telephony.Threads.getOrCreateThreadId(ctx, others(m, myNumber).toSet())
        // The provider's DATE column is in seconds; forThread multiplies it back by 1000.
        val now = System.currentTimeMillis() / 1000

        val v = ContentValues().apply {
            put(Telephony.BaseMmsColumns.THREAD_ID, threadId)
            put(Telephony.BaseMmsColumns.DATE, now)
            // DATE is local receipt time, while DATE_SENT prefers the message's own date and falls
            // back to receipt time.
            put(Telephony.BaseMmsColumns.DATE_SENT, m.date ?: now)
            put(Telephony.BaseMmsColumns.MESSAGE_BOX, Telephony.BaseMmsColumns.MESSAGE_BOX_INBOX)
            put(Telephony.BaseMmsColumns.READ, 0)
            put(Telephony.BaseMmsColumns.SEEN, 0)
            put(Telephony.BaseMmsColumns.MESSAGE_TYPE, Pdu.RETRIEVE_CONF)
            put(Telephony.BaseMmsColumns.MMS_VERSION, 0x12)
            m.messageId?.let { put(Telephony.BaseMmsColumns.MESSAGE_ID, it) }
            m.transactionId?.let { put(Telephony.BaseMmsColumns.TRANSACTION_ID, it) }
            // A blank subject is skipped entirely, so no subject charset is written without a
            // subject.
            m.subject?.takeIf { it.isNotBlank() }?.let {
                put(Telephony.BaseMmsColumns.SUBJECT, it)
                put(Telephony.BaseMmsColumns.SUBJECT_CHARSET, Pdu.UTF8)
            }
            put(Telephony.BaseMmsColumns.CONTENT_TYPE, m.contentType ?: "application/vnd.wap.multipart.related")
            location?.let { put(Telephony.BaseMmsColumns.CONTENT_LOCATION, it) }
            m.size?.let { put(Telephony.BaseMmsColumns.MESSAGE_SIZE, it) }
            // This gives 1 only when every part is text or SMIL; a message with no parts also
            // gives 1, because all on an empty list is true.
            put(Telephony.BaseMmsColumns.TEXT_ONLY, if (m.parts.all { it.isText || it.isSmil }) 1 else 0)
            if (subId > 0) put(Telephony.BaseMmsColumns.SUBSCRIPTION_ID, subId)
            put("creator", ctx.packageName)
        }

        // When the insert yields null, nothing else is written for this message.
        val uri = cr.insert(Telephony.Mms.Inbox.CONTENT_URI, v) ?: return null
        // The new row's numeric id addresses its part and addr subtables.
        val mid = ContentUris.parseId(uri)

        // parts + addresses
        for (p in m.parts) writePart(ctx, mid, p.contentType, p.name, p.charset, p.contentId, p.contentLocation, p.data, p.isText || p.isSmil)
        // Addresses are written after the parts, one row each with the from, to or cc code;
        // repeated to or cc entries are all written, unlike the deduplicated list used for the
        // thread.
        m.from?.let { addr(ctx, mid, it, ADDR_FROM) }
        m.to.forEach { addr(ctx, mid, it, ADDR_TO) }
        m.cc.forEach { addr(ctx, mid, it, ADDR_CC) }
        return uri to threadId
    }

    /**
     * Record an MMS we sent in the outbox.
     *
     * Never throws: failures are logged and give null.
     */
    fun saveOutgoing(
        ctx: Context, recipients: List<String>,
        parts: List<Pdu.OutPart>, subId: Int,
    ): Uri? = runCatching {
        val cr = ctx.contentResolver
        // Unlike saveIncoming, the recipients are used as given for the thread, with no filtering
        // of our own number.
        val threadId = Telephony.Threads.getOrCreateThreadId(ctx, recipients.toSet())
        val v = ContentValues().apply {
            put(Telephony.BaseMmsColumns.THREAD_ID, threadId)
            put(Telephony.BaseMmsColumns.DATE, System.currentTimeMillis() / 1000)
            put(Telephony.BaseMmsColumns.MESSAGE_BOX, Telephony.BaseMmsColumns.MESSAGE_BOX_OUTBOX)
            // Sent messages start read and seen, so markRead never finds them pending.
            put(Telephony.BaseMmsColumns.READ, 1)
            put(Telephony.BaseMmsColumns.SEEN, 1)
            put(Telephony.BaseMmsColumns.MESSAGE_TYPE, Pdu.SEND_REQ)
            put(Telephony.BaseMmsColumns.MMS_VERSION, 0x12)
            put(Telephony.BaseMmsColumns.CONTENT_TYPE, "application/vnd.wap.multipart.related")
            put(Telephony.BaseMmsColumns.TEXT_ONLY,
                if (parts.all { it.contentType.startsWith("text/") || it.contentType == "application/smil" }) 1 else 0)
            if (subId > 0) put(Telephony.BaseMmsColumns.SUBSCRIPTION_ID, subId)
            put("creator", ctx.packageName)
        }
        // Because runCatching is inline, this return leaves saveOutgoing with null directly, and
        // nothing is logged for it.
        val uri = cr.insert(Telephony.Mms.Outbox.CONTENT_URI, v) ?: return null
        val mid = ContentUris.parseId(uri)
        for (p in parts) {
            // Same mime rule as the TEXT_ONLY value above, so inline storage in writePart matches
            // that flag.
            val isText = p.contentType.startsWith("text/") || p.contentType == "application/smil"
            // Outgoing parts always carry charset UTF-8, and the part name doubles as its content
            // location.
            writePart(ctx, mid, p.contentType, p.name, Pdu.UTF8, p.contentId, p.name, p.data, isText)
        }
        // The from row holds this fixed token string, not our number; only the recipients get real
        // addresses.
        addr(ctx, mid, "insert-address-token", ADDR_FROM)
        recipients.forEach { addr(ctx, mid, it, ADDR_TO) }
        uri
    }.onFailure { Log.w("IBT", "saveOutgoing failed", it) }.getOrNull()

    /**
     * Move a message between boxes. Returns the row count so a caller can
     * tell whether the move actually happened.
     */
    fun setBox(ctx: Context, uri: Uri, box: Int): Result<Int> = runCatching {
        // Provider errors are captured in the Result instead of thrown; a count of 0 means no row
        // matched uri.
        val v = ContentValues().apply { put(Telephony.BaseMmsColumns.MESSAGE_BOX, box) }
        ctx.contentResolver.update(uri, v, null, null)
    }

    /**
     * Text and SMIL parts are stored inline in the TEXT column, decoded with the given charset,
     * while other parts have their bytes streamed into the new part's uri after the insert. The
     * name goes into both NAME and FILENAME.
     */
    private fun writePart(
        ctx: Context, mid: Long, ct: String, name: String?, charset: Int,
        cid: String?, cloc: String?, data: ByteArray, isText: Boolean,
    ) {
        val cr = ctx.contentResolver
        val pv = ContentValues().apply {
            put(Telephony.Mms.Part.CONTENT_TYPE, ct)
            put(Telephony.Mms.Part.CHARSET, charset)
            name?.let { put(Telephony.Mms.Part.NAME, it); put(Telephony.Mms.Part.FILENAME, it) }
            // The content id is stored wrapped in angle brackets, so abc becomes <abc>.
            cid?.let { put(Telephony.Mms.Part.CONTENT_ID, "<$it>") }
            cloc?.let { put(Telephony.Mms.Part.CONTENT_LOCATION, it) }
            if (isText) put(Telephony.Mms.Part.TEXT, String(data, Pdu.charsetFor(charset)))
        }
        val pu = cr.insert(Uri.parse("content://mms/$mid/part"), pv)
        // If the insert or openOutputStream gives null, the binary data is not written anywhere.
        if (pu != null && !isText) cr.openOutputStream(pu)?.use { it.write(data) }
    }

    /**
     * Every address row is tagged UTF-8 whatever its content.
     */
    private fun addr(ctx: Context, mid: Long, address: String, type: Int) {
        val av = ContentValues().apply {
            put(Telephony.Mms.Addr.ADDRESS, address)
            put(Telephony.Mms.Addr.TYPE, type)
            put(Telephony.Mms.Addr.CHARSET, Pdu.UTF8)
        }
        ctx.contentResolver.insert(Uri.parse("content://mms/$mid/addr"), av)
    }

    // ── reading it back out ──────────────────────────────────────────────

    data class Item(
        val id: Long,
        val date: Long,       // ms
        val box: Int,
        val from: String?,
        val text: String,
        val images: List<Uri>,
        /** Parts that are neither text, SMIL nor images. */
        val files: List<File> = emptyList(),
    )

    /** A non-image MMS part. [uri] is the part itself (content://mms/part/N). */
    data class File(val uri: Uri, val mime: String, val name: String)

    /**
     * Rows come newest first and the loop stops after max items; rows whose MESSAGE_TYPE is 130
     * are left out.
     */
    fun forThread(ctx: Context, threadId: Long, max: Int = 200): List<Item> {
        val out = ArrayList<Item>()
        ctx.contentResolver.query(
            Telephony.Mms.CONTENT_URI,
            arrayOf(Telephony.BaseMmsColumns._ID, Telephony.BaseMmsColumns.DATE,
                    Telephony.BaseMmsColumns.MESSAGE_BOX),
            "thread_id=? AND ${Telephony.BaseMmsColumns.MESSAGE_TYPE}!=130",
            arrayOf(threadId.toString()),
            "${Telephony.BaseMmsColumns.DATE} DESC",
        )?.use { c ->
            while (out.size < max && c.moveToNext()) {
                val mid = c.getLong(0)
                val box = c.getInt(2)
                // Each row costs its own part query, plus an addr query for inbox rows, so 200
                // inbox messages take up to 401 queries in all.
                val (text, images, files) = contentAll(ctx, mid)
                val from = if (box == Telephony.BaseMmsColumns.MESSAGE_BOX_INBOX) sender(ctx, mid) else null
                // DATE is in seconds, so a stored 60 becomes 60000 ms here.
                out += Item(mid, c.getLong(1) * 1000L, box, from, text, images, files)
            }
        }
        return out
    }

    /** Plain-text preview for the conversation list — "📷 Photo" when there is
     *  no text part, a label for the first file's type when there is no photo
     *  either. */
    fun latestPreview(ctx: Context, threadId: Long): String? = runCatching {
        // Unlike forThread, this query does not exclude any message type, so the newest row of any
        // type is previewed; any exception yields null.
        ctx.contentResolver.query(
            Telephony.Mms.CONTENT_URI,
            arrayOf(Telephony.BaseMmsColumns._ID),
            "thread_id=?", arrayOf(threadId.toString()),
            "${Telephony.BaseMmsColumns.DATE} DESC",
        )?.use { c ->
            if (!c.moveToFirst()) return@runCatching null
            val (text, images, files) = contentAll(ctx, c.getLong(0))
            // Text wins; then the photo label if any image exists; then the label for the first
            // file's mime; otherwise an empty string.
            text.ifBlank {
                if (images.isNotEmpty()) "📷 Photo"
                else files.firstOrNull()?.let { Mms.labelFor(it.mime) } ?: ""
            }
        }
    }.getOrNull()

    /**
     * Same part scan as contentAll, with the non-image files dropped.
     */
    fun content(ctx: Context, mid: Long): Pair<String, List<Uri>> {
        val (t, i, _) = contentAll(ctx, mid); return t to i
    }

    fun contentAll(ctx: Context, mid: Long): Triple<String, List<Uri>, List<File>> {
        val text = ArrayList<String>()
        val images = ArrayList<Uri>()
        val files = ArrayList<File>()
        ctx.contentResolver.query(
            Uri.parse("content://mms/$mid/part"),
            arrayOf(Telephony.Mms.Part._ID, Telephony.Mms.Part.CONTENT_TYPE,
                    Telephony.Mms.Part.TEXT, Telephony.Mms.Part.NAME, Telephony.Mms.Part.CONTENT_LOCATION),
            null, null, null,
        )?.use { c ->
            while (c.moveToNext()) {
                // Lowercasing lets "TEXT/PLAIN" match; a null type becomes empty and falls through
                // to files.
                val ct = c.getString(1)?.lowercase().orEmpty()
                // The part uri is built from the part's own id, not from mid.
                val pu = Uri.parse("content://mms/part/${c.getLong(0)}")
                when {
                    // text stored out of line is read from the part itself
                    ct == "text/plain" ->
                        (c.getString(2) ?: runCatching {
                            ctx.contentResolver.openInputStream(pu)?.use { it.readBytes().toString(Charsets.UTF_8) }
                        }.getOrNull())?.let { text += it }
                    ct == "application/smil" -> {}
                    // Any other part becomes a File named by NAME, then CONTENT_LOCATION, then
                    // "attachment".
                    ct.startsWith("image/") -> images += pu
                    else -> files += File(pu, ct, c.getString(3) ?: c.getString(4) ?: "attachment")
                }
            }
        }
        // Multiple text parts are joined with newlines and trimmed as a whole, so "hi " and
        // "there" become "hi \nthere".
        return Triple(text.joinToString("\n").trim(), images, files)
    }

    /**
     * Returns the first address row with the from code, or null when there is none or the query
     * fails.
     */
    fun sender(ctx: Context, mid: Long): String? = runCatching {
        ctx.contentResolver.query(
            Uri.parse("content://mms/$mid/addr"), arrayOf(Telephony.Mms.Addr.ADDRESS),
            "type=$ADDR_FROM", null, null,
        )?.use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull()

    /**
     * Mark an MMS thread read and seen. Returns the number of rows updated.
     *
     * Does NOT touch `sms`.
     */
    fun markRead(ctx: Context, threadId: Long): Result<Int> = runCatching {
        // Only unread rows in the thread match, so rows already read are never rewritten.
        val where = "thread_id=? AND ${Telephony.BaseMmsColumns.READ}=0"
        val sel = arrayOf(threadId.toString())
        // Counting first means the update runs only when something is unread; otherwise the result
        // is 0.
        val pending = ctx.contentResolver.query(
            Telephony.Mms.CONTENT_URI, arrayOf(Telephony.BaseMmsColumns._ID),
            where, sel, null,
        )?.use { it.count } ?: 0
        var touched = 0
        if (pending != 0) {
            val v = ContentValues().apply {
                put(Telephony.BaseMmsColumns.READ, 1)
                put(Telephony.BaseMmsColumns.SEEN, 1)
            }
            touched = ctx.contentResolver.update(Telephony.Mms.CONTENT_URI, v, where, sel)
        }
        touched
    }
}
