package com.selmevan.phone

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SubscriptionManager
import com.selmevan.phone.mms.Mms
import com.selmevan.phone.mms.Pdu

/** A picture message's notice (WAP_PUSH_DELIVER): asks the carrier for the message on the SIM it came on. */
class MmsReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val data = intent.getByteArrayExtra("data") ?: return
        val m = runCatching { Pdu.parse(data) }.getOrNull() ?: return
        // Only a notification leads to a download; delivery and read reports are ignored.
        if (m.type != Pdu.NOTIFICATION_IND) return
        val loc = m.contentLocation ?: return
        val sub = intent.getIntExtra("subscription", intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, -1))
        Mms.download(ctx, loc, m.transactionId, m.from, sub)
    }
}
