package com.selmevan.phone

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.content.DialogInterface
import android.os.Looper
import android.provider.ContactsContract
import android.provider.Telephony
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.selmevan.phone.stubs.Stubs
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTelephony

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        Stubs.install()
        Store(app).setupDone = true
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.packageName)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        app.contentResolver.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContentValues().apply {
            put(ContactsContract.Contacts.DISPLAY_NAME, "Ada Lovelace")
            put(ContactsContract.CommonDataKinds.Phone.NUMBER, ADA)
        })
        sms(ADA, "are we still on", 1_000, read = 0)
        sms(ADA, "for lunch tomorrow", 2_000, read = 0)
        sms(BOB, "see you at the station", 3_000)
    }

    private fun sms(to: String, body: String, date: Long, read: Int = 1) =
        app.contentResolver.insert(Telephony.Sms.CONTENT_URI, ContentValues().apply {
            put("address", to); put("body", body); put("date", date); put("type", 1); put("read", read)
        })!!

    private fun settle() = repeat(10) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().also { settle() }

    /** Each row's name, snippet and unread badge (blank when hidden). */
    private fun rows(a: MainActivity): List<String> {
        val list = a.findViewById<RecyclerView>(R.id.list)!!
        fun t(v: View, id: Int) = v.findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text else "" }
        return (0 until list.childCount).map { list.getChildAt(it) }
            .map { "${t(it, R.id.name)}|${t(it, R.id.snippet)}|${t(it, R.id.unread)}" }
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun thread(n: String) = Telephony.Threads.getOrCreateThreadId(app, n)

    @Test fun newUserLandsInSetup() {
        Store(app).setupDone = false
        val a = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertEquals(SetupActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertTrue(a.isFinishing)
    }

    @Test fun listShowsConversationsAndOpensOne() {
        val a = open().get()
        assertEquals(listOf("${Contacts.label(app, BOB)}|see you at the station|",
            "Ada Lovelace|for lunch tomorrow|2"), rows(a))
        assertEquals(View.GONE, a.findViewById<View>(R.id.empty)!!.visibility)
        a.findViewById<RecyclerView>(R.id.list)!!.getChildAt(1).performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(ThreadActivity::class.java.name, i.component?.className)
        assertEquals(thread(ADA), i.getLongExtra(ThreadActivity.EXTRA_THREAD, -1))
    }

    @Test fun searchNarrowsByNameAndByText() {
        val a = open().get()
        val item = a.findViewById<Toolbar>(R.id.toolbar)!!.menu.findItem(R.id.search)
        item.expandActionView()
        val search = item.actionView as SearchView
        search.setQuery("ada", false); settle()
        assertEquals(listOf("Ada Lovelace|for lunch tomorrow|2"), rows(a))
        search.setQuery("station", false); settle()
        assertEquals(1, rows(a).size); assertTrue(rows(a)[0].contains("see you"))
    }

    @Test fun markUnreadAndDeleteChangeTheProvider() {
        val a = open().get()
        val list = a.findViewById<RecyclerView>(R.id.list)!!
        list.getChildAt(0).performLongClick()
        dialog().listView.performItemClick(null, 0, 0); settle()
        assertTrue(rows(a)[0].endsWith("|1"))

        list.getChildAt(1).performLongClick()
        dialog().listView.performItemClick(null, 1, 1)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); settle()
        app.contentResolver.query(Telephony.Sms.CONTENT_URI, null, "thread_id=${thread(ADA)}", null, null)!!
            .use { assertEquals(0, it.count) }
        assertEquals(1, rows(a).size)
    }

    @Test fun fixCardShowsOnlyWhenNotTheTextingApp() {
        val c = open()
        val card = c.get().findViewById<View>(R.id.fixCard)!!
        assertEquals(View.GONE, card.visibility)
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.other.sms")
        c.pause().resume(); settle()
        assertEquals(View.VISIBLE, card.visibility)
        assertEquals(View.VISIBLE, c.get().findViewById<View>(R.id.empty)!!.visibility)
    }

    @Test fun helpOpensFromSettingsAndUpClosesIt() {
        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        s.findViewById<View>(R.id.help)!!.performClick()
        val i = shadowOf(s).nextStartedActivity
        assertEquals(HelpActivity::class.java.name, i.component?.className)
        val h = Robolectric.buildActivity(HelpActivity::class.java, i).setup().get()
        assertTrue(h.findViewById<TextView>(R.id.text)!!.text.contains("Pairing with your Mac"))
        shadowOf(h).clickMenuItem(android.R.id.home)
        assertTrue(h.isFinishing)
    }

    private companion object { const val ADA = "+15551230001"; const val BOB = "+15551230002" }
}
