/*
 * Runs PhoneService end to end against a local HTTPS Bridge. pair starts the bridge and stores a
 * pairing as the pairing screen would, and start launches the service through Robolectric. Each
 * test then polls with until, playing the radio's part by firing the sent and delivery intents
 * that the shadow SmsManager recorded. Assertions read what the bridge recorded: its reports,
 * inbound and outbound lists and heartbeats. tearDown destroys the service and stops the bridge,
 * so the next test can bind its own port.
 */
package com.selmevan.phone

import android.app.Activity
import android.content.Intent
import android.telephony.SmsManager
import android.widget.TextView
import com.selmevan.phone.Line.ADA
import com.selmevan.phone.Line.BOB
import com.selmevan.phone.Line.ME
import com.selmevan.phone.Line.until
import com.selmevan.phone.stubs.Bridge
import com.selmevan.phone.stubs.Stubs
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowTelephony

@RunWith(RobolectricTestRunner::class)
class RelayServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Subscription 1 is the id pair stores, so the sends the service makes show up on this shadow.
     */
    private val radio get() = shadowOf(app.getSystemService(SmsManager::class.java).createForSubscriptionId(1))
    private var bridge: Bridge? = null
    private var service: ServiceController<PhoneService>? = null

    @Before fun setUp() {
        Stubs.install()
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.packageName)
        Line.freshFiles()
    }

    @After fun tearDown() { service?.destroy(); bridge?.stop() }

    /** A bridge on [port], paired as the pairing screen would; the phone remembers [saved] as its port. */
    private fun pair(port: Int, saved: Int = port, token: String? = null) = Bridge(port).start().also { b ->
        bridge = b
        // With no token given, a real pairing with the bridge issues one. A token the bridge never
        // handed out makes it answer 401 to every later call.
        val t = token ?: Hub.pair("127.0.0.1", port, b.fingerprint, b.code, "Pixel", ME, BuildConfig.VERSION_NAME).first
        // saved may differ from the port the bridge really listens on, which is how a Mac on
        // another port is set up.
        Store(app).apply { phone = ME; subscriptionId = 1; savePairing(listOf("127.0.0.1"), saved, b.fingerprint, t, b.macName); running = true }
    }

    /** Starts the relay as pairing does. */
    private fun start() {
        // Under Robolectric this only records the start intent. The next line takes that intent
        // and runs create and onStartCommand with it.
        PhoneService.start(app)
        service = Robolectric.buildService(PhoneService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    @Test fun jobsAreClaimedSentAndReported() {
        val b = pair(7436)
        b.send(ADA, "meeting moved to 3")
        b.send(BOB, "see you there")
        b.send(ADA, "the plan", File.createTempFile("plan", ".txt").apply { writeText("1. coffee") })
        start()
        // The jobs go out in the order they were queued: Ada's text, then Bob's text, then the
        // picture message for the file.
        until { radio.lastSentTextMessageParams?.destinationAddress == ADA }
        radio.lastSentTextMessageParams.sentIntent.send(app, Activity.RESULT_OK, null)
        // Captured here because the next text send replaces lastSentTextMessageParams.
        val delivery = radio.lastSentTextMessageParams.deliveryIntent
        until { radio.lastSentTextMessageParams.destinationAddress == BOB }
        radio.lastSentTextMessageParams.sentIntent.send(app, SmsManager.RESULT_ERROR_NO_SERVICE, null)
        until { radio.lastSentMultimediaMessageParams != null }
        radio.lastSentMultimediaMessageParams.sentIntent!!.send(app, Activity.RESULT_OK, null)
        // Reports come back in send order. NO_SERVICE becomes a failure carrying the reason
        // SmsSender.reasonFor gives.
        until { b.reports.size == 3 }
        assertEquals(listOf("sent", "failed ${SmsSender.reasonFor(SmsManager.RESULT_ERROR_NO_SERVICE)}", "sent"),
            b.reports.map { "${it.getString("status")} ${it.optString("error")}".trim() })
        assertEquals(listOf(2, 1), Store(app).let { listOf(it.sentTotal, it.failedTotal) })

        // The carrier's status report for Ada's text (TP-ST 0: delivered) is reported in a later round.
        val d = ADA.removePrefix("+") + "F"
        val report = byteArrayOf(0, 0x06, 1, 11, 0x91.toByte()) + d.chunked(2).map { "${it[1]}${it[0]}".toInt(16).toByte() } +
            ByteArray(14) { if (it % 7 < 3) 0x10 else 0 } + byteArrayOf(0)
        // The delivery result adds a fourth report, after the three send reports.
        delivery.send(app, Activity.RESULT_OK, Intent().putExtra("pdu", report).putExtra("format", "3gpp"))
        until { b.reports.size == 4 }
        assertEquals("delivered", b.reports.last().getString("status"))
    }

    @Test fun textsReachTheMacFoundOnAnotherPort() {
        // The bridge listens on 7438 while the phone remembers 7434; once the relay has run, the
        // stored port must read 7438.
        val b = pair(7438, saved = 7434)
        // An entry in the default box must reach /inbound with a from field. An entry in the SENT
        // box must reach /outbound with a to field. Both boxes must drain to zero.
        Outbox(app).add(ADA, "got it", 1_000)
        Outbox(app, Outbox.SENT).add(BOB, "on my way", 2_000)
        start()
        until { Outbox(app).size() + Outbox(app, Outbox.SENT).size() == 0 }
        assertEquals(listOf("$ADA got it"), b.inbound.map { "${it.getString("from")} ${it.getString("body")}" })
        assertEquals(listOf("$BOB on my way"), b.outbound.map { "${it.getString("to")} ${it.getString("body")}" })
        assertEquals(ME, b.heartbeats.first().getString("phone"))
        assertEquals(7438, Store(app).port)
    }

    @Test fun aMacThatForgotThePhoneEndsTheLoopAndSettingsSaysSo() {
        pair(7439, token = "forgotten")
        // Created before the service starts, so it must pick up the status change while it is
        // already showing.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        start()
        // The bridge's 401 for the unknown token makes the service stop itself.
        until { shadowOf(service!!.get()).isStoppedBySelf }
        until { settings.findViewById<TextView>(R.id.statusSub)!!.text.startsWith("This Mac no longer recognises this phone") }
    }
}
