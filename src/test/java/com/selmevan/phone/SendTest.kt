/*
 * Drives outgoing texts and picture messages through ThreadActivity and the call screen's quick
 * reply under Robolectric. It checks what lands in the SMS and MMS providers, the Mac outbox and
 * the send counters. Each test sends, then waits with Line.until for the shadow SmsManager to
 * record the request. It then fires the recorded sent PendingIntent with a result code to play the
 * radio's answer. setUp must run first: it makes the app the default texting app, drops
 * FileProvider's cached roots and saves a paired Store on subscription 1, the same subscription
 * that radio reads.
 */
package com.selmevan.phone

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.selmevan.phone.Line.ADA
import com.selmevan.phone.Line.BOB
import com.selmevan.phone.Line.until
import com.selmevan.phone.mms.Pdu
import com.selmevan.phone.stubs.Stubs
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowTelephony
import org.robolectric.shadows.ShadowToast

/** What the send, receive and relay tests share. */
object Line {
    /**
     * Fixed test numbers; ADA and BOB are imported as recipients by the send tests.
     */
    const val ME = "+15551230000"; const val ADA = "+15551230001"; const val BOB = "+15551230002"

    /** Runs the main thread while sends and the relay work on their own threads, until [done] holds. */
    fun until(done: () -> Boolean) {
        // The deadline is twenty seconds of wall-clock time, not looper time; past it, check
        // throws IllegalStateException with "timed out".
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // The real sleep lets worker threads advance. Idling the main looper for 100 ms of
            // shadow time then runs the callbacks and delayed posts they queued, so done is
            // rechecked against fresh state.
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /** FileProvider keeps its roots in a static map, which outlives each test's app folders. */
    fun freshFiles() = FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as MutableMap<*, *>).clear() }
}

/**
 * Each test starts from setUp's paired store and polls with Line.until, because sends finish on
 * other threads.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the composer previews the photo
class SendTest {
    /**
     * The application Robolectric builds for each test, so providers and preferences start empty.
     */
    private val app = RuntimeEnvironment.getApplication()
    /** The phone's SIM: the default subscription needs the phone's SMS service, which Robolectric lacks. */
    private val radio get() = shadowOf(app.getSystemService(SmsManager::class.java).createForSubscriptionId(1))

    /**
     * FileProvider's cache is cleared before any activity asks for a URI. Store gets subscription
     * 1 so that sends reach the same SmsManager that radio shadows.
     */
    @Before fun setUp() {
        Stubs.install()
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.packageName)
        Line.freshFiles()
        Store(app).apply { subscriptionId = 1; savePairing(listOf("127.0.0.1"), 7431, "ab12", "token", "Mac") }
    }

    /**
     * Several people are joined with commas into one EXTRA_ADDRESS value, so open(ADA, BOB) passes
     * "+15551230001,+15551230002", a two-person group.
     */
    private fun open(vararg people: String) = Robolectric.buildActivity(ThreadActivity::class.java,
        Intent(app, ThreadActivity::class.java).putExtra(ThreadActivity.EXTRA_ADDRESS, people.joinToString(","))).setup().get()

    private fun send(a: ThreadActivity, text: String) {
        a.findViewById<EditText>(R.id.input)!!.setText(text)
        a.findViewById<View>(R.id.send)!!.performClick()
    }

    /** Picks a file through the composer's "other file" choice. */
    private fun attach(a: ThreadActivity, name: String, bytes: ByteArray) {
        // The file must sit under a directory covered by the "<package>.mms" FileProvider
        // authority, or getUriForFile throws IllegalArgumentException.
        val f = File(app.cacheDir, "view/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        a.findViewById<View>(R.id.attach)!!.performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // Fires the popup's listener directly with the menu item whose id is 2.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(2))
        // Answers the picker the composer just launched with the file's content URI, as a chooser
        // returning RESULT_OK would.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(FileProvider.getUriForFile(app, "${app.packageName}.mms", f)))
    }

    /**
     * Only laid-out children are read, so this lists the meta line of each row on screen, top to
     * bottom.
     */
    private fun metas(a: ThreadActivity) = a.findViewById<RecyclerView>(R.id.messages)!!.let { l ->
        (0 until l.childCount).map { l.getChildAt(it).findViewById<TextView>(R.id.meta).text.toString() } }

    /**
     * Returns the type of the first SMS row with exactly this body, or -1 when none exists yet,
     * which lets until poll before the row is written.
     */
    private fun smsType(body: String) = app.contentResolver.query(Telephony.Sms.CONTENT_URI, arrayOf("type"),
        "body=?", arrayOf(body), null)!!.use { if (it.moveToFirst()) it.getInt(0) else -1 }

    /**
     * Reads msg_box for every MMS row, ordered by _id so the list follows insertion order.
     */
    private fun mmsBoxes() = app.contentResolver.query(Telephony.Mms.CONTENT_URI, arrayOf("msg_box"), null, null, "_id")!!
        .use { c -> buildList { while (c.moveToNext()) add(c.getInt(0)) } }

    @Test fun textGoesOutIsMarkedAndReachesTheMacOutbox() {
        val a = open(ADA)
        send(a, "on my way")
        // Waits both for the radio request and for a single row whose meta ends in "Sending…", so
        // the pending state shows before any result arrives.
        until { radio.lastSentTextMessageParams != null && metas(a).singleOrNull()?.endsWith("Sending…") == true }
        // Playing RESULT_OK through the recorded sentIntent is what marks the text sent and queues
        // it for the Mac.
        radio.lastSentTextMessageParams.sentIntent.send(app, Activity.RESULT_OK, null)
        until { Outbox(app, Outbox.SENT).size() == 1 }
        assertEquals(Telephony.Sms.MESSAGE_TYPE_SENT, smsType("on my way"))
        // Each outbox entry carries the recipient as from, so the expected line is the number
        // followed by the body.
        assertEquals(listOf("$ADA on my way"), Outbox(app, Outbox.SENT).peek(5).map { "${it.from} ${it.body}" })

        // Cleared so the next wait ends only on the new send, not on the one already recorded.
        radio.clearLastSentTextMessageParams()
        send(a, "sorry")
        until { radio.lastSentTextMessageParams != null }
        radio.lastSentTextMessageParams.sentIntent.send(app, SmsManager.RESULT_ERROR_NO_SERVICE, null)
        until { smsType("sorry") == Telephony.Sms.MESSAGE_TYPE_FAILED }
        // One success and one failure leave sentTotal and failedTotal at 1 each.
        assertEquals(listOf(1, 1), Store(app).let { listOf(it.sentTotal, it.failedTotal) })
    }

    @Test fun photoToTwoGoesOutAsOnePictureMessageWithinTheCarrierSize() {
        // An all-black 800 by 600 JPEG, encoded in memory.
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        // Two recipients make a group, so even plain text goes out as MMS here.
        val a = open(ADA, BOB)
        attach(a, "beach.jpg", jpeg)
        send(a, "look")
        until { radio.lastSentMultimediaMessageParams != null }
        val p = radio.lastSentMultimediaMessageParams
        // Reads back the PDU bytes handed to the radio and parses them to check the recipients and
        // parts.
        val m = Pdu.parse(app.contentResolver.openInputStream(p.contentUri)!!.use { it.readBytes() })
        assertEquals(listOf(ADA, BOB), m.to)
        // The SMIL layout part comes first, then the photo, then the typed text.
        assertEquals(listOf("application/smil", "image/jpeg", "text/plain"), m.parts.map { it.contentType })
        assertEquals("look", m.text)
        p.sentIntent!!.send(app, Activity.RESULT_OK, null)
        // One row, now in the sent box.
        until { mmsBoxes() == listOf(Telephony.Mms.MESSAGE_BOX_SENT) }

        // A plain group text the carrier refuses.
        radio.clearLastSentMultimediaMessageParams()
        send(a, "all of you?")
        until { radio.lastSentMultimediaMessageParams != null }
        // The carrier's refusal leaves the first message sent and moves the second into the failed
        // box.
        radio.lastSentMultimediaMessageParams.sentIntent!!.send(app, SmsManager.MMS_ERROR_UNSPECIFIED, null)
        until { mmsBoxes() == listOf(Telephony.Mms.MESSAGE_BOX_SENT, Telephony.Mms.MESSAGE_BOX_FAILED) }

        radio.clearLastSentMultimediaMessageParams()
        // 400 × 1024 bytes, reported as 400 KB, which is above the size the composer lets through.
        attach(a, "clip.bin", ByteArray(400 * 1024))
        send(a, "")
        until { ShadowToast.getTextOfLatestToast()?.startsWith("Too large for a picture message: 400 KB") == true }
        // Null because the params were cleared beforehand: the oversized message never reached the
        // radio.
        assertNull(radio.lastSentMultimediaMessageParams)
    }

    @Test fun quickReplyFromTheCallScreenIsTexted() {
        // The call screen's request: an smsto URI naming the recipient, with the reply text as
        // EXTRA_TEXT, started once with start id 1.
        val s = Robolectric.buildService(RespondService::class.java, Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE,
            Uri.parse("smsto:$ADA")).putExtra(Intent.EXTRA_TEXT, "Can't talk now")).create().startCommand(0, 1).get()
        until { radio.lastSentTextMessageParams != null }
        assertEquals(ADA to "Can't talk now", radio.lastSentTextMessageParams.let { it.destinationAddress to it.text })
        // The service stops itself once the reply has been handed to the radio.
        assertTrue(shadowOf(s).isStoppedBySelf)
    }
}
