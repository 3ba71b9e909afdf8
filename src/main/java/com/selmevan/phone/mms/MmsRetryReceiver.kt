package com.selmevan.phone.mms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The back-off alarm set by Mms.downloadFailed: asks for the message again. */
class MmsRetryReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        Mms.download(ctx, i.getStringExtra("loc") ?: return, i.getStringExtra("tid"), i.getStringExtra("from"),
            i.getIntExtra("sub", -1), i.getIntExtra("attempt", 1))
    }
}
