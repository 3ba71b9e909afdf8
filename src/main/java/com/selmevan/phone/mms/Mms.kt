package com.selmevan.phone.mms

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.BlockedNumberContract
import android.provider.Telephony
import android.telephony.SmsManager
import android.util.Log

import androidx.core.content.FileProvider

import com.selmevan.phone.Notify
import com.selmevan.phone.Outbox
import com.selmevan.phone.PhoneService
import com.selmevan.phone.Store
import com.selmevan.phone.Ui

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlin.coroutines.resume
import kotlin.math.max

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * MMS engine: image downscaling to fit the carrier's size ceiling,
 * building and sending PDUs, the two PendingIntent-completed
 * transactions (download, sent), carrier config reads, and the
 * one-message honesty rule — when a whole message can't fit one
 * multimedia message we say that plainly instead of splitting it.
 */
object Mms {

    /** A prepared attachment, ready for the PDU part list. */
    class Att(val mime: String, val name: String, val bytes: ByteArray)
    /** Sent MMS awaiting the radio's answer, maps token -> callback.*/
    private val pending = ConcurrentHashMap<String, (Boolean) -> Unit>()

    /* Scratch files the system's carrier stack reads/writes */
    private fun dir(ctx: Context) = File(ctx.cacheDir, "mms").apply { mkdirs() }

    /**
     * The authority must match the FileProvider declared for this package.
     */
    private fun uriFor(ctx: Context, f: File): Uri =
        FileProvider.getUriForFile(ctx, ctx.packageName + ".mms", f)

    fun manager(ctx: Context, subId: Int): SmsManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val base = ctx.getSystemService(SmsManager::class.java)
        // A subId of 0 or below means the default subscription.
        if (subId > 0) base.createForSubscriptionId(subId) else base
    } else {
        @Suppress("DEPRECATION")
        if (subId > 0) SmsManager.getSmsManagerForSubscriptionId(subId)
        else SmsManager.getDefault()
    }

    /**
     * Any failure reading the carrier config yields null, so every caller falls back to its
     * defaults.
     */
    private fun config(ctx: Context, subId: Int): Bundle? = try {
        manager(ctx, subId).carrierConfigValues
    } catch (_: Throwable) { null }

    /* ───────────────────────── download ───────────────────────── */

    /** Ask the carrier stack to fetch the message into a scratch file;
     *  the outcome arrives at MmsDownloadedReceiver. */
    fun download(ctx: Context, location: String, transactionId: String?, from: String?,
                 subId: Int, attempt: Int = 1) {
        val file = File(dir(ctx), "in-${UUID.randomUUID()}.pdu")
        val intent = Intent(ctx, MmsDownloadedReceiver::class.java)
            .putExtra("file", file.absolutePath).putExtra("loc", location)
            .putExtra("tid", transactionId).putExtra("from", from)
            .putExtra("sub", subId).putExtra("attempt", attempt)
        // The request code comes from the unique file name, so FLAG_UPDATE_CURRENT never
        // overwrites another download's extras. The intent is mutable so the carrier stack can add
        // its result when it fires it.
        val pi = PendingIntent.getBroadcast(ctx, file.name.hashCode(), intent,
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        try {
            file.createNewFile()
            manager(ctx, subId).downloadMultimediaMessage(ctx, location, uriFor(ctx, file), null, pi)
        } catch (e: Exception) {
            Log.w("IBT", "MMS download request failed", e)
            // The receiver never runs for a request that failed to start, so the scratch file is
            // removed here.
            file.delete()
            downloadFailed(ctx, location, transactionId, from, subId, attempt)
        }
    }

    /** Download attempts before the user is told the message couldn't be fetched. */
    private const val MAX_TRIES = 3

    /** Schedules another download attempt, backing off 30 s per attempt,
     *  or notifies the user once the attempts are used up. */
    internal fun downloadFailed(ctx: Context, location: String, tid: String?,
                                from: String?, subId: Int, attempt: Int) {
        if (attempt >= MAX_TRIES) { Notify.mmsFailed(ctx, from); return }
        val intent = Intent(ctx, MmsRetryReceiver::class.java)
            .putExtra("loc", location).putExtra("tid", tid).putExtra("from", from)
            .putExtra("sub", subId).putExtra("attempt", attempt + 1)
        // Keyed by location, so a new retry for the same message replaces any earlier pending
        // retry alarm.
        val pi = PendingIntent.getBroadcast(ctx, location.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val am = ctx.getSystemService(AlarmManager::class.java)
        // Backoff grows with the attempt: attempt 1 waits 30 s and attempt 2 waits 60 s. Attempt 3
        // fails straight to the user notification.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + 30_000L * attempt, pi)
    }

    /* ───────────────────────── ingest ───────────────────────── */

    /** Parse, store, notify. Returns false when the PDU can't be parsed
     *  or stored. */
    fun ingest(ctx: Context, bytes: ByteArray, location: String?, subId: Int): Boolean {
        val msg = runCatching { Pdu.parse(bytes) }.getOrNull() ?: return false
        if (msg.type != Pdu.RETRIEVE_CONF && msg.type != Pdu.SEND_REQ) return false
        // blocked numbers (settings) never reach the store or the user
        msg.from?.let { f ->
            if (runCatching { BlockedNumberContract.isBlocked(ctx, f) }.getOrDefault(false)) return true
        }
        val s = Store(ctx)
        // A message that can't be stored returns false before anything is counted or notified.
        val (_, thread) = MmsStore.saveIncoming(ctx, msg, s.phone, subId, location) ?: return false
        val allRecipients = MmsStore.others(msg, s.phone)
        val blobs = msg.parts.filter { !it.isText && !it.isSmil }
        val body = msg.text.ifBlank { msg.subject ?: "" }
        val preview = blobs.firstOrNull()?.let { labelFor(it.contentType) }
        val shown = when {
            preview != null && body.isBlank() -> preview
            // Keeps only the emoji of the label, e.g. "📷 Photo" with body "hi" shows "📷 hi".
            preview != null -> "${preview.substringBefore(' ')} $body"
            else -> body
        }
        s.receivedTotal++
        Notify.incomingThread(ctx, thread, allRecipients, msg.from, shown)
        // when paired, mirror one-to-one messages with their attachments
        // to the outbox for the phone relay
        if (s.paired() && allRecipients.size == 1 && msg.from != null) {
            val media = blobs.map { Outbox.keep(ctx, it.contentType,
                it.name ?: it.contentLocation ?: "attachment", it.data) }
            Outbox(ctx).add(Ui.normalizeNumber(msg.from) ?: msg.from, msg.text,
                System.currentTimeMillis(), media)
            PhoneService.poke()
        }
        // tell the carrier we got it, when its config asks for a notify-resp
        val cfg = config(ctx, subId)
        val tid = msg.transactionId
        // A notify-resp failure is swallowed, so the message still counts as ingested.
        if (cfg?.getBoolean("enabledNotifyWapMMSC", false) == true && tid != null)
            runCatching { sendRaw(ctx, Pdu.notifyResp(tid), subId, null, null) }
        return true
    }

    fun labelFor(mime: String): String = when {
        mime.startsWith("image/") -> "📷 Photo"
        mime.startsWith("video/") -> "🎬 Video"
        mime.startsWith("audio/") -> "🎤 Voice message"
        mime.contains("vcard") -> "👤 Contact card"
        else -> "📎 Attachment"
    }

    /* ───────────────────────── outgoing sizing & build ───────────────────────── */

    fun maxBytes(ctx: Context, subId: Int): Int {
        val cfg = config(ctx, subId)
        // Falls back to 300 KB when the config is missing, and never goes below a 100 KB floor.
        val v = cfg?.getInt("maxMessageSize", 300 * 1024) ?: (300 * 1024)
        return v.coerceAtLeast(100 * 1024)
    }

    /** Downscale/compress an image until it fits `target` bytes (85%
     *  of the ceiling). Sample while decoding so a large camera shot
     *  never touches RAM at full size. */
    fun prepareImage(ctx: Context, subId: Int, open: () -> InputStream?): ByteArray? {
        val cfg = config(ctx, subId)
        // Leaves headroom under the ceiling, e.g. a 300 KB limit (307200 bytes) gives a target of
        // 261120.
        val target = (maxBytes(ctx, subId) * 0.85).toInt()
        // The carrier width is clamped to 640..1600 px whatever the config reports.
        val maxSide = (cfg?.getInt("maxImageWidth", 1280) ?: 1280).coerceAtLeast(640).coerceAtMost(1600)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        val first = open() ?: return null
        first.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Doubles the sample while halving once more still leaves the long side at or above
        // maxSide. For example, 4000 px with maxSide 1280 gives sample 2 (2000 px), because 4000/4
        // = 1000 falls below the cap. The exact scale below then brings it to 1280.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        var bmp = open()?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) } ?: return null
        // exact downscale to the cap if the sampled bitmap is still larger
        val big = max(bmp.width, bmp.height)
        if (big > maxSide) {
            val f = maxSide.toFloat() / big
            bmp = Bitmap.createScaledBitmap(bmp, (bmp.width * f).toInt(), (bmp.height * f).toInt(), true)
        }
        var quality = 85
        var out: ByteArrayOutputStream
        // Quality steps 85, 75, 65, 55, 45. After that each pass shrinks the bitmap to 75%. If the
        // width drops under 200, the last compressed output is returned even when it exceeds
        // target, and fit's total-size check decides.
        do {
            out = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, out)
            if (out.size() <= target) return out.toByteArray()
            if (quality > 45) { quality -= 10 }
            else {
                bmp = Bitmap.createScaledBitmap(bmp, (bmp.width * 0.75).toInt().coerceAtLeast(1),
                    (bmp.height * 0.75).toInt().coerceAtLeast(1), true)
            }
        } while (bmp.width >= 200)
        return out.toByteArray()
    }

    /**
     * Validate one composed message's total size and fit its images.
     * On failure returns a clear, non-infuriating sentence; the caller
     * shows it verbatim. On success the attachment list is already the
     * compressed version (so the sender's saved copy matches what shipped).
     */
    fun fit(ctx: Context, atts: List<Att>, subId: Int): Pair<List<Att>, String?> {
        val fitted = atts.map { a ->
            if (a.mime.startsWith("image/") && a.mime != "image/gif") {
                val out = prepareImage(ctx, subId) { ByteArrayInputStream(a.bytes) }
                    ?: return Pair(emptyList(), "Couldn't read that photo.")
                Att("image/jpeg", a.name.substringBeforeLast('.') + ".jpg", out)
            } else a
        }
        // Only attachment bytes are counted; the SMIL and text parts are not.
        val total = fitted.sumOf { it.bytes.size }
        val max = maxBytes(ctx, subId)
        if (total > max) return Pair(emptyList(),
            "Too large for a picture message: ${total / 1024} KB, and this carrier allows " +
            "${max / 1024} KB. Send a shorter video or voice memo.")
        return Pair(fitted, null)
    }

    /**
     * Send a multimedia message. Returns null when the start was
     * accepted (delivery continues via [onResult]/bookkeeping), or a
     * user-facing error string. Attachments are fitted to the subId's
     * ceiling first unless [alreadyFitted]; we never split a message.
     */
    fun send(ctx: Context, recipients: List<String>, text: String, atts: List<Att>,
             subId: Int, onResult: ((Boolean) -> Unit)? = null,
             alreadyFitted: Boolean = false): String? {
        val (fittedAtts, fitError) = if (alreadyFitted) Pair(atts, null) else fit(ctx, atts, subId)
        fitError?.let { return it }
        val parts = ArrayList<Pdu.OutPart>()
        val files = fittedAtts.mapIndexed { i, a ->
            // derive a clean part name from the user's file name
            Pdu.OutPart(a.mime, safeName(a.name, a.mime, i), a.bytes)
        }
        val hasText = text.isNotBlank()
        // The SMIL layout refers to "text.txt" only when there is text, matching the text part
        // added below. The layout goes first, then attachments, then text.
        val smil = Pdu.smil(files.map { it.contentType to it.name },
                            if (hasText) "text.txt" else null).toByteArray()
        parts.add(Pdu.OutPart("application/smil", "smil.xml", smil))
        parts.addAll(files)
        if (hasText) parts.add(Pdu.OutPart("text/plain", "text.txt", text.toByteArray()))
        // The date is in seconds; the transaction id is "T" plus the current millis in hex.
        val pdu = Pdu.sendReq(recipients, parts, System.currentTimeMillis() / 1000,
            "T" + System.currentTimeMillis().toString(16))
        // Saved before sending so the row can be marked if sendRaw throws; row may be null.
        val row = MmsStore.saveOutgoing(ctx, recipients, parts, subId)
        val tokenId = UUID.randomUUID().toString()
        return try {
            // The callback is registered before sendRaw so an answer that arrives quickly still
            // finds it.
            if (onResult != null) pending[tokenId] = onResult
            sendRaw(ctx, pdu, subId, row, tokenId)
            null
        } catch (e: Exception) {
            Log.w("IBT", "MMS send failed", e)
            pending.remove(tokenId)
            row?.let { MmsStore.setBox(ctx, it, Telephony.Mms.MESSAGE_BOX_FAILED) }
            "Couldn't send. Check mobile data is on, then try again."
        }
    }

    /** Like [send] to one recipient, but suspends (up to five minutes) for the radio's answer. */
    suspend fun sendAndWait(ctx: Context, to: String, text: String, atts: List<Att>,
                            subId: Int): String? = try { withTimeout(300_000) {
        // isActive guards against resuming twice, since either the error return or the radio
        // callback may finish the wait.
        suspendCancellableCoroutine<String?> { cont ->
            val err = send(ctx, listOf(to), text, atts, subId,
                onResult = { ok ->
                    if (cont.isActive) cont.resume(
                        if (ok) null else "carrier didn't accept the picture message (is mobile data on?)") })
            if (err != null && cont.isActive) cont.resume(err)
        }
    } } catch (_: TimeoutCancellationException) { "no answer from the carrier" }

    /** Hands the radio's answer for a sent message to its waiting callback. */
    internal fun sent(token: String?, ok: Boolean) {
        // remove makes each callback run at most once. Null or unknown tokens, such as the
        // notify-resp send, are ignored.
        token?.let { pending.remove(it)?.invoke(ok) }
    }

    private fun safeName(name: String, mime: String, i: Int): String {
        val ext = when {
            mime == "image/jpeg" -> "jpg"; mime == "image/png" -> "png"
            mime == "image/gif" -> "gif"; mime == "video/mp4" -> "mp4"
            mime == "video/3gpp" -> "3gp"; mime == "audio/mp4" -> "m4a"
            mime == "audio/amr" -> "amr"; mime == "audio/mpeg" -> "mp3"
            mime.contains("vcard") -> "vcf"
            else -> name.substringAfterLast('.', "bin")
        }
        // The base keeps letters, digits, '-' and '_', up to 24 characters, and the index keeps
        // names distinct. For example, "My Photo!.jpeg" as image/jpeg at index 0 gives
        // "MyPhoto0.jpg".
        val base = name.substringBeforeLast('.').filter { it.isLetterOrDigit() || it == '-' || it == '_' }.take(24)
        return "${base.ifBlank { "file" }}$i.$ext"
    }

    /* ───────────────────────── raw send (PDU -> SmsManager) ───────────────────────── */

    private fun sendRaw(ctx: Context, pdu: ByteArray, subId: Int, row: Uri?, token: String?) {
        val file = File(dir(ctx), "out-${UUID.randomUUID()}.pdu")
        file.writeBytes(pdu)
        val intent = Intent(ctx, MmsSentReceiver::class.java)
            .putExtra("file", file.absolutePath).putExtra("row", row?.toString())
            .putExtra("token", token)
        val pi = PendingIntent.getBroadcast(ctx, file.name.hashCode(), intent,
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The outcome arrives at MmsSentReceiver carrying the file path, row and token.
        // The receiver never runs for a send that failed to start, so the scratch file goes here.
        try { manager(ctx, subId).sendMultimediaMessage(ctx, uriFor(ctx, file), null, null, pi) }
        catch (e: Exception) { file.delete(); throw e }
    }
}
