package com.selmevan.phone

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.Telephony
import android.util.Log
import android.widget.Toast
import com.selmevan.phone.mms.Mms
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Sends run here rather than in the activity's scope, so leaving the screen never drops one. */
private val sends = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/** A text typed on the phone: sent, kept in the provider, and passed to the Mac once it went out. */
fun sendText(ctx: Context, to: String, body: String, subId: Int) {
    sends.launch {
        if (sendRecorded(ctx, to, body, subId) == SmsSender.Result.Sent) Relay.sentFromPhone(ctx, to, body)
    }
}

/**
 * The one text path (the phone's own and the Mac's): an outbox row shows "Sending…" until the
 * radio answers, then the row becomes sent or failed and the counters move; a later delivery
 * report is written to the row's status and handed to [onDelivered].
 */
suspend fun sendRecorded(ctx: Context, to: String, body: String, subId: Int,
                         onDelivered: (Boolean) -> Unit = {}): SmsSender.Result {
    val cr = ctx.contentResolver
    val row = cr.insert(Telephony.Sms.Outbox.CONTENT_URI, ContentValues().apply {
        put(Telephony.Sms.ADDRESS, to); put(Telephony.Sms.BODY, body)
        put(Telephony.Sms.DATE, System.currentTimeMillis())
        put(Telephony.Sms.READ, 1); put(Telephony.Sms.SEEN, 1)
        if (subId > 0) put(Telephony.Sms.SUBSCRIPTION_ID, subId)
    })
    val r = SmsSender.send(ctx, to, body, subId) { ok ->
        row?.let { cr.update(it, ContentValues().apply {
            put(Telephony.Sms.STATUS, if (ok) Telephony.Sms.STATUS_COMPLETE else Telephony.Sms.STATUS_FAILED) }, null, null) }
        onDelivered(ok)
    }
    val s = Store(ctx)
    if (r is SmsSender.Result.Failed) { Log.w("IBT", "SMS not sent: ${r.reason}"); s.failedTotal++ }
    else { s.sentToday++; s.sentTotal++ }
    row?.let { cr.update(it, ContentValues().apply { put(Telephony.Sms.TYPE,
        if (r is SmsSender.Result.Failed) Telephony.Sms.MESSAGE_TYPE_FAILED else Telephony.Sms.MESSAGE_TYPE_SENT) }, null, null) }
    return r
}

/**
 * A picture or group message. Mms.send fits the attachment, saves the outgoing row and hands it
 * to the radio (MmsSentReceiver settles the row); its refusal is shown word for word. A
 * one-to-one message goes to the Mac once the radio took it.
 */
fun sendMms(ctx: Context, people: List<String>, body: String, uri: Uri?, mime: String, name: String, subId: Int) {
    sends.launch {
        val atts = listOfNotNull(uri?.let { u ->
            ctx.contentResolver.openInputStream(u)?.use { Mms.Att(mime, name, it.readBytes()) } })
        val err = Mms.send(ctx, people, body, atts, subId, onResult = { ok ->
            if (ok && people.size == 1) Relay.sentFromPhone(ctx, people[0], body, atts) })
        if (err != null) withContext(Dispatchers.Main) { Toast.makeText(ctx, err, Toast.LENGTH_LONG).show() }
    }
}
