package com.selmevan.phone

import android.content.Context
import com.selmevan.phone.mms.Mms

/** Shared send path: texts sent from the phone app go into the same outbox
 *  the relay service drains. */
object Relay {
    /** Log a sent text/MMS from the phone app into the outbox the relay service
     *  drains — keeping copies of any MMS attachments first and putting them on
     *  the item. */
    fun sentFromPhone(ctx: Context, to: String, body: String, atts: List<Mms.Att> = emptyList()) {
        // && binds tighter than ||: this returns when there is neither text nor attachment, or
        // when the phone isn't paired.
        if (body.isBlank() && atts.isEmpty() || !Store(ctx).paired()) return
        val media = atts.map { Outbox.keep(ctx, it.mime, it.name, it.bytes) }
        // Falls back to the raw recipient when it can't be normalized.
        Outbox(ctx, Outbox.SENT).add(Ui.normalizeNumber(to) ?: to, body, System.currentTimeMillis(), media)
        PhoneService.poke()
    }
}
