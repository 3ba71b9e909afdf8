package com.selmevan.phone.mms

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.util.Locale

/**
 * Parse and build MMS PDUs. Two halves:
 *  - decode: a received m-retrieve.conf / m-notification.ind into its headers and parts;
 *  - encode: an m-send.req carrying a multipart/related body, and an m-notifyresp.ind.
 *
 * The wire format is binary (variable-length headers, length-prefixed parts),
 * so both halves are a small reader/writer over the bytes.
 */
object Pdu {

    // Message types (X-Mms-Message-Type) we handle.
    const val SEND_REQ = 0x80
    const val RETRIEVE_CONF = 0x84
    const val NOTIFICATION_IND = 0x82
    const val NOTIFYRESP_IND = 0x83

    // Encoded-String charset: 106 = UTF-8.
    const val UTF8 = 106

    // X-Mms-MMS-Version 1.2.
    private const val VERSION_1_2 = 0x92

    // Field codes (low 7 bits) for the headers handled here.
    private const val H_BCC = 0x01
    private const val H_CC = 0x02
    private const val H_CONTENT_LOCATION = 0x03
    private const val H_CONTENT_TYPE = 0x04
    private const val H_DATE = 0x05
    private const val H_DELIVERY_REPORT = 0x06
    private const val H_FROM = 0x09
    private const val H_MESSAGE_CLASS = 0x0A
    private const val H_MESSAGE_ID = 0x0B
    private const val H_MESSAGE_TYPE = 0x0C
    private const val H_MMS_VERSION = 0x0D
    private const val H_MESSAGE_SIZE = 0x0E
    private const val H_PRIORITY = 0x0F
    private const val H_READ_REPORT = 0x10
    private const val H_REPORT_ALLOWED = 0x11
    private const val H_STATUS = 0x15
    private const val H_SUBJECT = 0x16
    private const val H_TO = 0x17
    private const val H_TRANSACTION_ID = 0x18

    // Well-known field values (WSP Content-Type table, subset). A media type found
    // here is written as its code; any other is written as a literal string.
    private val WELL_KNOWN: Map<Int, String> = mapOf(
        0x00 to "*/*",
        0x01 to "text/*",
        0x02 to "text/html",
        0x03 to "text/plain",
        0x06 to "text/x-vcalendar",
        0x07 to "text/x-vcard",
        0x0C to "multipart/mixed",
        0x0F to "multipart/alternative",
        0x1C to "image/*",
        0x1D to "image/gif",
        0x1E to "image/jpeg",
        0x1F to "image/tiff",
        0x20 to "image/png",
        0x21 to "image/vnd.wap.wbmp",
        0x22 to "application/vnd.wap.multipart.*",
        0x23 to "application/vnd.wap.multipart.mixed",
        0x26 to "application/vnd.wap.multipart.alternative",
        0x27 to "application/xml",
        0x28 to "text/xml",
        0x33 to "application/vnd.wap.multipart.related",
    )
    /**
     * Reverse lookup for encoding. The names in WELL_KNOWN are distinct, so no code is lost.
     */
    private val CODE_OF = WELL_KNOWN.entries.associate { (code, name) -> name to code }

    class PduException(msg: String) : Exception(msg)

    /** One part of a received message. [text] is decoded with its declared charset. */
    class Part(
        val contentType: String,
        val name: String?,
        val charset: Int,
        val contentId: String?,
        val contentLocation: String?,
        val data: ByteArray,
    ) {
        /**
         * These are exact matches on the media type alone, without parameters.
         */
        val isSmil: Boolean get() = contentType == "application/smil"
        val isText: Boolean get() = contentType == "text/plain"
        val isImage: Boolean get() = contentType.startsWith("image/")
        fun text(): String = String(data, charsetFor(charset))
    }

    /** A decoded retrieve.conf / notification headers. [parts] is empty for a notification. */
    class Message(
        val type: Int,
        val transactionId: String?,
        val contentLocation: String?,
        val from: String?,
        val to: List<String>,
        val cc: List<String>,
        val date: Long?,
        val messageId: String?,
        val subject: String?,
        val size: Long?,
        val contentType: String?,
        val parts: List<Part>,
    ) {
        /** The message's text: every text part, joined. */
        val text: String get() = parts.filter { it.isText }.joinToString("\n") { it.text() }.trim()
    }

    // ---- decode ------------------------------------------------------------

    fun parse(bytes: ByteArray): Message {
        // A truncated or malformed PDU can run the reader past the end of the
        // array (or hit an unknown value shape); any such failure becomes a
        // PduException.
        try {
            // A PduException is rethrown unchanged so its message survives; only other failures
            // are wrapped.
            return parseInner(bytes)
        } catch (e: PduException) {
            throw e
        } catch (e: Exception) {
            throw PduException("unreadable MMS: ${e.javaClass.simpleName}")
        }
    }

    private fun parseInner(bytes: ByteArray): Message {
        val r = Reader(bytes)
        var type = -1
        var transactionId: String? = null
        var contentLocation: String? = null
        var from: String? = null
        val to = ArrayList<String>()
        val cc = ArrayList<String>()
        var date: Long? = null
        var messageId: String? = null
        var subject: String? = null
        var size: Long? = null
        var contentType: String? = null
        var parts: List<Part> = emptyList()

        while (!r.eof()) {
            val b = r.peek()
            // A first byte below 0x80 is a textual header name rather than a field code, so the
            // name and its value are both skipped.
            if (b < 0x80) { r.cstring(); r.skipValue(); continue } // X- header: name, value
            r.byte_()
            when (b and 0x7f) {
                H_MESSAGE_TYPE -> type = r.byte_()
                H_TRANSACTION_ID -> transactionId = r.cstring()
                H_DATE -> date = r.longInt()
                H_FROM -> from = r.from()?.let(::cleanAddress)
                // Every To header adds one address, so multiple recipients accumulate.
                H_TO -> to += cleanAddress(r.encodedString())
                H_CC -> cc += cleanAddress(r.encodedString())
                // Bcc is read only to move past it.
                H_BCC -> r.encodedString()
                H_SUBJECT -> subject = r.encodedString()
                H_MESSAGE_ID -> messageId = r.cstring()
                H_CONTENT_LOCATION -> contentLocation = r.cstring()
                H_MESSAGE_SIZE -> size = r.longInt()
                H_CONTENT_TYPE -> {
                    val ct = r.contentType()
                    contentType = ct.type
                    // A multipart body is split into its entries; anything else
                    // becomes one part holding the rest of the PDU.
                    parts = if (ct.type.contains("multipart")) r.multipart()
                    else listOf(Part(ct.type, ct.params["name"], ct.charset(), null, null, r.rest()))
                    // Headers after Content-Type are never read, so any header placed after it in
                    // the PDU is lost and the body reader owns every remaining byte.
                    break // content-type closes the headers and starts the body
                }
                else -> r.skipValue()
            }
        }
        // The type stays at -1 unless an X-Mms-Message-Type header was seen.
        if (type < 0) throw PduException("not an MMS message")
        return Message(type, transactionId, contentLocation, from, to, cc, date, messageId,
            subject, size, contentType, parts)
    }

    // ---- encode: m-send.req -------------------------------------------------

    /** One part to send. */
    class OutPart(
        val contentType: String,
        val name: String,
        val data: ByteArray,
        val contentId: String = name.substringBefore('.'),
    )

    /**
     * Build an m-send.req addressed to [recipients] (reduced to digits and '+').
     * The body is a multipart/related container carrying [parts], rooted at the
     * SMIL part when there is one.
     */
    fun sendReq(recipients: List<String>, parts: List<OutPart>, nowSeconds: Long, transactionId: String): ByteArray {
        val w = Writer()
        w.header(H_MESSAGE_TYPE); w.byte_(SEND_REQ)
        w.header(H_TRANSACTION_ID); w.text(transactionId)
        w.header(H_MMS_VERSION); w.byte_(VERSION_1_2)
        w.header(H_DATE); w.longInt(nowSeconds)
        /**
         * A length of 1 holding only the insert-address token sends no sender address; the relay
         * fills it in.
         */
        w.header(H_FROM); w.valueLength(1); w.byte_(129) // insert-address-token
        /**
         * Everything except digits and '+' is dropped, so "+1 (555) 010-0199" becomes
         * "+15550100199/TYPE=PLMN".
         */
        recipients.forEach { w.header(H_TO); w.text(it.filter { c -> c.isDigit() || c == '+' } + "/TYPE=PLMN") }
        w.header(H_MESSAGE_CLASS); w.byte_(128) // personal
        w.header(H_PRIORITY); w.byte_(129) // normal
        w.header(H_DELIVERY_REPORT); w.byte_(129) // no
        w.header(H_READ_REPORT); w.byte_(129) // no
        val smil = parts.firstOrNull { it.contentType == "application/smil" }
        /**
         * The content-type carries parameters, so it is written in its length-prefixed form.
         */
        w.header(H_CONTENT_TYPE); w.lengthPrefixed { x ->
            x.media("application/vnd.wap.multipart.related")
            if (smil != null) {
                // 0x8A is the start parameter and 0x89 the type parameter, the same codes
                // contentType() reads as start and type.
                x.byte_(0x8A); x.text("<${smil.contentId}>") // start (root part id)
                x.byte_(0x89); x.text("application/smil")
            }
        }
        /**
         * The part count comes first, as a uintvar.
         */
        w.uintvar(parts.size.toLong())
        for (p in parts) {
            // Part headers go into their own writer so their byte count is known before they are
            // emitted.
            val header = Writer()
            header.lengthPrefixed { x ->
                x.media(p.contentType)
                // Text parts declare charset=UTF-8 (106 as a short integer).
                if (p.contentType.startsWith("text/")) {
                    // 0x81 is the charset parameter, and 0xEA is 106 | 0x80.
                    x.byte_(0x81); x.byte_(0xEA)
                }
                // 0x85 is the name parameter, which the decoder reads back as "name".
                x.byte_(0x85); x.text(p.name)
            }
            // 0xC0 is Content-ID, written as a quoted string; the decoder trims the angle
            // brackets.
            header.byte_(0xC0); header.quoted("<${p.contentId}>") // content id
            // 0x8E is Content-Location.
            header.byte_(0x8E); header.text(p.name) // content location
            val hb = header.bytes()
            // This order of header length, data length, headers, data is the one multipart() reads
            // back.
            w.uintvar(hb.size.toLong())
            w.uintvar(p.data.size.toLong())
            w.raw(hb)
            w.raw(p.data)
        }
        return w.bytes()
    }

    /** m-notifyresp.ind, acknowledging a notification. */
    fun notifyResp(transactionId: String): ByteArray {
        val w = Writer()
        w.header(H_MESSAGE_TYPE); w.byte_(NOTIFYRESP_IND)
        w.header(H_TRANSACTION_ID); w.text(transactionId)
        w.header(H_MMS_VERSION); w.byte_(VERSION_1_2)
        w.header(H_STATUS); w.byte_(129) // retrieved
        w.header(H_REPORT_ALLOWED); w.byte_(129) // no
        return w.bytes()
    }

    /**
     * Build a SMIL layout presenting a sequence of media parts and optional
     * trailing text. Images and video share an "Image" region in the top 80%,
     * text a "Text" region in the bottom 20%; each part gets its own slide.
     *
     * [media] is (contentType, partName) pairs in presentation order; [text] is
     * the src of a text part shown in the bottom band, or null for none.
     */
    fun smil(media: List<Pair<String, String>>, text: String?): String {
        val sb = StringBuilder()
        // The Image region is declared only when some slide uses it.
        val hasVisual = media.any { it.first.startsWith("image/") || it.first.startsWith("video/") }
        sb.append("<smil><head><layout><root-layout/>")
        if (hasVisual) {
            sb.append("<region id=\"Image\" fit=\"meet\" top=\"0\" left=\"0\" height=\"80%\" width=\"100%\"/>")
        }
        if (text != null) {
            sb.append("<region id=\"Text\" top=\"80%\" left=\"0\" height=\"20%\" width=\"100%\" fit=\"scroll\"/>")
        }
        sb.append("</layout></head><body>")
        media.forEachIndexed { i, (contentType, partName) ->
            sb.append("<par dur=\"5000ms\">")
            when {
                contentType.startsWith("image/") -> sb.append("<img src=\"$partName\" region=\"Image\"/>")
                contentType.startsWith("video/") -> sb.append("<video src=\"$partName\" region=\"Image\"/>")
                contentType.startsWith("audio/") -> sb.append("<audio src=\"$partName\"/>")
                else -> sb.append("<ref src=\"$partName\"/>")
            }
            // The text goes on the last slide.
            if (text != null && i == media.lastIndex) sb.append("<text src=\"$text\" region=\"Text\"/>")
            sb.append("</par>")
        }
        // Text with no media still gets one slide of its own.
        if (media.isEmpty() && text != null) {
            sb.append("<par dur=\"5000ms\"><text src=\"$text\" region=\"Text\"/></par>")
        }
        sb.append("</body></smil>")
        return sb.toString()
    }

    /** Convenience: a single optional image part plus optional text. */
    fun smil(image: String?, text: String?): String =
        smil(listOfNotNull(image?.let { "image/jpeg" to it }), text)

    // ---- helpers ------------------------------------------------------------

    /** A From/To address without its "/TYPE=PLMN" qualifier. */
    fun cleanAddress(a: String): String = a.substringBefore("/TYPE=").trim()

    /** The JVM charset for a WSP IANA mib code; UTF-8 for anything unknown or absent. */
    fun charsetFor(mib: Int): Charset = runCatching {
        // A name the JVM does not support also falls back to UTF-8.
        Charset.forName(
            when (mib) {
                3 -> "US-ASCII"
                4 -> "ISO-8859-1"
                17 -> "Shift_JIS"
                113 -> "GBK"
                1000 -> "UTF-16BE"
                1015 -> "UTF-16"
                2025 -> "GB2312"
                2026 -> "Big5"
                else -> "UTF-8"
            },
        )
    }.getOrDefault(Charsets.UTF_8)

    private class CT(val type: String, val params: Map<String, String>) {
        /** The declared charset's mib (WAP Charset-value), UTF-8 when unstated. */
        fun charset(): Int = params["charset"]?.toIntOrNull() ?: UTF8
    }

    // ---- wire reading ---------------------------------------------------------

    /** A cursor over the PDU bytes at the WAP encoding's fixed shapes. */
    private class Reader(val b: ByteArray, var p: Int = 0) {

        fun eof(): Boolean = p >= b.size
        /**
         * At end of input this throws, and parse() turns that into a PduException.
         */
        fun peek(): Int = b[p].toInt() and 0xff

        fun byte_(): Int {
            val v = b[p].toInt() and 0xff
            p++
            return v
        }

        /** Whatever is left — a part body, which is everything after its headers. */
        fun rest(): ByteArray = b.copyOfRange(p, b.size).also { p = b.size }

        /** A known-length read that fails loudly rather than sliding off the end. */
        fun bytes(n: Int): ByteArray {
            // A negative n can come from a uintvar too large for toInt().
            if (n < 0 || p + n > b.size) throw PduException("truncated MMS")
            return b.copyOfRange(p, p + n).also { p += n }
        }

        fun uintvar(): Long {
            var r = 0L
            repeat(5) {
                val v = byte_()
                // Each byte adds seven bits, high group first; 0x81 0x00 decodes to 128. After
                // five bytes that all have the continuation bit, the value is rejected.
                r = (r shl 7) or (v and 0x7f).toLong()
                if (v and 0x80 == 0) return r
            }
            throw PduException("bad uintvar")
        }

        /** A NUL-terminated octet string. */
        fun cstring(): String {
            if (!eof() && peek() == 0x7f) p++ // quote
            val start = p
            // With no NUL terminator the string runs to the end of the array, and the cursor only
            // steps past a NUL that is actually there.
            while (p < b.size && b[p] != 0.toByte()) p++
            val s = String(b, start, p - start)
            if (p < b.size) p++
            return s
        }

        fun quoted(): String {
            if (!eof() && peek() == 0x22) p++
            return cstring()
        }

        fun valueLength(): Int {
            val v = byte_()
            return when {
                // Values 0..30 are the length itself, 31 means a uintvar length follows, and
                // anything larger is not a length.
                v < 31 -> v
                v == 31 -> uintvar().toInt()
                else -> throw PduException("bad length")
            }
        }

        fun longInt(): Long {
            val n = byte_()
            // At most eight bytes are accepted so the value fits in a Long.
            if (n > 8) throw PduException("bad long integer")
            var r = 0L
            repeat(n) { r = (r shl 8) or byte_().toLong() }
            return r
        }

        /** A short integer (high bit set) or a long integer. */
        fun integer(): Long = if (peek() >= 0x80) (byte_() and 0x7f).toLong() else longInt()

        fun skipValue() {
            when (val b = peek()) {
                in 0..30 -> p += 1 + b // value-length + its bytes
                31 -> { p++; val n = uintvar().toInt(); p += n } // length-quote, uintvar length, its bytes
                else -> when {
                    b < 0x80 -> cstring() // textual value
                    else -> p++ // short integer: one byte
                }
            }
        }

        fun encodedString(): String {
            // 0x20 and above begins a text string; anything lower is a value-length for a
            // charset-prefixed string.
            if (peek() >= 0x20) return cstring() // plain text, no charset prefix
            val end = valueLength() + p
            // A text value right after the length means no charset was given.
            val mib = if (peek() in 0x20..0x7f) UTF8 else integer().toInt()
            if (p < end && peek() == 0x7f) p++
            val start = p
            // The string stops at the NUL, but the cursor still jumps to the declared end.
            while (p < end && b[p] != 0.toByte()) p++
            val s = String(b, start, p - start, charsetFor(mib))
            p = end
            return s
        }

        fun from(): String? {
            val end = valueLength() + p
            val kind = byte_()
            // Any token other than address-present, such as insert-address, yields null.
            val s = if (kind == 0x80) encodedString() else null // address-present-token
            p = end
            return s
        }

        /** A media type: a well-known code (short or long integer) or a string. */
        private fun mediaType(): String {
            val peek = peek()
            return when {
                peek >= 0x80 -> WELL_KNOWN[byte_() and 0x7f] ?: "application/octet-stream"
                // Textual types are lowercased so exact checks like "text/plain" still match.
                peek >= 0x20 -> cstring().lowercase(Locale.ROOT)
                else -> WELL_KNOWN[integer().toInt()] ?: "application/octet-stream"
            }
        }

        /** Content-type-value → type + parameters. */
        fun contentType(): CT {
            if (peek() >= 0x20) return CT(mediaType(), emptyMap()) // bare media type, no parameters
            val end = valueLength() + p
            val type = mediaType()
            val params = HashMap<String, String>()
            while (p < end) {
                val token = peek()
                if (token >= 0x80) {
                    p++
                    when (token and 0x7f) {
                        // A textual charset name is mapped to its mib so that params["charset"]
                        // always holds a number.
                        0x01 -> { val cs = peek(); params["charset"] = if (cs in 0x20..0x7f) charsetMib(cstring()).toString() else integer().toString() }
                        0x17 -> params["name"] = quoted()
                        0x05 -> params["name"] = quoted()
                        0x0A -> params["start"] = quoted()
                        0x09 -> params["type"] = mediaType()
                        0x19 -> params["start"] = quoted()
                        0x18 -> params["filename"] = quoted()
                        0x06 -> params["filename"] = quoted()
                        else -> skipValue()
                    }
                } else { // untyped parameter: token then value
                    val name = cstring().lowercase(Locale.ROOT)
                    val next = peek()
                    var value = ""
                    // A lone NUL is an empty text value.
                    if (next == 0) p++
                    else if (next in 0x20..0x7f) value = quoted()
                    else if (next < 0x1f || next >= 0x80) value = integer().toString()
                    params[name] = value
                }
            }
            // Unknown trailing parameter bytes are skipped by jumping to the declared end.
            p = end
            return CT(type, params)
        }

        /** A multipart body: entry count, then (headers-len, body-len, headers, body). */
        fun multipart(): List<Part> {
            // A content-type with nothing after it yields no parts.
            if (eof()) return emptyList()
            val count = uintvar().toInt()
            // Every entry takes at least one byte, so the bytes left bound how
            // many entries there can really be.
            val parts = ArrayList<Part>(count.coerceIn(0, b.size - p))
            repeat(count) {
                val headersLen = uintvar().toInt()
                val dataLen = uintvar().toInt()
                // The header length counts the content-type too, so the end is fixed before
                // contentType() moves the cursor.
                val headersEnd = p + headersLen
                val ct = contentType()
                var contentId: String? = null
                var location: String? = null
                // Only Content-Location and Content-ID are kept; other entry
                // headers are skipped.
                while (p < headersEnd) {
                    when (val token = peek()) {
                        // p++ moves past the token before also{} runs, so cstring() starts at the
                        // value.
                        0x8E -> p++.also { location = cstring() }
                        0xC0 -> p++.also { contentId = quoted().trim('<', '>') }
                        else -> if (token >= 0x80) { p++; skipValue() } else { cstring(); if (p < headersEnd) skipValue() }
                    }
                }
                p = headersEnd // the declared header length decides where the body starts
                // When no name parameter is present, the filename parameter is used.
                parts.add(Part(ct.type, ct.params["name"] ?: ct.params["filename"],
                    ct.charset(), contentId, location, bytes(dataLen)))
            }
            return parts
        }

        /** IANA mib code for a textual charset name; UTF-8 for anything unrecognised. */
        private fun charsetMib(name: String): Int = when (name.lowercase(Locale.ROOT)) {
            "us-ascii" -> 3
            "iso-8859-1" -> 4
            "utf-16" -> 1015
            else -> UTF8
        }
    }

    // ---- wire writing ----------------------------------------------------------

    private class Writer {
        val o = ByteArrayOutputStream()
        fun byte_(v: Int) { o.write(v and 0xff) }

        /**
         * Field codes go on the wire with the high bit set.
         */
        fun header(field: Int) = byte_(field or 0x80)
        fun raw(a: ByteArray) = o.write(a)

        fun uintvar(value: Long) {
            var v = value
            val septets = ArrayList<Int>()
            // Septets are collected low first and written high first, with the continuation bit on
            // all but the last; 300 becomes 0x82 0x2C.
            do { septets.add((v and 0x7f).toInt()); v = v shr 7 } while (v > 0)
            for (i in septets.indices.reversed()) {
                byte_(septets[i] or if (i > 0) 0x80 else 0x00)
            }
        }

        fun text(s: String) {
            // A leading byte >= 0x80 must be shielded by the quote token or the
            // decoder would read it as a short-integer (e.g. an em dash's UTF-8
            // first byte 0xE2). ASCII text needs no token.
            val v = s.toByteArray(Charsets.UTF_8)
            if (v.isNotEmpty() && (v[0].toInt() and 0xff) >= 0x80) byte_(0x7f)
            raw(v); byte_(0)
        }
        /**
         * A 0x22 quote token precedes the text, which quoted() on the reader skips.
         */
        fun quoted(s: String) { byte_(0x22); raw(s.toByteArray(Charsets.UTF_8)); byte_(0) }

        fun valueLength(n: Int) {
            // Lengths up to 30 take one byte; longer ones use 31 and then a uintvar, so 200
            // becomes 0x1F 0x81 0x48.
            if (n < 31) byte_(n) else { byte_(31); uintvar(n.toLong()) }
        }

        fun longInt(value: Long) {
            var v = value
            val bytes = ArrayList<Int>()
            // Big-endian with no leading zero bytes, and at least one byte, so 0 is written as
            // 0x01 0x00 and 0x12345 as 0x03 0x01 0x23 0x45.
            do { bytes.add(0, (v and 0xff).toInt()); v = v shr 8 } while (v > 0)
            byte_(bytes.size)
            bytes.forEach { byte_(it) }
        }

        /** A block written with its value-length, and with no field code of its own. */
        fun lengthPrefixed(block: (Writer) -> Unit) {
            // The block is built separately because its length must come before its bytes.
            val inner = Writer(); block(inner)
            val bytes = inner.bytes()
            valueLength(bytes.size)
            raw(bytes)
        }

        fun media(type: String) {
            val code = CODE_OF[type]
            // A type missing from WELL_KNOWN is written as a text string.
            if (code != null) byte_(code or 0x80) else text(type)
        }

        fun bytes(): ByteArray = o.toByteArray()
    }
}
