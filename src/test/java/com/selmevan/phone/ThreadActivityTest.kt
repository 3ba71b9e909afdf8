/*
 * Exercises ThreadActivity under Robolectric against the SMS, MMS and contacts providers. Rows are
 * inserted directly, the activity is opened by thread id, link, share or a blank intent, and the
 * tests read back its rows, title, composer and dialogs. setUp makes the app the default texting
 * app, grants contacts and microphone access and adds a contact named "Ada Lovelace" for ADA, so
 * titles resolve to that name. Opening and each destructive action are followed by settle before
 * anything is read, giving queued work time to land.
 */
package com.selmevan.phone

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.Telephony
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.selmevan.phone.mms.MmsStore
import com.selmevan.phone.mms.Pdu
import com.selmevan.phone.stubs.Stubs
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTelephony
import org.robolectric.shadows.ShadowToast

/** Jobs 5, 6 and 8: a conversation, its composer and its message actions. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp") // room for every row of a conversation
class ThreadActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val cr get() = app.contentResolver

    @Before fun setUp() {
        Stubs.install()
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.packageName)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO)
        cr.insert(Phone.CONTENT_URI, ContentValues().apply { put(Phone.DISPLAY_NAME, "Ada Lovelace"); put(Phone.NUMBER, ADA) })
    }

    /**
     * Every row is from or to ADA and starts unread, so opening the thread can be checked for
     * marking it read; date is in milliseconds.
     */
    private fun sms(body: String, date: Long, type: Int) = cr.insert(Telephony.Sms.CONTENT_URI, ContentValues().apply {
        put("address", ADA); put("body", body); put("date", date); put("type", type); put("read", 0)
    })!!

    /**
     * Ten rounds of a 20 ms real sleep plus 250 ms of main-looper time give background loads time
     * to post their results and the list time to show them.
     */
    private fun settle() = repeat(10) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)) }
    /**
     * Sets the target class on whatever action and data the caller built, so the same helper opens
     * by link, share or thread.
     */
    private fun open(i: Intent = Intent()) =
        Robolectric.buildActivity(ThreadActivity::class.java, i.setClass(app, ThreadActivity::class.java)).setup().get().also { settle() }
    /**
     * Resolves, creating it if needed, the thread the provider files ADA's messages under, which
     * is the id the activity is opened with.
     */
    private fun thread() = Telephony.Threads.getOrCreateThreadId(app, ADA)
    private fun byThread() = open(Intent().putExtra(ThreadActivity.EXTRA_THREAD, thread()))
    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!
    private fun AppCompatActivity.title() = supportActionBar!!.title.toString()
    /**
     * Only laid-out children count; the h800dp qualifier keeps every row of these short threads on
     * screen.
     */
    private fun Activity.rows() = findViewById<RecyclerView>(R.id.messages)!!.let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Counts the unread rows in the given provider table.
     */
    private fun unread(uri: String) = cr.query(Uri.parse(uri), null, "read=0", null, null)!!.use { it.count }

    @Test fun showsTextsAndPictureMessagesInOrderAndMarksThemRead() {
        sms("are we still on", 1_000, Telephony.Sms.MESSAGE_TYPE_INBOX)
        // Saves an incoming picture message from ADA with a single text/plain part; first of the
        // returned pair is its URI.
        val mms = MmsStore.saveIncoming(app, Pdu.Message(Pdu.RETRIEVE_CONF, null, null, ADA, listOf("+15550009999"), emptyList(),
            null, null, null, null, null, listOf(Pdu.Part("text/plain", null, Pdu.UTF8, null, null, "look at this".toByteArray()))),
            "+15550009999", 0, null)!!.first
        // MMS dates are in seconds, so 2 s sorts between the texts at 1,000 ms and 3,000 ms.
        cr.update(mms, ContentValues().apply { put("date", 2) }, null, null)
        sms("on my way", 3_000, Telephony.Sms.MESSAGE_TYPE_OUTBOX)
        sms("running late", 4_000, Telephony.Sms.MESSAGE_TYPE_FAILED)
        val a = byThread()
        assertEquals("Ada Lovelace", a.title())
        assertEquals(listOf("are we still on", "look at this", "on my way", "running late"), a.rows().map { it.text(R.id.bubble) })
        // Inbox rows carry no status; an outbox row reads Sending… and a failed one reads Not
        // sent.
        assertEquals(listOf("", "", " · Sending…", " · Not sent"),
            a.rows().map { it.text(R.id.meta).substringAfter(Ui.stamp(app, 0)) })
        // Opening the thread marks both the texts and the picture messages read.
        assertEquals(0, unread("content://sms") + unread("content://mms"))
    }

    @Test fun opensFromLinksAndSharedText() {
        sms("hello", 1_000, Telephony.Sms.MESSAGE_TYPE_INBOX)
        // The body query parameter is decoded into the composer, and the number resolves to the
        // contact's name.
        val link = open(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$ADA?body=See%20you%20soon")))
        assertEquals("Ada Lovelace" to "See you soon", link.title() to link.text(R.id.input).text.toString())
        assertEquals(listOf("hello"), link.rows().map { it.text(R.id.bubble) })
        // Two comma-separated numbers make a group, shown in the subtitle.
        val group = open(Intent(Intent.ACTION_VIEW, Uri.parse("sms:$ADA,+15551230002")))
        assertEquals("Group · 2 people", group.supportActionBar!!.subtitle)
        // A share with no recipient opens a new message with the recipient box showing and the
        // text prefilled.
        val shared = open(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "a link"))
        assertEquals("New message" to "a link", shared.title() to shared.text(R.id.input).text.toString())
        assertEquals(View.VISIBLE, shared.findViewById<View>(R.id.toBox)!!.visibility)
    }

    @Test fun messageActionsCopyForwardAndDelete() {
        sms("first", 1_000, Telephony.Sms.MESSAGE_TYPE_INBOX)
        sms("second", 2_000, Telephony.Sms.MESSAGE_TYPE_INBOX)
        val a = byThread()
        // Long-pressing a bubble opens a list dialog, and the item is then picked by position.
        fun act(row: Int, item: Int) { a.rows()[row].findViewById<View>(R.id.bubble).performLongClick(); dialog().listView.performItemClick(null, item, 0L) }
        // Position 0 copies the body to the clipboard and shows a toast.
        act(0, 0)
        assertEquals("first", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals("Copied", ShadowToast.getTextOfLatestToast())
        // Position 1 forwards, starting an activity with the body as sms_body.
        act(1, 1)
        assertEquals("second", shadowOf(a).nextStartedActivity.getStringExtra("sms_body"))
        // Position 2 deletes, but only after the confirmation's positive button; settle lets the
        // list reload.
        act(0, 2)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); settle()
        assertEquals(listOf("second"), a.rows().map { it.text(R.id.bubble) })
    }

    @Test fun deleteConversationEmptiesTheThread() {
        sms("first", 1_000, Telephony.Sms.MESSAGE_TYPE_INBOX)
        val a = byThread()
        // Menu item id 1 asks to delete the whole conversation; after confirming, no SMS rows
        // remain and the activity finishes.
        shadowOf(a).clickMenuItem(1)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); settle()
        assertEquals(0, cr.query(Telephony.Sms.CONTENT_URI, null, null, null, null)!!.use { it.count })
        assertTrue(a.isFinishing)
    }

    @Test fun recipientsAreTypedOrPicked() {
        val a = open()
        val to = a.text(R.id.toField)
        // Neither "Bob" nor "12" normalizes to a number, so sending is refused with a toast.
        to.text = "Bob, 12"; a.text(R.id.input).text = "hi"
        a.text(R.id.send).performClick()
        assertEquals("Enter who to send to.", ShadowToast.getTextOfLatestToast())

        // The picked contact is a new data row whose URI is returned as the picker's result.
        val picked = cr.insert(Phone.CONTENT_URI, ContentValues().apply { put(Phone.DISPLAY_NAME, "Ada"); put(Phone.NUMBER, ADA) })
        to.text = "+1 (555) 123-0002"
        a.text(R.id.pick).performClick()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        // The picked number is appended after the typed one, separated by a comma and a space.
        assertEquals("+1 (555) 123-0002, $ADA", to.text.toString())
        a.text(R.id.send).performClick()
        // The typed number is shown in Ui.pretty form and the picked one by name; two recipients
        // make a group.
        assertEquals("${Ui.pretty("+15551230002")}, Ada" to "Group · 2 people", a.title() to a.supportActionBar!!.subtitle)
    }

    @Test fun counterShowsPastAHundredCharacters() {
        val a = open()
        val counter = a.text(R.id.counter)
        a.text(R.id.input).text = "a".repeat(99)
        // The counter stays hidden below 100 characters.
        assertEquals(View.GONE, counter.visibility)
        a.text(R.id.input).text = "a".repeat(150)
        // One text holds 160 characters, so 160 − 150 = 10 are left.
        assertEquals("10 left · 1 text", counter.text.toString())
        a.text(R.id.input).text = "a".repeat(161)
        // Past 160, each part holds 153 characters, so two parts give 306 − 161 = 145 left.
        assertEquals("145 left · 2 texts", counter.text.toString())
    }

    @Test fun tooShortVoiceMemoIsDropped() {
        val a = open()
        a.text(R.id.mic).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.recordBar)!!.visibility)
        // Stopping at once makes a memo too short to keep, so the bar closes with no attachment.
        a.text(R.id.recordStop).performClick()
        assertEquals(View.GONE, a.findViewById<View>(R.id.recordBar)!!.visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.attachmentBox)!!.visibility)
        // The voice folder must exist, or listFiles()!! throws, but must hold no files: the short
        // recording was not kept.
        assertEquals(0, File(app.cacheDir, "voice").listFiles()!!.size)
    }

    /**
     * The same number as Line.ADA, kept local to this class.
     */
    private companion object { const val ADA = "+15551230001" }
}
