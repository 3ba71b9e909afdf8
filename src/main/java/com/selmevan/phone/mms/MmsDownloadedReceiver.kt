package com.selmevan.phone.mms

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.io.File

/** The carrier stack's answer to Mms.download: the message is in the scratch file, or a retry is due. */
class MmsDownloadedReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        val file = File(i.getStringExtra("file") ?: return)
        val loc = i.getStringExtra("loc") ?: return
        val sub = i.getIntExtra("sub", -1)
        val ok = resultCode == Activity.RESULT_OK && Mms.ingest(ctx, file.readBytes(), loc, sub)
        if (!ok) Mms.downloadFailed(ctx, loc, i.getStringExtra("tid"), i.getStringExtra("from"), sub, i.getIntExtra("attempt", 1))
        file.delete()
    }
}
