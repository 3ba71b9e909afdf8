package com.selmevan.phone

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.SmsMessage
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * SmsSender — sends a text over the phone's SMS radio and reports the outcome:
 *
 *  - The sent PendingIntent (attached to the last segment) says whether the
 *    radio took the message; a refusal becomes a Failed with the reason.
 *  - The delivery PendingIntent carries the carrier's delivery report,
 *    passed on to the caller's onDelivered callback.
 */
object SmsSender {

    sealed class Result {
        object Sent : Result()
        data class Failed(val reason: String) : Result()
    }

    /** The whole send sits under a timeout that turns "the radio never
     *  answered" into a visible failure. */
    private const val SEND_TIMEOUT_MS = 90_000L

    /** How long the delivery-report receiver stays registered after a send. */
    private const val DELIVERY_WAIT_MS = 10 * 60 * 1000L

    /**
     * Posts the delayed delivery-receiver cleanup, which must run even after the coroutine has
     * returned.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * The delivery report's word on what the carrier did with the segments.
     * `true` = the network delivered it; `false` = permanent failure;
     * `null` = still pending on the network, or the report was unreadable.
     */
    fun deliveryOutcome(i: Intent?): Boolean? {
        // Without a pdu, or with one that cannot be parsed, the outcome is null, the same as a
        // pending report.
        val pdu = i?.getByteArrayExtra("pdu") ?: return null
        val m = runCatching { SmsMessage.createFromPdu(pdu, i.getStringExtra("format")) }
            .getOrNull() ?: return null
        // 3GPP2 reports carry an error class in bits 25-24 and the status in bits 23-16.
        if (i.getStringExtra("format") == "3gpp2") return when ((m.status shr 24) and 3) {
            0 -> if ((m.status shr 16) and 0x3F == 2) true else null  // no error: DELIVERED, else not yet
            3 -> false                                          // permanent
            else -> null                                        // temporary
        }
        return when (m.status) {
            in 0x00..0x1F -> true                               // transaction completed
            in 0x20..0x3F -> null                               // temporary: the network keeps trying
            else -> false                                       // permanent / formerly-temporary dead end
        }
    }

    private fun manager(ctx: Context, subId: Int): SmsManager =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val m = ctx.getSystemService(SmsManager::class.java)
            // A subId of 0 or below uses the default SMS subscription.
            if (subId > 0) m.createForSubscriptionId(subId) else m
        } else {
            if (subId > 0) SmsManager.getSmsManagerForSubscriptionId(subId)
            else SmsManager.getDefault()
        }

    fun reasonFor(code: Int): String = when (code) {
        SmsManager.RESULT_ERROR_RADIO_OFF -> "radio off (airplane mode?)"
        SmsManager.RESULT_ERROR_NO_SERVICE -> "no service"
        SmsManager.RESULT_ERROR_NULL_PDU -> "null pdu"
        SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "carrier refused it"
        SmsManager.RESULT_ERROR_LIMIT_EXCEEDED -> "rate limit (selmeVan SMS isn't the default SMS app)"
        else -> "error $code"
    }

    /** Suspends until the send settles. An exception thrown while handing
     *  the message to the SMS manager becomes a Failed; no answer within
     *  SEND_TIMEOUT_MS becomes a Failed as well. */
    suspend fun send(ctx: Context, to: String, body: String, subId: Int,
                     onDelivered: (Boolean) -> Unit = {}): Result =
        withTimeoutOrNull(SEND_TIMEOUT_MS) {
            // The timeout covers only the sent result; the delivery report is waited for
            // separately, up to DELIVERY_WAIT_MS.
            sendInner(ctx, to, body, subId, onDelivered)
        } ?: Result.Failed("no answer from the radio")

    suspend fun sendInner(ctx: Context, to: String, body: String, subId: Int,
                          onDelivered: (Boolean) -> Unit): Result =
     suspendCancellableCoroutine { cont ->
        val uid = System.nanoTime().toString()
        // The nanoTime suffix gives each send its own action strings, so one send's broadcasts
        // never reach the receivers of another send running at the same time.
        val sentAction = ctx.packageName + ".SENT." + uid
        val delivAction = ctx.packageName + ".DELIVERED." + uid
        // RECEIVER_NOT_EXPORTED exists only from API 33; older releases get 0.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            Context.RECEIVER_NOT_EXPORTED else 0

        // Set once the send's outcome has been reported, so the continuation
        // is resumed only once.
        var settled = false
        val delivRx = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                // A pending or unreadable report settles nothing: keep waiting.
                val delivered = deliveryOutcome(i) ?: return
                // The unregister is wrapped because the delayed cleanup or the failure path may
                // already have removed this receiver, and a second unregister throws.
                runCatching { ctx.unregisterReceiver(this) }
                onDelivered(delivered)
            }
        }
        val sentRx = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                runCatching { ctx.unregisterReceiver(this) }
                if (!settled) {
                    settled = true
                    if (resultCode == Activity.RESULT_OK) {
                        cont.resume(Result.Sent)
                    } else {
                        // A refused send will get no delivery report, so the
                        // delivery receiver is dropped right away.
                        runCatching { ctx.unregisterReceiver(delivRx) }
                        cont.resume(Result.Failed(reasonFor(resultCode)))
                    }
                }
            }
        }
        // Both receivers are registered before the message is handed over, so a fast radio answer
        // cannot arrive unheard.
        ctx.registerReceiver(sentRx, IntentFilter(sentAction), flags)
        ctx.registerReceiver(delivRx, IntentFilter(delivAction), flags)
        // Stop waiting for a delivery report after DELIVERY_WAIT_MS.
        main.postDelayed({ runCatching { ctx.unregisterReceiver(delivRx) } }, DELIVERY_WAIT_MS)
        // The send timeout cancels this coroutine, which removes both receivers, so no delivery
        // report is heard after a timeout.
        cont.invokeOnCancellation {
            runCatching { ctx.unregisterReceiver(sentRx) }
            runCatching { ctx.unregisterReceiver(delivRx) }
        }

        try {
            val sm = manager(ctx, subId)
            // Request codes 0 and 1 are reused on every send, but the actions differ per send, so
            // FLAG_UPDATE_CURRENT does not overwrite another send's PendingIntent.
            val sentPi = PendingIntent.getBroadcast(ctx, 0,
                Intent(sentAction).setPackage(ctx.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // Mutable, so the carrier's report (the "pdu" and "format" extras) is filled in when
            // the radio fires it; an immutable one would arrive without it.
            val delivPi = PendingIntent.getBroadcast(ctx, 1,
                Intent(delivAction).setPackage(ctx.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)

            val parts = sm.divideMessage(body)
            if (parts.size > 1) {
                // Only the last segment carries the PendingIntents, so a multipart message yields
                // a single sent result and a single delivery report.
                sm.sendMultipartTextMessage(to, null, ArrayList(parts),
                    ArrayList<PendingIntent?>(parts.map { null }).apply { this[parts.lastIndex] = sentPi },
                    ArrayList<PendingIntent?>(parts.map { null }).apply { this[parts.lastIndex] = delivPi })
            } else {
                sm.sendTextMessage(to, null, body, sentPi, delivPi)
            }
        } catch (e: Exception) {
            if (!settled) {
                settled = true
                runCatching { ctx.unregisterReceiver(sentRx) }
                runCatching { ctx.unregisterReceiver(delivRx) }
                cont.resume(Result.Failed(e.message ?: "send threw"))
            }
        }
    }
}
