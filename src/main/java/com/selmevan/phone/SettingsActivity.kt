/*
 * Shows and manages this phone's link to a Mac: pairing, pausing, unpairing, status, permission
 * checks and counters. Click handlers set in onCreate write to Store or call Pairing and
 * PhoneService, and each path ends in render(), which reads everything back and redraws the
 * screen. While the screen is resumed, a receiver on PhoneService.STATE records the service's
 * error text and redraws. Returning from any system prompt opened through the shared launcher
 * clears that error and nudges the service. Both pairing buttons save a valid phone number before
 * pairing starts.
 */
package com.selmevan.phone

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.telecom.TelecomManager
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.selmevan.phone.databinding.ActivitySettingsBinding

/**
 * Settings and health page:
 *   - where it is paired to, pausing and unpairing
 *   - whether the messaging/notification/battery/contacts switches are on
 *   - what it has sent and received
 */
class SettingsActivity : AppCompatActivity() {

    private lateinit var b: ActivitySettingsBinding
    private lateinit var store: Store
    private lateinit var pairing: Pairing
    /**
     * Last error text from the service broadcast, handed to Status.of; an empty string means no
     * error.
     */
    private var liveErr = ""

    private val stateRx = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent?) {
            // A null intent or a missing extra gives an empty string, which clears a shown error.
            liveErr = i?.getStringExtra("error").orEmpty()
            render()
        }
    }

    // Shared launcher for system prompts; on return, clear the error,
    // nudge the service and redraw.
    private val again = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Cleared first so an error from before the prompt doesn't reappear once render runs.
        liveErr = ""
        PhoneService.poke()
        render()
    }
    /**
     * The grant result is ignored; render reads the permissions again itself.
     */
    private val perms = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { render() }

    override fun onCreate(s: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(s)
        b = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(b.root)
        Ui.fitBars(b.root)
        setSupportActionBar(b.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        store = Store(this)
        // The first callback shows Pairing's progress text in pairMsg; the second runs once a Mac
        // connects and switches the screen to the paired view.
        pairing = Pairing(this, { m -> b.pairMsg.text = m }) { mac ->
            Toast.makeText(this, "Connected to $mac", Toast.LENGTH_SHORT).show()
            render()
        }

        // Identity fields
        b.phone.setText(store.phone)
        b.name.setText(store.deviceName)

        // If the number is invalid, saveIdentity writes a hint to pairMsg and no scan starts.
        b.scan.setOnClickListener { if (saveIdentity()) pairing.scan() }
        b.typeToggle.setOnClickListener {
            b.manualBox.visibility = if (b.manualBox.isVisible) View.GONE else View.VISIBLE
        }
        b.manualPair.setOnClickListener {
            if (saveIdentity()) pairing.typed(b.addr.text.toString(), b.code.text.toString())
        }

        b.pause.setOnClickListener {
            // The flag is saved first, and the service is then started or stopped to match it.
            store.running = !store.running
            if (store.running) PhoneService.start(this) else PhoneService.stop(this)
            render()
        }

        b.unpair.setOnClickListener {
            // A blank Mac name falls back to "this Mac" in the title.
            val who = store.macName.ifBlank { "this Mac" }
            MaterialAlertDialogBuilder(this)
                .setTitle("Unpair from $who?")
                .setMessage("This phone stops sending for your Mac. To use it again you'll scan a new code.\n\nAlso remove it on the Mac (Lines → Android phones) so it doesn't count toward your plan.")
                .setPositiveButton("Unpair") { _, _ ->
                    PhoneService.stop(this); store.unpair(); render()
                }
                .setNegativeButton("Cancel", null).show()
        }

        b.fixSms.setOnClickListener { requestRole() }
        b.fixNotif.setOnClickListener {
            // Below Android 13 this button does nothing, because notification permission is only
            // requested at runtime from that version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) perms.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
        }
        b.fixContacts.setOnClickListener { perms.launch(arrayOf(Manifest.permission.READ_CONTACTS)) }
        b.fixBattery.setOnClickListener { requestBattery() }
        b.help.setOnClickListener { startActivity(Intent(this, HelpActivity::class.java)) }
        b.blocked.setOnClickListener {
            try { startActivity(getSystemService(TelecomManager::class.java)
                .createManageBlockedNumbersIntent()) } catch (_: Throwable) {
                Toast.makeText(this, "This phone doesn't have a blocked-numbers screen.", Toast.LENGTH_SHORT).show()
            }
        }
        b.privacy.setOnClickListener { openWeb("https://sms-app.example/privacy.php#android") }
        b.support.setOnClickListener { openWeb("https://sms-app.example/contact.php") }
        b.version.text = "selmeVan SMS ${BuildConfig.VERSION_NAME}"
    }

    override fun onResume() {
        super.onResume()
        // Registered here and removed in onPause, so broadcasts update the screen only while it is
        // showing; RECEIVER_NOT_EXPORTED keeps other apps from sending to it.
        ContextCompat.registerReceiver(this, stateRx, IntentFilter(PhoneService.STATE),
            ContextCompat.RECEIVER_NOT_EXPORTED)
        render()
    }

    override fun onPause() {
        super.onPause()
        // Any exception from unregistering is swallowed.
        try { unregisterReceiver(stateRx) } catch (_: Throwable) {}
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) { finish(); return true }
        return super.onOptionsItemSelected(item)
    }

    private fun saveIdentity(): Boolean {
        // A null result means the number was rejected, and pairing does not go ahead.
        val num = Ui.normalizeNumber(b.phone.text.toString())
        if (num == null) { b.pairMsg.text = "Enter this phone's number, with country code, first."; return false }
        store.phone = num
        // A blank or whitespace-only name is stored as "Android".
        store.deviceName = b.name.text.toString().trim().ifBlank { "Android" }
        return true
    }

    private fun render() {
        val st = Status.of(this, store, liveErr)
        b.dot.backgroundTintList = ColorStateList.valueOf(st.color)
        b.statusText.text = st.title
        b.statusSub.text = st.detail

        val paired = store.paired()
        b.pairedBox.isVisible = paired
        b.pairBox.isVisible = !paired
        // Only the first host is shown; with no hosts the text reads like "Mac · :port", with the
        // saved name and port.
        if (paired) b.macInfo.text = "${store.macName} · ${store.hosts.firstOrNull().orEmpty()}:${store.port}"
        b.pause.text = if (store.running) "Pause sending" else "Resume sending"

        // Identity fields lock once paired.
        b.phone.isEnabled = !paired
        b.name.isEnabled = !paired
        // The note explains why the two fields are greyed out.
        b.identityNote.isVisible = paired

        b.stats.text = "Sent today: ${store.sentToday}\n" +
            "Sent in total: ${store.sentTotal}\n" +
            "Replies received: ${store.receivedTotal}\n" +
            "Failed: ${store.failedTotal}"

        // Each row shows a tick or warning and shows its fix button only when the condition fails.
        check(b.checkSms, b.fixSms, Ui.isDefaultSms(this),
            "Texting app", "selmeVan SMS is this phone's texting app",
            "Needed to send and to receive replies")
        check(b.checkNotif, b.fixNotif, Ui.notificationsOk(this),
            "Notifications", "On", "Off — you won't see new texts")
        check(b.checkContacts, b.fixContacts,
            Ui.granted(this, Manifest.permission.READ_CONTACTS),
            "Contact names", "On", "Off — numbers are shown instead (optional)")
        check(b.checkBattery, b.fixBattery, Ui.batteryOk(this),
            "Battery", "Allowed to stay connected", "May disconnect while the screen is off")
    }

    private fun check(label: TextView, fix: View, ok: Boolean, name: String, yes: String, no: String) {
        // For example, with ok false and name "Battery", this gives "⚠  Battery\nMay disconnect
        // while the screen is off" and makes the fix button visible.
        label.text = "${if (ok) "✓" else "⚠"}  $name\n${if (ok) yes else no}"
        fix.isVisible = !ok
    }

    /**
     * Ui.requestRole passes its intent to this callback; launching it through `again` means the
     * screen refreshes when the user returns.
     */
    private fun requestRole() = Ui.requestRole(this) { again.launch(it) }

    private fun requestBattery() {
        // Tries this app's own exemption prompt first; if launching throws, it opens the general
        // battery optimisation list; if that also fails, nothing happens.
        try { again.launch(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:$packageName"))) } catch (_: Throwable) {
            try { again.launch(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) } catch (_: Throwable) {}
        }
    }

    private fun openWeb(url: String) {
        // If no app can open the link, the tap is silently ignored.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Throwable) {}
    }
}
