/*
 * Lists the phone's conversations, each with its contact label and filtered by the search query,
 * and shows the relay's state. reload() reads the provider off the main thread and hands the rows
 * to the adapter; renderStatus() combines the store with the last error broadcast by PhoneService.
 * They run on resume and after a role request; a provider change or a keystroke also reloads, and
 * the broadcast redraws the status. The receiver and observer live from onResume to onPause, so
 * updates arrive only while the screen is in front.
 */
package com.selmevan.phone

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Telephony
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.selmevan.phone.databinding.ActivityMainBinding

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The conversation list, newest first, with the relay's status on top, a nudge
 * while this isn't the phone's texting app, and a search field in the toolbar.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var b: ActivityMainBinding
    private lateinit var store: Store
    private val adapter = ConvoAdapter()
    private val main = Handler(Looper.getMainLooper())
    /**
     * The error text from the latest relay broadcast; it is empty before any broadcast and again
     * after one without an "error" extra, and renderStatus then shows no error.
     */
    private var liveErr = ""
    private var query = ""
    /** The load in progress; a newer one replaces it, so an older list never lands last. */
    private var loading: Job? = null

    private val stateRx = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent?) {
            liveErr = i?.getStringExtra("error").orEmpty()
            renderStatus()
        }
    }

    private val reloadSoon = Runnable { reload() }
    private val observer = object : ContentObserver(main) {
        override fun onChange(selfChange: Boolean) {
            // Each change cancels the pending reload and schedules another 200 ms out, so a burst
            // of provider writes causes one reload, 200 ms after the last change; the observer was
            // built with the main handler, so this runs on the main thread.
            main.removeCallbacks(reloadSoon); main.postDelayed(reloadSoon, 200)
        }
    }

    /**
     * Comes back from the texting-app role request; the role may have changed, so the status and
     * the list are redrawn.
     */
    private val again = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        renderStatus(); reload()
    }

    override fun onCreate(s: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(s)
        store = Store(this)
        if (!store.setupDone) { startActivity(Intent(this, SetupActivity::class.java)); finish(); return }
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        Ui.fitBars(b.root)
        setSupportActionBar(b.toolbar)

        b.list.layoutManager = LinearLayoutManager(this)
        b.list.adapter = adapter
        b.statusCard.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        b.fixButton.setOnClickListener { requestRole() }
        b.fab.setOnClickListener { startActivity(Intent(this, ThreadActivity::class.java)) }
    }

    override fun onResume() {
        super.onResume()
        // A new user was sent to setup from onCreate; some hosts still resume the finished screen.
        if (isFinishing) return
        // Registered not exported, so only broadcasts from inside the app arrive; PhoneService
        // addresses its state broadcast to this package.
        ContextCompat.registerReceiver(this, stateRx, IntentFilter(PhoneService.STATE),
            ContextCompat.RECEIVER_NOT_EXPORTED)
        // Reading the provider, and watching it, needs the texting-app role.
        if (Ui.isDefaultSms(this)) {
            // Watches SMS, MMS and the combined conversation URI with notifyForDescendants set, so
            // a change to any message row under them fires onChange.
            listOf(Telephony.Sms.CONTENT_URI, Telephony.Mms.CONTENT_URI, Uri.parse("content://mms-sms/"))
                .forEach { contentResolver.registerContentObserver(it, true, observer) }
        }
        renderStatus(); reload()
    }

    override fun onPause() {
        super.onPause()
        // Both removals tolerate failure: when onResume returned early nothing was registered, and
        // unregisterReceiver throws for a receiver that isn't registered.
        try { unregisterReceiver(stateRx) } catch (_: Throwable) {}
        runCatching { contentResolver.unregisterContentObserver(observer) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        (menu.findItem(R.id.search).actionView as SearchView).setOnQueryTextListener(
            object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(q: String) = false
                // Each keystroke stores the trimmed text and starts a new load, which cancels the
                // one before it.
                override fun onQueryTextChange(q: String): Boolean { query = q.trim(); reload(); return true }
            })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.settings) { startActivity(Intent(this, SettingsActivity::class.java)); return true }
        return super.onOptionsItemSelected(item)
    }

    private fun renderStatus() {
        val st = Status.of(this, store, liveErr)
        b.dot.backgroundTintList = ColorStateList.valueOf(st.color)
        b.statusText.text = st.title
        b.statusSub.text = st.detail
        b.fixCard.isVisible = !Ui.isDefaultSms(this)
    }

    private fun reload() {
        if (!Ui.isDefaultSms(this)) { show(emptyList()); return }
        // The query is copied so the load filters by what was typed when it started.
        val q = query
        // withContext throws CancellationException when it returns into a cancelled job, so a
        // replaced load never reaches show(), even if its IO work finished.
        loading?.cancel()
        loading = lifecycleScope.launch {
            val rows = withContext(Dispatchers.IO) {
                // Each conversation is paired with its label (a name or formatted number, or for a
                // group up to three first names and a count) before filtering, so the name match
                // tests the text the row shows.
                val all = Sms.conversations(this@MainActivity).map { it to Contacts.label(this@MainActivity, it.recipients) }
                if (q.isEmpty()) return@withContext all
                val hits = Sms.threadsContaining(this@MainActivity, q)
                // A query of digits and dialling marks also matches the numbers themselves.
                val digits = q.filter { it.isDigit() }.takeIf { q.all { ch -> ch.isDigit() || ch in "+-() " } }
                // A conversation stays when Sms.threadsContaining returned its thread, when its
                // label contains q ignoring case, or when a recipient's digits contain the query's
                // digits, e.g. "+1 555-123-4567" becomes "15551234567", which contains "5551234".
                all.filter { (c, name) ->
                    c.threadId in hits || name.contains(q, ignoreCase = true) ||
                        (!digits.isNullOrEmpty() && c.recipients.any { it.filter(Char::isDigit).contains(digits) })
                }
            }
            show(rows)
        }
    }

    private fun show(rows: List<Pair<Sms.Convo, String>>) {
        adapter.submit(rows)
        b.empty.isVisible = rows.isEmpty()
    }

    /**
     * Long-press menu: item 0 marks the thread unread at once, item 1 asks for confirmation before
     * deleting; both paths call reload and don't wait for the observer.
     */
    private fun actions(c: Sms.Convo, name: String) {
        MaterialAlertDialogBuilder(this)
            .setTitle(name)
            .setItems(arrayOf("Mark as unread", "Delete")) { _, which ->
                if (which == 0) { Sms.markUnread(this, c.threadId); reload() }
                else MaterialAlertDialogBuilder(this)
                    .setTitle("Delete conversation?")
                    .setMessage("All messages in this conversation are deleted from this phone. Copies on your Mac aren't affected.")
                    .setPositiveButton("Delete") { _, _ -> Sms.deleteThread(this, c.threadId); reload() }
                    .setNegativeButton("Cancel", null)
                    .show()
            }
            .show()
    }

    private fun requestRole() = Ui.requestRole(this) { again.launch(it) }

    private inner class ConvoAdapter : RecyclerView.Adapter<ConvoAdapter.VH>() {
        private var rows: List<Pair<Sms.Convo, String>> = emptyList()
        fun submit(r: List<Pair<Sms.Convo, String>>) { rows = r; notifyDataSetChanged() }
        override fun getItemCount() = rows.size
        override fun onCreateViewHolder(p: ViewGroup, t: Int) =
            VH(LayoutInflater.from(p.context).inflate(R.layout.item_conversation, p, false))

        override fun onBindViewHolder(h: VH, i: Int) {
            val (c, name) = rows[i]
            // The avatar shows the label's first letter, uppercased, or # when the label has none:
            // "anna" gives A, "+1 555 0100" gives #.
            h.avatar.text = name.firstOrNull { it.isLetter() }?.uppercase() ?: "#"
            h.name.text = name
            h.snippet.text = c.snippet
            h.time.text = Ui.stamp(this@MainActivity, c.date)
            h.unread.isVisible = c.unread > 0
            h.unread.text = c.unread.toString()
            h.itemView.setOnClickListener {
                startActivity(Intent(this@MainActivity, ThreadActivity::class.java)
                    .putExtra(ThreadActivity.EXTRA_THREAD, c.threadId))
            }
            h.itemView.setOnLongClickListener { actions(c, name); true }
        }

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val avatar: TextView = v.findViewById(R.id.avatar)
            val name: TextView = v.findViewById(R.id.name)
            val snippet: TextView = v.findViewById(R.id.snippet)
            val time: TextView = v.findViewById(R.id.time)
            val unread: TextView = v.findViewById(R.id.unread)
        }
    }
}
