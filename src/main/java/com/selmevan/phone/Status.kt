/*
 * Maps the pairing, the pause switch, the last relay error and the texting-app role to one
 * coloured state, taking the first condition that matches.
 */
package com.selmevan.phone

import android.content.Context

/** The status Settings shows by its dot, and the main screen's status card. */
object Status {
    class State(val color: Int, val title: String, val detail: String)

    /**
     * These hex literals exceed Int's range and so are Long; toInt() keeps the same 32 bits as an
     * ARGB colour int.
     */
    private const val GREY = 0xFF9AA0A6.toInt()
    private const val AMBER = 0xFFF29900.toInt()
    private const val RED = 0xFFE03131.toInt()
    private const val GREEN = 0xFF2E9D5B.toInt()

    fun of(ctx: Context, store: Store, liveErr: String): State {
        val mac = store.macName.ifBlank { "your Mac" }
        /**
         * The order decides: a paired, running phone with both a relay error and no role shows
         * "Not connected" with the error.
         */
        return when {
            !store.paired() -> State(GREY, "Not paired", "Pair with your Mac in Settings to send texts from it.")
            !store.running -> State(AMBER, "Paused", "Texts from $mac wait until you tap Resume sending.")
            liveErr.isNotBlank() -> State(RED, "Not connected", liveErr)
            !Ui.isDefaultSms(ctx) -> State(RED, "Not the texting app",
                "selmeVan SMS has to be this phone's texting app to send and receive.")
            else -> State(GREEN, "Connected to $mac", "Texts from $mac go out from ${Ui.pretty(store.phone)}.")
        }
    }
}
