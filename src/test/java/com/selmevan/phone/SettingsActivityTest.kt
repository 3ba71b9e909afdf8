/*
 * Checks the settings page under Robolectric: the health checks and their fix buttons, pairing
 * through the scanner against a local Bridge, pausing, resuming and unpairing the relay service,
 * and the counters. Each test opens SettingsActivity afresh. Each reads or writes the same Store
 * the activity uses, so values set before open show on the page and clicks show up in store
 * afterwards.
 */
package com.selmevan.phone

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.DialogInterface
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.selmevan.phone.stubs.Bridge
import com.selmevan.phone.stubs.ShadowCodeScanner
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTelephony

/** Job 13: the settings and health page. */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Reads the same preferences as the activity's own Store, so writes on either side are seen by
     * the other.
     */
    private val store = Store(app)

    /**
     * Returns the controller rather than the activity, so a test can pause and resume it to make
     * the page re-check the phone.
     */
    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup()
    private fun SettingsActivity.view(id: Int) = findViewById<TextView>(id)!!
    private fun SettingsActivity.shown(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE

    @Test fun healthChecksAndFixButtonsFollowThePhone() {
        val c = open()
        val a = c.get()
        // The app is not yet the default texting app, so the SMS check starts with a warning.
        assertTrue(a.view(R.id.checkSms).text.startsWith("⚠  Texting app"))
        // Order is SMS, notifications, contacts, battery; notifications start enabled, so only
        // that fix is hidden.
        assertEquals(listOf(true, false, true, true),
            listOf(R.id.fixSms, R.id.fixNotif, R.id.fixContacts, R.id.fixBattery).map { a.shown(it) })
        a.view(R.id.fixBattery).performClick()
        // The battery fix asks the system to exempt this package, named by a package: URI.
        val ask = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.action)
        assertEquals("package:${app.packageName}", ask.dataString)

        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.packageName)
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // Resuming re-runs the checks, which flips each one.
        c.pause().resume()
        assertTrue(a.view(R.id.checkSms).text.startsWith("✓  Texting app"))
        assertEquals(listOf(false, true, false, false),
            listOf(R.id.fixSms, R.id.fixNotif, R.id.fixContacts, R.id.fixBattery).map { a.shown(it) })
    }

    @Test fun pairingNeedsANumberFirstAndEndsAtTheMacsAnswer() {
        // Bridge is started on port 7462 and stopped in finally, so the port is freed even when an
        // assertion fails.
        val bridge = Bridge(7462).start()
        try {
            val a = open().get()
            val msg = a.view(R.id.pairMsg)
            // The scanned code is the bridge's own with c replaced by "wrong" and two loopback
            // hosts, so the first host answers with a refusal.
            ShadowCodeScanner.next = JSONObject(bridge.pairingCode).put("c", "wrong")
                .put("h", JSONArray(listOf("127.0.0.1", "127.0.0.2"))).toString()
            a.view(R.id.scan).performClick()
            // No phone number is saved yet, so scanning stops at this prompt.
            assertEquals("Enter this phone's number, with country code, first.", msg.text.toString())
            // The Mac's refusal at the first address is final: the second isn't tried.
            a.view(R.id.phone).text = "+1 727 555 0100"
            a.view(R.id.scan).performClick()
            val end = System.currentTimeMillis() + 15_000
            // Polls for up to 15 s of wall time, running main-looper work, until the message shows
            // one of the two outcomes, starting with "That" or "Couldn't".
            while (!msg.text.startsWith("That") && !msg.text.startsWith("Couldn't") && System.currentTimeMillis() < end) {
                Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle()
            }
            assertTrue(msg.text.toString(), msg.text.startsWith("That code doesn't match"))
            // A refused code leaves the phone unpaired.
            assertFalse(store.paired())
        } finally { bridge.stop() }
    }

    @Test fun pauseResumeAndUnpairDriveTheRelay() {
        store.savePairing(listOf("192.168.1.20"), 7431, "ab12", "tok", "Studio Mac")
        store.running = true
        val a = open().get()
        val relay = shadowOf(app)
        // Pausing clears running and stops PhoneService; the button then offers to resume.
        a.view(R.id.pause).performClick()
        assertFalse(store.running)
        // nextStoppedService consumes the recorded stop, so the check after unpairing sees only
        // the later one.
        assertEquals(PhoneService::class.java.name, relay.nextStoppedService.component?.className)
        assertEquals("Resume sending", a.view(R.id.pause).text.toString())
        a.view(R.id.pause).performClick()
        assertTrue(store.running)
        assertEquals(PhoneService::class.java.name, relay.nextStartedService.component?.className)

        a.view(R.id.unpair).performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Unpair from Studio Mac?", shadowOf(d).title.toString())
        // Confirming runs the unpair; idling the main looper lets the work it posted finish before
        // the checks.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(store.paired())
        // With no pairing left, the pair section is shown again.
        assertTrue(a.shown(R.id.pairBox))
        assertEquals(PhoneService::class.java.name, relay.nextStoppedService.component?.className)
    }

    @Test fun countsShowTheStoresCounters() {
        store.sentToday = 3; store.sentTotal = 40; store.receivedTotal = 7; store.failedTotal = 2
        // One line per counter, in this fixed order.
        assertEquals("Sent today: 3\nSent in total: 40\nReplies received: 7\nFailed: 2",
            open().get().view(R.id.stats).text.toString())
    }
}
