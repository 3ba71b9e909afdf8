/*
 * Calls the pieces below the service directly with hand-built input: Pdu's encoder and parser,
 * Outbox's ordering, batching and size cap, and SmsSender's reading of delivery reports. It also
 * checks Hub's errors against a live Bridge, Mms fitting and part naming, and MmsStore's choice of
 * the other participants. Only the Hub test starts a server, and it stops the server in a finally
 * block. Only the Mms test runs with native graphics, so that bitmaps are really encoded and
 * decoded.
 */
package com.selmevan.phone

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.selmevan.phone.mms.Mms
import com.selmevan.phone.mms.MmsStore
import com.selmevan.phone.mms.Pdu
import com.selmevan.phone.stubs.Bridge
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The rules the jobs rest on: MMS encoding, the relay's queue, the Mac's client, MMS sizing. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Each Int is written as one byte (its low eight bits), Strings as UTF-8 and ByteArrays as
     * they are; any other type is dropped without error.
     */
    private fun bytes(vararg x: Any): ByteArray = ByteArrayOutputStream().apply {
        x.forEach { when (it) { is Int -> write(it); is String -> write(it.toByteArray()); is ByteArray -> write(it) } }
    }.toByteArray()

    @Test fun sendReqReadsBackWithItsTextIntact() {
        val parts = listOf(Pdu.OutPart("application/smil", "smil.xml", "<smil/>".toByteArray()),
            Pdu.OutPart("image/jpeg", "cat.jpg", byteArrayOf(1, 2, 3)),
            Pdu.OutPart("text/plain", "text.txt", "Grüße — ✓ 你好".toByteArray()))
        // The recipient numbers are given with spaces and punctuation and must come back as
        // +15551230001 and +15551230002.
        val m = Pdu.parse(Pdu.sendReq(listOf("+1 (555) 123-0001", "+15551230002"), parts, 1_700_000_000, "T1"))
        // A send request carries no sender, so from parses as null; the date comes back as a Long.
        assertEquals(listOf(Pdu.SEND_REQ, "T1", 1_700_000_000L, null), listOf(m.type, m.transactionId, m.date, m.from))
        assertEquals(listOf("+15551230001", "+15551230002"), m.to)
        // Each part's content id is its name without the extension; for example, cat.jpg gives
        // cat.
        assertEquals(listOf("application/smil smil.xml smil", "image/jpeg cat.jpg cat", "text/plain text.txt text"),
            m.parts.map { "${it.contentType} ${it.name} ${it.contentId}" })
        // The text must survive its accented letters, em dash, check mark and Chinese characters
        // intact.
        assertEquals("Grüße — ✓ 你好", m.text)
    }

    @Test fun retrieveConfGivesTextImageAndNameOrFailsWhenCut() {
        val text = "Lunch at one? ✓".toByteArray()
        val textHead = bytes(3, 0x83, 0x81, 0xEA) // text/plain; charset=utf-8
        val imgHead = bytes(14, 0x9E, "name", 0, "cat.jpg", 0) // image/jpeg; name=cat.jpg
        val img = bytes(0xFF, 0xD8, 0xFF, 0xD9)
        val from = "+15551230001/TYPE=PLMN"
        // The length fields are computed from the arrays themselves, so the PDU stays consistent
        // if the text or headers change.
        val pdu = bytes(0x8C, 0x84, 0x98, "T9", 0, 0x8D, 0x92, 0x89, from.length + 2, 0x80, from, 0,
            0x97, "+15550009999/TYPE=PLMN", 0, 0x96, "Lunch", 0, 0x84, 0xB3,
            2, textHead.size, text.size, textHead, text, imgHead.size, img.size, imgHead, img)
        val m = Pdu.parse(pdu)
        // The parser must strip the /TYPE=PLMN suffix from both the sender and the recipient.
        assertEquals(listOf(Pdu.RETRIEVE_CONF, "T9", "+15551230001", listOf("+15550009999"), "Lunch"),
            listOf(m.type, m.transactionId, m.from, m.to, m.subject))
        assertEquals("Lunch at one? ✓", m.text)
        assertEquals("cat.jpg", m.parts[1].name)
        assertTrue(m.parts[1].isImage && m.parts[1].data.contentEquals(img))
        // Dropping the last two bytes cuts the image short, and parse must throw PduException
        // rather than return a partial message.
        assertThrows(Pdu.PduException::class.java) { Pdu.parse(pdu.copyOf(pdu.size - 2)) }
    }

    @Test fun outboxKeepsOrderSizeAndFiles() {
        val box = Outbox(app)
        // Three entries with files of 150, 10 and 95 bytes are added in that order.
        box.add("+15551230001", "big", 1, listOf(Outbox.keep(app, "image/jpeg", "a.jpg", ByteArray(150))))
        box.add("+15551230002", "small", 2, listOf(Outbox.keep(app, "image/jpeg", "b.jpg", ByteArray(10))))
        box.add("+15551230003", "medium", 3, listOf(Outbox.keep(app, "image/jpeg", "c.jpg", ByteArray(95))))
        // peek returns entries in insertion order without removing them.
        assertEquals(listOf("big", "small"), box.peek(2).map { it.body })
        // An entry larger than maxBytes still goes out, alone in its batch: 150 is over 100, yet
        // big is returned.
        val big = box.nextBatch(maxBytes = 100).single()
        assertEquals("big", big.body)
        // remove also deletes the entry's stored file.
        box.remove(setOf(big.id))
        assertFalse(File(big.media[0].path).exists())
        // small (10) plus medium (95) is 105, over 100, so the batch stops after small.
        assertEquals(listOf("small"), box.nextBatch(maxBytes = 100).map { it.body })

        // Past 5,000 the oldest goes, with its file.
        val old = Outbox.keep(app, "image/jpeg", "old.jpg", ByteArray(1))
        // Writes the inbound file directly with 5,000 entries, ids 0 to 4999, where only id 0
        // holds the old file.
        File(app.filesDir, Outbox.INBOUND).writeText(JSONArray((0 until 5_000).map {
            JSONObject().put("id", "$it").put("from", "+1555").put("body", "$it").put("ts", it)
                .apply { if (it == 0) put("media", JSONArray().put(JSONObject().put("path", old.path).put("mime", "image/jpeg"))) }
        }).toString())
        // The next entry pushes out id 0: the size stays 5,000, the oldest id becomes 1, and id
        // 0's file is deleted.
        box.add("+1555", "newest", 5_000)
        assertEquals(5_000, box.size())
        assertEquals("1", box.peek(1)[0].id)
        assertFalse(File(old.path).exists())
    }

    @Test fun deliveryReportsOfEitherRadioFormatSayDelivered() {
        fun outcome(pdu: ByteArray, format: String) = SmsSender.deliveryOutcome(Intent().putExtra("pdu", pdu).putExtra("format", format))
        // GSM TP-ST 1: the centre handed it on but can't confirm it, which still completes it.
        assertEquals(true, outcome(bytes(0, 0x06, 1, 4, 0x81, 0x21, 0x43, ByteArray(14) { if (it % 7 < 3) 0x10 else 0 }, 1), "3gpp"))
        // A CDMA envelope (point-to-point, WMT, 4 digits) whose bearer data is a DELIVERY_ACK saying DELIVERED.
        val ack = bytes(0x00, 3, 0x40, 0, 0x10, 0x14, 1, 0x02)
        // The bearer data's length goes in the single byte just before it, so bearer must stay
        // under 256 bytes.
        fun cdma(bearer: ByteArray) = bytes(0, 0, 0, 0, 0, 0, 0x10, 0x02, 0, 0, 0, 0, 0, 0, 0, 0, 4, 1, 2, 3, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, bearer.size, bearer)
        assertEquals(true, outcome(cdma(ack), "3gpp2"))
        // Only byte 7 of the acknowledgement changes, and the outcome must become false.
        assertEquals(false, outcome(cdma(ack.copyOf().also { it[7] = 0xC7.toByte() }), "3gpp2"))
    }

    @Test fun hubStopsOnTheMacsAnswerAndNamesAMismatch() {
        val bridge = Bridge(7461).start()
        try {
            val store = Store(app)
            store.savePairing(listOf("127.0.0.2", "127.0.0.1"), 7461, bridge.fingerprint, "stale", "Studio")
            val gone = assertThrows(Hub.HubException::class.java) { Hub(store).heartbeat(JSONObject()) }
            // HubException carries the HTTP status, here the bridge's 401 for an unknown token.
            assertEquals(401, gone.code)
            // This fingerprint differs from the one the bridge computed from its certificate at
            // start, so Hub must refuse with a message naming the mismatch.
            store.savePairing(listOf("127.0.0.1"), 7461, "00".repeat(32), "stale", "Studio")
            val other = assertThrows(Hub.HubException::class.java) { Hub(store).heartbeat(JSONObject()) }
            assertTrue(other.message, other.message!!.contains("This isn't the Mac you paired with."))
        } finally { bridge.stop() }
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun mmsFitsPhotosRefusesOversizeAndNamesPartsSafely() {
        // A 2000 × 1000 PNG compressed at full quality; GraphicsMode NATIVE makes compress and
        // decode produce real images.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // For subscription 0, the PNG must come back as a JPEG, renamed to .jpg and scaled to 1280
        // pixels wide.
        val (fitted, err) = Mms.fit(app, listOf(Mms.Att("image/png", "shot.png", png)), 0)
        assertNull(err)
        assertEquals("image/jpeg shot.jpg", "${fitted[0].mime} ${fitted[0].name}")
        assertEquals(1280, BitmapFactory.decodeByteArray(fitted[0].bytes, 0, fitted[0].bytes.size).width)
        // A 400 KB audio file is refused: fit returns no attachments, with an error naming its
        // size and the 300 KB limit.
        assertEquals(Pair(emptyList<Mms.Att>(), "Too large for a picture message: 400 KB, and this carrier allows 300 KB. Send a shorter video or voice memo."),
            Mms.fit(app, listOf(Mms.Att("audio/mp4", "memo.m4a", ByteArray(400 * 1024))), 0))

        val atts = listOf(Mms.Att("image/jpeg", "My Photo!.jpeg", byteArrayOf(1)), Mms.Att("application/pdf", "???.pdf", byteArrayOf(2)),
            Mms.Att("audio/mpeg", "a-very_long_file_name_that_goes_on.mp3", byteArrayOf(3)))
        // alreadyFitted skips fitting. send returns null here and leaves the PDU in cacheDir/mms,
        // under a name starting with out-.
        assertNull(Mms.send(app, listOf("+15551230001"), "hi", atts, 0, alreadyFitted = true))
        val pdu = File(app.cacheDir, "mms").listFiles()!!.single { it.name.startsWith("out-") }.readBytes()
        // SMIL comes first and text last. As the expected names show, each attachment name drops
        // spaces and punctuation other than hyphens and underscores, is cut to 24 characters,
        // becomes file when nothing is left, and gets its index and its type's extension; for
        // example, My Photo!.jpeg gives MyPhoto0.jpg.
        assertEquals(listOf("smil.xml", "MyPhoto0.jpg", "file1.pdf", "a-very_long_file_name_th2.mp3", "text.txt"),
            Pdu.parse(pdu).parts.map { it.name })
    }

    @Test fun mmsOthersAreEveryoneButMeOnceEach() {
        // Only the type, sender, to and cc fields are set; every other field is null or empty.
        fun msg(from: String, vararg to: String, cc: List<String> = emptyList()) =
            Pdu.Message(Pdu.RETRIEVE_CONF, null, null, from, to.toList(), cc, null, null, null, null, null, emptyList())
        val me = "+1 555 000 9999"
        // 5550009999 matches ME's number though written differently and is dropped, and
        // 555-123-0001 matches the sender and is dropped. The duplicate cc appears once, and kept
        // entries keep their original form, with the sender first.
        assertEquals(listOf("+15551230001", "(555) 123-0002", "bob@example.com"), MmsStore.others(
            msg("+15551230001", "5550009999", "(555) 123-0002", "555-123-0001", cc = listOf("bob@example.com", "bob@example.com")), me))
        // When ME is the only other party, the list still holds that number once rather than
        // coming back empty.
        assertEquals(listOf("+15550009999"), MmsStore.others(msg("+15550009999", "+15550009999"), me))
    }
}
