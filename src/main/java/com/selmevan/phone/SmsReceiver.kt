package com.selmevan.phone

import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.BlockedNumberContract
import android.provider.Telephony
import android.telephony.SubscriptionManager

/** An incoming text (SMS_DELIVER, sent only to the texting app): stored, notified, passed to the Mac. */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // A long text arrives as several parts in one broadcast.
        val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent)?.filterNotNull().orEmpty()
        val from = parts.firstOrNull()?.displayOriginatingAddress ?: return
        val body = parts.joinToString("") { it.displayMessageBody.orEmpty() }
        // blocked numbers (settings) never reach the store or the user
        if (runCatching { BlockedNumberContract.isBlocked(ctx, from) }.getOrDefault(false)) return
        val ts = System.currentTimeMillis()
        val sub = intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, -1)
        // The provider puts it in its sender's thread.
        ctx.contentResolver.insert(Telephony.Sms.Inbox.CONTENT_URI, ContentValues().apply {
            put(Telephony.Sms.ADDRESS, from); put(Telephony.Sms.BODY, body)
            put(Telephony.Sms.DATE, ts); put(Telephony.Sms.DATE_SENT, parts[0].timestampMillis)
            put(Telephony.Sms.READ, 0); put(Telephony.Sms.SEEN, 0)
            if (sub > 0) put(Telephony.Sms.SUBSCRIPTION_ID, sub)
        })
        val s = Store(ctx)
        s.receivedTotal++
        Notify.incomingThread(ctx, Sms.threadFor(ctx, from), listOf(from), from, body)
        if (s.paired()) {
            Outbox(ctx).add(Ui.normalizeNumber(from) ?: from, body, ts)
            PhoneService.poke()
        }
    }
}
