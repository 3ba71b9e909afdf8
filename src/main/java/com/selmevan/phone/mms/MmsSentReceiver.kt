package com.selmevan.phone.mms

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import java.io.File

/** The radio's answer to a sent MMS: settles its row and whoever waits on it. */
class MmsSentReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        val ok = resultCode == Activity.RESULT_OK
        // A notify-resp has no row and no token.
        i.getStringExtra("row")?.let { MmsStore.setBox(ctx, Uri.parse(it),
            if (ok) Telephony.Mms.MESSAGE_BOX_SENT else Telephony.Mms.MESSAGE_BOX_FAILED) }
        Mms.sent(i.getStringExtra("token"), ok)
        i.getStringExtra("file")?.let { File(it).delete() }
    }
}
