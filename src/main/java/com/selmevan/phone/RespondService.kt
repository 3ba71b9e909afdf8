package com.selmevan.phone

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** "Respond via message" from the call screen, which the texting-app role requires: sends the quick reply, then stops. */
class RespondService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // sms:/smsto: links carry the recipients before the '?'.
        val people = intent?.data?.schemeSpecificPart.orEmpty().substringBefore('?')
            .split(',', ';').map { it.trim() }.filter { it.isNotEmpty() }
        val text = intent?.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
        if (text.isNotBlank()) people.forEach { sendText(applicationContext, it, text, Store(this).subscriptionId) }
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
