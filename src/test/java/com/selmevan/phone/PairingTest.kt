package com.selmevan.phone

import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.selmevan.phone.stubs.Bridge
import com.selmevan.phone.stubs.ShadowCodeScanner
import com.selmevan.phone.stubs.Stubs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 11: pairing with the Mac from Settings, by scanning its code or typing it in. */
@RunWith(RobolectricTestRunner::class)
class PairingTest {

    private val app = RuntimeEnvironment.getApplication()
    private val bridge = Bridge(7450)

    @Before fun setUp() { Stubs.install(); bridge.start() }
    @After fun tearDown() = bridge.stop()

    @Test
    fun pairsByScanningOrTypingTheCode() {
        val act = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val store = Store(app)
        val msg = act.requireViewById<TextView>(R.id.pairMsg)
        act.requireViewById<TextView>(R.id.phone).text = "+1 727 555 0100"

        // A code shown before the bridge made a new certificate is refused.
        ShadowCodeScanner.next = bridge.pairingCode
        bridge.stop(); bridge.start()
        act.requireViewById<TextView>(R.id.scan).performClick()
        waitFor { msg.text.startsWith("Couldn't reach your Mac") }
        assertFalse(store.paired())

        // Scanning the code on the Mac now pairs, and the relay starts.
        ShadowCodeScanner.next = bridge.pairingCode
        act.requireViewById<TextView>(R.id.scan).performClick()
        assertEquals(PhoneService::class.java.name, relayStarted())
        assertEquals("127.0.0.1", store.hosts.first())
        assertEquals(7450, store.port)
        assertEquals(bridge.fingerprint, store.fingerprint)
        assertEquals(bridge.macName, store.macName)
        assertTrue(store.token.isNotBlank())

        // Unpaired, the person types the address and a wrong code: the security code is shown,
        // and after "It matches" the Mac's answer.
        act.requireViewById<TextView>(R.id.unpair).performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        assertFalse(store.paired())
        val wrong = "%06d".format((bridge.code.toInt() + 1) % 1_000_000)
        typeIn(act, wrong)
        assertTrue(answer(DialogInterface.BUTTON_POSITIVE).contains(bridge.securityCode))
        waitFor { msg.text.startsWith("That code doesn't match") }
        assertFalse(store.paired())

        // The right code pairs once the person confirms the security code.
        typeIn(act, bridge.code)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(PhoneService::class.java.name, relayStarted())
        assertEquals(bridge.fingerprint, store.fingerprint)
    }

    /** Pairing starts the relay last, once it has saved the Mac: the service it started. */
    private fun relayStarted(): String? {
        waitFor { shadowOf(app).peekNextStartedService() != null }
        return shadowOf(app).nextStartedService.component?.className
    }

    private fun typeIn(act: SettingsActivity, code: String) {
        act.requireViewById<TextView>(R.id.addr).text = "127.0.0.1:7450"
        act.requireViewById<TextView>(R.id.code).text = code
        act.requireViewById<TextView>(R.id.manualPair).performClick()
    }

    /** Waits for the dialog on screen and taps one of its buttons; gives the dialog's message. */
    private fun answer(button: Int): String {
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        val text = d.findViewById<TextView>(android.R.id.message)?.text.toString()
        d.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return text
    }

    /** Pairing talks to the Mac on its own thread and posts back to the main thread: run that until `done`. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }
}
