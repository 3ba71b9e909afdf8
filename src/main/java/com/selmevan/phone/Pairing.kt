/*
 * Pairs this phone with the Mac bridge, either from a scanned JSON code or from a typed address
 * and 6-digit code. Both paths end in pair(), which checks its inputs and the stored phone number,
 * then tries hosts on a background thread. On success it saves the pairing, starts PhoneService
 * and passes the Mac's name to done. The typed path first fetches the Mac's fingerprint and has
 * the user confirm it. User messages go through say, and UI work is posted with runOnUiThread.
 */
package com.selmevan.phone

import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import org.json.JSONObject

/**
 * Pairing UI: one scan, or the 6-digit fallback (address + code + the Mac's
 * security code).
 */
class Pairing(
    private val act: AppCompatActivity,
    private val say: (String) -> Unit,
    private val done: (String) -> Unit
) {
    private val store = Store(act)

    fun scan() {
        val scanner = GmsBarcodeScanning.getClient(act)
        scanner.startScan()
            .addOnSuccessListener { barcode -> handleBarcode(barcode) }
            .addOnFailureListener { say("Couldn't open the scanner (${it.message}). Tap \"Type it in instead\".") }
    }

    private fun handleBarcode(barcode: Barcode) {
        val raw = barcode.rawValue ?: ""
        val j = runCatching { JSONObject(raw) }.getOrNull()
        // Only JSON whose "t" is "ibt-pair" is accepted; a null rawValue becomes "", which fails
        // parsing and falls through to the message below.
        if (j != null && j.optString("t") == "ibt-pair") {
            val hosts = j.optJSONArray("h")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
            // Missing "f" or "c" become empty strings, which pair() also rejects; a missing port
            // defaults to the first bridge port.
            val port = j.optInt("p", Hub.PORT_FIRST)
            val fp = j.optString("f")
            val code = j.optString("c")
            pair(hosts, port, fp, code)
            return
        }
        say("That isn't an selmeVan pairing code. Scan the code in selmeVan Bridge → Lines → " +
            "Android phones.")
    }

    /** The 6-digit fallback: IP + code; we show the Mac's fingerprint
     *  for the user to confirm before pairing. */
    fun typed(addrRaw: String, codeRaw: String) {
        val addr = addrRaw.trim().removePrefix("https://").removeSuffix("/")
        val host = addr.substringBefore(':')
        // With no colon, substringAfter returns "", toIntOrNull gives null, and the port falls
        // back to Hub.PORT_FIRST.
        val port = addr.substringAfter(':', "").toIntOrNull() ?: Hub.PORT_FIRST
        val code = codeRaw.trim()
        // Only the length is checked, so six non-digit characters still pass.
        if (host.isBlank() || code.length != 6) {
            say("Enter the Mac's address and the 6-digit code, both shown on the Mac.")
            return
        }
        say("Contacting your Mac…")
        // The fingerprint probe is network I/O, so it runs off the UI thread; only the dialog and
        // errors go back to it.
        Thread {
            try {
                val fp = Hub.probeFingerprint(host, port)
                // Shows the first 8 fingerprint characters, uppercased, in groups of four:
                // "ab12cd34ef…" becomes "AB12 CD34".
                val pretty = fp.take(8).uppercase().chunked(4).joinToString(" ")
                act.runOnUiThread {
                    MaterialAlertDialogBuilder(act)
                        .setTitle("Check the security code")
                        .setMessage(
                            "Your Mac shows a security code under the pairing code.\n\n" +
                            "It must read:\n\n$pretty\n\n" +
                            "If it doesn't match, tap Cancel — something else on this " +
                            "network answered."
                        )
                        .setPositiveButton("It matches") { _, _ -> pair(listOf(host), port, fp, code) }
                        .setNegativeButton("Cancel") { _, _ -> say("Pairing cancelled.") }
                        .show()
                }
            } catch (e: Exception) {
                act.runOnUiThread { say(e.message ?: "Couldn't reach the Mac.") }
            }
        }.start()
    }

    private fun pair(hosts: List<String>, port: Int, fp: String, code: String) {
        if (hosts.isEmpty() || fp.isBlank() || code.isBlank()) {
            say("That code is incomplete — show a new one on the Mac.")
            return
        }
        if (store.phone.isBlank()) {
            say("Enter this phone's number first.")
            return
        }
        say("Pairing…")
        Thread {
            var lastErr: Exception? = null
            for (host in hosts) {
                // A HubException ends the loop at once and is shown as is, while any other
                // exception moves on to the next host.
                try {
                    val (tok, name) = Hub.pair(
                        host, port, fp, code,
                        store.deviceName.ifBlank { "Android" },
                        store.phone, BuildConfig.VERSION_NAME
                    )
                    // The host that answered is saved first but also keeps its place, so hosts [a,
                    // b] paired through b are saved as [b, a, b].
                    store.savePairing(listOf(host) + hosts, port, fp, tok, name)
                    store.running = true
                    act.runOnUiThread {
                        PhoneService.start(act)
                        say("")
                        done(name)
                    }
                    return@Thread
                } catch (e: Hub.HubException) { lastErr = e; break } // definitive
                catch (e: Exception) { lastErr = e }
            }
            // Runs only when no host succeeded; lastErr is null only if hosts was empty, which
            // pair() already rejects.
            act.runOnUiThread {
                say(when (lastErr) {
                    is Hub.HubException -> lastErr.message!!
                    else -> "Couldn't reach your Mac. Make sure this phone is on the same Wi-Fi " +
                        "as the Mac, selmeVan Bridge is open, and macOS allowed it to accept " +
                        "connections."
                })
            }
        }.start()
    }
}
