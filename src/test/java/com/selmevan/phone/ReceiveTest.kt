/*
 * Drives the app's two receivers the way the radio would. Texts arrive as hand-built SMS-DELIVER
 * PDUs broadcast straight to SmsReceiver. Picture messages arrive as a WAP push to MmsReceiver,
 * followed by a download that answer completes on the Robolectric shadow of subscription 2's
 * SmsManager. Each broadcast and each pending-intent result is followed by idling the main looper,
 * so the receivers' work has run before the assertions read the SMS and MMS providers, the posted
 * notifications, the Outbox and the Store. setUp runs before each test, so every test starts from
 * fresh files with ME as the phone's number.
 */
package com.selmevan.phone

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.provider.BlockedNumberContract.BlockedNumbers
import android.provider.Telephony
import android.telephony.SmsManager
import com.selmevan.phone.Line.ADA
import com.selmevan.phone.Line.BOB
import com.selmevan.phone.Line.ME
import com.selmevan.phone.mms.MmsStore
import com.selmevan.phone.mms.Pdu
import com.selmevan.phone.stubs.Stubs
import java.io.Serializable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelephony

@RunWith(RobolectricTestRunner::class)
class ReceiveTest {
    private val app = RuntimeEnvironment.getApplication()
    /** The SIM the picture messages come in on. */
    private val radio get() = shadowOf(app.getSystemService(SmsManager::class.java).createForSubscriptionId(2))
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before fun setUp() {
        Stubs.install()
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.packageName)
        Line.freshFiles()
        Store(app).phone = ME
    }

    /**
     * Runs every task queued on the main looper, so work posted by a receiver or an alarm has
     * finished before the next step reads its results.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Narrows each Int to its low byte, so values from 0x80 up become negative bytes; for example,
     * 0x91 becomes -111.
     */
    private fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    /**
     * True when any posted notification's title or text equals text exactly; a notification whose
     * text only contains it doesn't count.
     */
    private fun notified(text: String) = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .any { n -> listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).any { n.extras.getCharSequence(it)?.toString() == text } }

    /** A GSM SMS-DELIVER as the radio hands it up: no SMSC, an international sender, UCS-2 text. */
    private fun deliver(from: String, text: String): ByteArray {
        // The sender's digits are packed in pairs. An odd count is padded with F and each pair is
        // swapped, so "12345" becomes 21 43 F5. The length byte before them holds the digit count,
        // not the byte count.
        val d = from.removePrefix("+")
        // ud.size is written as a single length byte, so each part's UTF-16BE text must stay under
        // 256 bytes to be encoded correctly.
        val ud = text.toByteArray(Charsets.UTF_16BE)
        return b(0, 0x04, d.length, 0x91) + (d + "F".repeat(d.length % 2)).chunked(2).map { "${it[1]}${it[0]}".toInt(16).toByte() } +
            b(0, 0x08, 0x42, 0x10, 0x10, 0, 0, 0, 0, ud.size) + ud
    }

    /**
     * Each part becomes its own PDU in one broadcast, kept in order. setClass sends the intent
     * straight to SmsReceiver, with no other receiver involved.
     */
    private fun receive(from: String, vararg parts: String) {
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).setClass(app, SmsReceiver::class.java)
            .putExtra("pdus", Array<Any>(parts.size) { deliver(from, parts[it]) } as Serializable).putExtra("format", "3gpp"))
        idle()
    }

    /** The WAP push of an m-notification.ind: a picture message from Ada waits at [loc]. */
    private fun push(loc: String) {
        val notice = b(0x8C, 0x82, 0x98) + "T1\u0000".toByteArray() + b(0x8D, 0x92, 0x89, ADA.length + 2, 0x80) +
            "$ADA\u0000".toByteArray() + b(0x83) + "$loc\u0000".toByteArray()
        // The subscription extra is 2, the same id the radio property shadows, so the download
        // this push starts is the one answer later reads back.
        app.sendBroadcast(Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).setClass(app, MmsReceiver::class.java)
            .setType("application/vnd.wap.mms-message").putExtra("data", notice).putExtra("subscription", 2))
        idle()
    }

    /** The carrier stack's part in a download: the message written to the app's file, then its intent fired. */
    private fun answer(code: Int, conf: ByteArray? = null) {
        // Reads the params of the most recent download request, so answer must follow a push or a
        // retry that started one.
        val p = radio.lastDownloadedMultimediaMessageParams
        // The retrieved PDU is written to the request's content URI before the intent fires, so
        // the receiver finds it there. For failure codes, conf is null and nothing is written.
        conf?.let { c -> app.contentResolver.openOutputStream(p.contentUri)!!.use { it.write(c) } }
        p.downloadedIntent!!.send(app, code, null)
        idle()
    }

    /** An m-retrieve.conf from Ada: an m-send.req's body and recipients, with her as the sender. */
    private fun retrieveConf(text: String, image: ByteArray): ByteArray {
        // Builds Ada's message as an outgoing request to ME, with the image part before the text
        // part, timestamp 0 and transaction id T2.
        val req = Pdu.sendReq(listOf(ME), listOf(Pdu.OutPart("image/jpeg", "pic.jpg", image),
            Pdu.OutPart("text/plain", "text.txt", text.toByteArray())), 0, "T2")
        // Finds the first run of the bytes 0x89, 1, 0x81 in the request; first throws
        // NoSuchElementException if sendReq wrote none.
        val at = req.indices.first { req[it] == 0x89.toByte() && req[it + 1] == 1.toByte() && req[it + 2] == 0x81.toByte() }
        // That three-byte run is replaced by one carrying ADA's null-terminated number. Byte 1 is
        // then overwritten with Pdu.RETRIEVE_CONF, so the result parses as a retrieved message
        // rather than a send request.
        return (req.copyOf(at) + b(0x89, ADA.length + 2, 0x80) + "$ADA\u0000".toByteArray() + req.copyOfRange(at + 3, req.size))
            .also { it[1] = Pdu.RETRIEVE_CONF.toByte() }
    }

    @Test fun textIsStoredNotifiedAndQueuedForTheMacUnlessBlocked() {
        Store(app).savePairing(listOf("127.0.0.1"), 7431, "ab12", "token", "Mac")
        // Bob's number goes into the blocked-numbers provider, so his text must leave no row, no
        // notification, no Outbox entry and no count.
        app.contentResolver.insert(BlockedNumbers.CONTENT_URI, ContentValues().apply { put(BlockedNumbers.COLUMN_ORIGINAL_NUMBER, BOB) })
        // Two parts from one sender are joined into a single row whose body is "running late".
        receive(ADA, "running ", "late")
        receive(BOB, "you have won")
        app.contentResolver.query(Telephony.Sms.CONTENT_URI, arrayOf("address", "body", "type", "read"), null, null, null)!!.use {
            assertEquals(1, it.count); it.moveToFirst()
            // The type and read columns come back as strings: "1" for the inbox type and "0" for
            // unread.
            assertEquals(listOf(ADA, "running late", "1", "0"), (0..3).map { i -> it.getString(i) })
        }
        assertTrue(notified("running late"))
        assertEquals(listOf("$ADA running late"), Outbox(app).peek(5).map { "${it.from} ${it.body}" })
        // The total counts Ada's two-part text once and doesn't count Bob's blocked one.
        assertEquals(1, Store(app).receivedTotal)
    }

    @Test fun pictureMessageIsFetchedWithRetriesThenStoredAndNotified() {
        push("http://mmsc.example/1")
        // Each of the first two failures leaves an alarm. Firing it starts a new download of the
        // same location URL.
        repeat(2) {
            answer(SmsManager.MMS_ERROR_IO_ERROR)
            alarms.getNextScheduledAlarm()!!.operation!!.send(); idle()
            assertEquals("http://mmsc.example/1", radio.lastDownloadedMultimediaMessageParams.locationUrl)
        }
        // The third failure ends the retries: no alarm is left, and a failure notification is
        // posted instead.
        answer(SmsManager.MMS_ERROR_IO_ERROR)
        assertNull(alarms.peekNextScheduledAlarm())
        assertTrue(notified("Couldn't download a picture message"))

        // A new push after the app has given up on the first one still downloads normally.
        push("http://mmsc.example/2")
        answer(Activity.RESULT_OK, retrieveConf("from the beach", b(0xFF, 0xD8, 0xFF, 0xD9)))
        val id = app.contentResolver.query(Telephony.Mms.Inbox.CONTENT_URI, arrayOf("_id"), null, null, null)!!
            .use { assertEquals(1, it.count); it.moveToFirst(); it.getLong(0) }
        // contentAll returns the text, the list of images and a third value that this test
        // ignores.
        val (text, images, _) = MmsStore.contentAll(app, id)
        assertEquals("from the beach" to 1, text to images.size)
        // A picture message's notification puts a camera emoji before its text.
        assertTrue(notified("📷 from the beach"))
    }
}
