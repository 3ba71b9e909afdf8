/*
 * Shows one SMS/MMS conversation and sends new messages from a composer. readIntent works out the
 * thread id and the recipients from extras or sms:/mms: links, then renderHeader and reload draw
 * the header and load both message stores on the IO dispatcher into MsgAdapter, while a content
 * observer schedules reloads between onResume and onPause. The gallery, file picker, camera and
 * voice recorder all fill the same attachment, attachMime and attachName fields, which send copies
 * before it clears the composer. send uses plain SMS for one recipient with no attachment, and MMS
 * for everything else.
 */
package com.selmevan.phone

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.database.ContentObserver
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.provider.Telephony
import android.telephony.SmsMessage
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.selmevan.phone.databinding.ActivityThreadBinding
import com.selmevan.phone.databinding.ItemMessageBinding
import com.selmevan.phone.mms.Mms
import com.selmevan.phone.mms.MmsStore

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The conversation view plus the composer: attaching photos/videos/files, the
 * camera and a voice-memo recorder, an emoji panel, the character counter,
 * and the recipient box used when starting a thread.
 */
class ThreadActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any listener or readIntent can run, so every other method may use it.
     */
    private lateinit var b: ActivityThreadBinding
    private lateinit var store: Store
    /**
     * -1 means no thread is known yet; reload shows an empty list and the delete menu item is left
     * out until a thread id is set.
     */
    private var threadId: Long = -1L
    /**
     * An empty list marks a new conversation: renderHeader shows the recipient box, and send
     * parses that box on the first send.
     */
    private var people: List<String> = emptyList()
    private val adapter = MsgAdapter()
    /**
     * Main-thread handler shared by the content observer, the debounced reload and the recording
     * ticker.
     */
    private val main = Handler(Looper.getMainLooper())

    /** What the user has picked to send beside their text, if anything. */
    private var attachment: Uri? = null
    /**
     * Only read while attachment is non-null, so clearing attachment alone is enough to drop the
     * pick.
     */
    private var attachMime: String = ""
    private var attachName: String = ""

    /** Voice memo in progress. */
    private var recorder: MediaRecorder? = null
    private var recordFile: File? = null
    /**
     * Wall-clock start of the recording, used by the ticker and by the minimum-length check in
     * stopRecording.
     */
    private var recordStart = 0L

    /**
     * A single Runnable instance, so removeCallbacks can cancel a reload that is already pending.
     */
    private val reloadSoon = Runnable { reload() }
    private val observer = object : ContentObserver(main) {
        override fun onChange(selfChange: Boolean) {
            // Debounces bursts of provider changes: each change cancels the pending reload and
            // schedules one 200 ms later, so ten changes within that window cause one reload.
            main.removeCallbacks(reloadSoon); main.postDelayed(reloadSoon, 200)
        }
    }

    private val pickContact = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        val uri = r.data?.data ?: return@registerForActivityResult
        // Takes the number from the first row of the picked contact entry; a failed or empty query
        // ends the callback without changing the field.
        val number = runCatching {
            contentResolver.query(uri, arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                null, null, null)?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull() ?: return@registerForActivityResult
        // Appends to whatever is already typed, with the trailing comma trimmed first, so a field
        // holding "123," plus a picked 456 becomes "123, 456".
        b.toField.setText(buildList {
            b.toField.text.toString().trim().trimEnd(',').takeIf { it.isNotEmpty() }?.let(::add)
            add(number)
        }.joinToString(", "))
        // Moves the cursor to the end so further typing continues after the new number.
        b.toField.setSelection(b.toField.text?.length ?: 0)
    }

    private fun setAttachment(uri: Uri) {
        attachment = uri
        // Falls back to a generic binary type when the provider reports none, so renderAttachment
        // and sendMms always get a non-empty type.
        attachMime = contentResolver.getType(uri) ?: "application/octet-stream"
        // The display name comes from OpenableColumns; a failed query or a missing row gives
        // "attachment".
        attachName = runCatching {
            contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME),
                null, null, null)?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull() ?: "attachment"
        renderAttachment()
    }

    private val pickPhoto = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> if (uri != null) setAttachment(uri) }

    private val pickFile = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) setAttachment(uri) }

    private var cameraUri: Uri? = null
    /**
     * cameraUri is set just before launch, and the result only carries success; the callback
     * leaves the attachment unchanged when the capture is cancelled.
     */
    private val takePhoto = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { ok ->
        val uri = cameraUri ?: return@registerForActivityResult
        // The type and name are fixed here rather than read from the provider, because the file is
        // the app's own cache file named .jpg.
        if (ok) { attachment = uri; attachMime = "image/jpeg"; attachName = "Photo.jpg"; renderAttachment() }
    }

    private val askMic = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) startRecording()
        else Toast.makeText(this, "Allow the microphone to record voice memos.", Toast.LENGTH_LONG).show()
    }

    override fun onCreate(s: Bundle?) {
        // Called before super.onCreate so the window is set up edge to edge before content is
        // attached.
        enableEdgeToEdge()
        super.onCreate(s)
        b = ActivityThreadBinding.inflate(layoutInflater)
        setContentView(b.root)
        Ui.fitBars(b.root)
        setSupportActionBar(b.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        store = Store(this)

        // stackFromEnd keeps a short conversation pinned to the bottom, next to the composer.
        b.messages.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        b.messages.adapter = adapter

        b.send.setOnClickListener { send() }

        b.attach.setOnClickListener { anchor ->
            PopupMenu(this, anchor).apply {
                // The ids (3, 1, 2) choose the action, and the order values (0, 1, 2) put the
                // camera first; the else branch below handles id 2.
                menu.add(0, 3, 0, "📷  Take a photo")
                menu.add(0, 1, 1, "🖼  Photo or video from gallery")
                menu.add(0, 2, 2, "📎  Contact card, audio or other file")
                setOnMenuItemClickListener { item ->
                    when (item.itemId) {
                        3 -> runCatching {
                            val dir = File(cacheDir, "camera").apply { mkdirs() }
                            val file = File(dir, "photo-${System.currentTimeMillis()}.jpg")
                            // The same "$packageName.mms" FileProvider authority is used for
                            // camera output, voice memos and openPart copies.
                            val uri = FileProvider.getUriForFile(this@ThreadActivity, "$packageName.mms", file)
                            cameraUri = uri; takePhoto.launch(uri)
                        }.onFailure {
                            Toast.makeText(this@ThreadActivity, "No camera app on this phone.", Toast.LENGTH_SHORT).show()
                        }
                        1 -> pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                        else -> pickFile.launch(arrayOf("audio/*", "text/x-vcard", "text/vcard", "video/*", "image/*", "application/pdf", "*/*"))
                    }
                    true
                }
                show()
            }
        }

        b.emoji.setOnClickListener {
            // The emoji panel and the soft keyboard are shown one at a time: opening the panel
            // hides the keyboard, and closing it refocuses the input and reopens the keyboard.
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            if (b.emojiPanel.visibility == View.VISIBLE) {
                b.emojiPanel.visibility = View.GONE
                b.input.requestFocus(); imm.showSoftInput(b.input, 0)
            } else {
                imm.hideSoftInputFromWindow(b.input.windowToken, 0)
                b.emojiPanel.visibility = View.VISIBLE
            }
        }
        b.emojiPanel.setOnEmojiPickedListener { e ->
            b.input.text?.insert(b.input.selectionStart.coerceAtLeast(0), e.emoji)
        }
        b.input.setOnClickListener { b.emojiPanel.visibility = View.GONE }

        b.mic.setOnClickListener {
            // The mic button toggles: while a recorder exists it stops and keeps the memo,
            // otherwise it starts right away or asks for the permission first.
            if (recorder != null) stopRecording(keep = true)
            else if (Ui.granted(this, Manifest.permission.RECORD_AUDIO)) startRecording()
            else askMic.launch(Manifest.permission.RECORD_AUDIO)
        }
        b.recordStop.setOnClickListener { stopRecording(keep = true) }
        b.recordCancel.setOnClickListener { stopRecording(keep = false) }

        b.input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString().orEmpty()
                // The counter only appears once the text reaches 100 characters.
                if (text.length < 100) { b.counter.visibility = View.GONE; return }
                // calculateLength returns the message count at index 0 and the code units left in
                // the current message at index 2, which the counter shows as "N left · M texts".
                val info = SmsMessage.calculateLength(text, false)
                b.counter.visibility = View.VISIBLE
                b.counter.text = "${info[2]} left · ${info[0]} text${if (info[0] == 1) "" else "s"}"
            }
            override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
            override fun onTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
        })

        // Only the URI is cleared; the stale type and name are ignored because renderAttachment
        // and send check the URI first.
        b.removeAttachment.setOnClickListener { attachment = null; renderAttachment() }
        b.pick.setOnClickListener {
            runCatching {
                // runCatching keeps the tap from crashing when no app can handle the contact pick.
                pickContact.launch(Intent(Intent.ACTION_PICK,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI))
            }
        }

        readIntent(intent)
    }

    /**
     * setIntent makes later reads of intent return the newest one, and readIntent re-targets this
     * activity to the new conversation.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); readIntent(intent) }

    private fun readIntent(i: Intent) {
        threadId = i.getLongExtra(EXTRA_THREAD, -1L)
        // EXTRA_ADDRESS holds a comma-separated list; blanks are dropped, so a missing extra gives
        // an empty list.
        people = (i.getStringExtra(EXTRA_ADDRESS) ?: "")
            .split(',').map { it.trim() }.filter { it.isNotEmpty() }

        // sms:/smsto:/mms:/mmsto: links carry the recipients before the '?'.
        i.data?.takeIf { it.scheme in setOf("sms", "smsto", "mms", "mmsto") }?.let { u ->
            val part = u.schemeSpecificPart
            // The recipients come from the decoded part before '?', split on ',' or ';', so
            // "smsto:123;456?body=hi" gives 123 and 456.
            people = part.substringBefore('?').split(',', ';')
                .map { it.trim() }.filter { it.isNotEmpty() }
            runCatching {
                // Opaque URIs like sms:123?body=hi cannot answer getQueryParameter, so the
                // still-encoded query is grafted onto a dummy hierarchical URI, which decodes body
                // to "hi".
                Uri.parse("x://y?" + u.encodedSchemeSpecificPart.substringAfter('?', ""))
                    .getQueryParameter("body")
            }.getOrNull()?.let { b.input.setText(it) }
        }
        (i.getStringExtra("sms_body") ?: i.getStringExtra(Intent.EXTRA_TEXT))?.let { b.input.setText(it) }

        // Thread lookups only happen while this app is the default SMS app; otherwise the ids and
        // recipients stay as the intent gave them.
        if (Ui.isDefaultSms(this)) {
            if (threadId < 0 && people.isNotEmpty()) threadId = Sms.threadFor(this, people)
            if (people.isEmpty() && threadId >= 0) {
                // With only a thread id, the recipients are read back from the thread.
                val set = Sms.recipientsOf(this, threadId)
                // Falls back to the single address of the thread when no recipient set is found; a
                // null address leaves people empty.
                people = if (set.isNotEmpty()) set.toList()
                         else listOfNotNull(Sms.addressOf(this, threadId))
            }
        }
        renderHeader(); reload()
    }

    override fun onResume() {
        super.onResume()
        if (Ui.isDefaultSms(this)) {
            // Watches the SMS, MMS and combined providers, including descendant URIs, so any
            // change triggers the debounced reload; onPause removes the observer.
            listOf(Telephony.Sms.CONTENT_URI, Telephony.Mms.CONTENT_URI, Uri.parse("content://mms-sms/"))
                .forEach { contentResolver.registerContentObserver(it, true, observer) }
        }
        // Runs after onCreate as well, so the first load happens twice; this also picks up a
        // change of default SMS app since the last pause.
        renderHeader(); reload()
    }

    override fun onPause() { super.onPause(); runCatching { contentResolver.unregisterContentObserver(observer) } }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The item exists only once a thread id is known; renderHeader calls invalidateOptionsMenu
        // so the menu is rebuilt after a first send assigns one.
        if (threadId >= 0) menu.add(0, 1, 0, "Delete conversation")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        1 -> {
            MaterialAlertDialogBuilder(this)
                .setTitle("Delete conversation?")
                .setMessage("All messages in this conversation are deleted from this phone. Copies on your Mac aren't affected.")
                .setPositiveButton("Delete") { _, _ -> Sms.deleteThread(this, threadId); finish() }
                .setNegativeButton("Cancel", null)
                .show()
            true
        }
        // Up navigation closes this screen instead of starting a parent activity.
        android.R.id.home -> { finish(); true }
        else -> super.onOptionsItemSelected(item)
    }

    private fun title(): String = when {
        people.isEmpty() -> "New message"
        else -> Contacts.label(this, people)
    }

    private fun renderHeader() {
        val starting = people.isEmpty()
        b.toBox.visibility = if (starting) View.VISIBLE else View.GONE
        supportActionBar?.title = title()
        supportActionBar?.subtitle = when {
            people.size > 1 -> "Group · ${people.size} people"
            // A formatted number is shown as subtitle only when Contacts.name finds a name for the
            // single recipient.
            people.size == 1 && Contacts.name(this, people[0]) != null -> Ui.pretty(people[0])
            else -> null
        }
        // Sending and attaching are turned off and a banner appears whenever this app is not the
        // default SMS app.
        val canSend = Ui.isDefaultSms(this)
        b.banner.visibility = if (canSend) View.GONE else View.VISIBLE
        b.send.isEnabled = canSend
        b.attach.isEnabled = canSend
        invalidateOptionsMenu()
    }

    private fun renderAttachment() {
        val uri = attachment
        b.attachmentBox.visibility = if (uri == null) View.GONE else View.VISIBLE
        if (uri == null) return
        // Only image types get a preview; every other type shows a text label instead.
        val image = attachMime.startsWith("image/")
        b.attachmentPreview.visibility = if (image) View.VISIBLE else View.GONE
        if (image) b.attachmentPreview.setImageURI(uri)
        b.attachmentLabel.text = when {
            image -> ""
            // Voice memos are recognised by the fixed name that stopRecording assigns.
            attachName == "Voice memo.m4a" -> "🎤 Voice memo — ready to send"
            else -> "${Mms.labelFor(attachMime)} · $attachName"
        }
    }

    private fun reload() {
        // Without a thread id or the default-SMS role, the list is cleared rather than left
        // showing an old conversation.
        if (threadId < 0 || !Ui.isDefaultSms(this)) { adapter.submit(emptyList()); return }
        // The id is captured so that the coroutine keeps loading the thread it started with, even
        // if readIntent changes threadId meanwhile.
        val t = threadId
        lifecycleScope.launch {
            val items = withContext(Dispatchers.IO) {
                // Both stores are marked read before loading, on the IO dispatcher.
                Sms.markRead(this@ThreadActivity, t)
                MmsStore.markRead(this@ThreadActivity, t)
                // SMS and MMS are separate stores; combined by time here.
                (Sms.messages(this@ThreadActivity, t).map { m ->
                    val mine = m.type != Telephony.Sms.MESSAGE_TYPE_INBOX
                    // Status codes shared with the adapter: 1 means sending (outbox or queued), 2
                    // means failed, 0 means anything else.
                    val st = when (m.type) {
                        Telephony.Sms.MESSAGE_TYPE_OUTBOX, Telephony.Sms.MESSAGE_TYPE_QUEUED -> 1
                        Telephony.Sms.MESSAGE_TYPE_FAILED -> 2
                        else -> 0
                    }
                    // The key prefix "s" or "m" records the store a row came from; messageActions
                    // strips it to build the delete URI. The sender is kept only for incoming SMS.
                    Row("s${m.id}", m.date, mine, m.body, emptyList(), st, if (mine) null else m.address)
                } + MmsStore.forThread(this@ThreadActivity, t).map { m ->
                    val mine = m.box != Telephony.Mms.MESSAGE_BOX_INBOX
                    val st = when (m.box) {
                        Telephony.Mms.MESSAGE_BOX_OUTBOX -> 1
                        Telephony.Mms.MESSAGE_BOX_FAILED -> 2
                        else -> 0
                    }
                    // MMS rows keep their sender, images and files as read by MmsStore.
                    Row("m${m.id}", m.date, mine, m.text, m.images, st, m.from, m.files)
                }).sortedBy { it.date }
            }
            Notify.cancel(this@ThreadActivity, t)
            // Back on the main thread, the whole list is replaced and scrolled to the newest row.
            adapter.submit(items)
            if (items.isNotEmpty()) b.messages.scrollToPosition(items.lastIndex)
        }
    }

    private fun send() {
        val body = b.input.text.toString().trim()
        // Copies are taken first, because the composer and the attachment are cleared before the
        // send calls run.
        val att = attachment; val mime = attachMime; val name = attachName
        // Nothing is sent when there is neither text nor an attachment.
        if (body.isEmpty() && att == null) return

        if (people.isEmpty()) {
            // Parses the recipient box: entries split on ',' or ';', normalised by
            // Ui.normalizeNumber or else reduced to digits and '+', then anything under 3
            // characters and any repeat is dropped, so "(555) 12, ab" gives "55512" only when
            // normalisation returns null.
            people = b.toField.text.toString().split(',', ';')
                .map { it.trim() }.filter { it.isNotEmpty() }
                .map { r -> Ui.normalizeNumber(r) ?: r.filter { c -> c.isDigit() || c == '+' } }
                .filter { it.length >= 3 }.distinct()
            if (people.isEmpty()) { Toast.makeText(this, "Enter who to send to.", Toast.LENGTH_SHORT).show(); return }
            // Resolves the thread now so that reload after sending can show the new conversation.
            threadId = Sms.threadFor(this, people)
            renderHeader()
        }

        b.input.setText(""); attachment = null; renderAttachment()

        // Plain SMS: no attachment and a single recipient. Anything else, MMS.
        if (people.size == 1 && att == null) {
            // A group message without an attachment still goes through the else branch as MMS.
            sendText(applicationContext, people[0], body, store.subscriptionId)
        } else {
            sendMms(applicationContext, people, body, att, mime, name, store.subscriptionId)
        }
        // Reloads right away so the outgoing message shows up; later provider changes also arrive
        // through the observer.
        reload()
    }

    // === Voice memos ===========================================================

    private val recordTick = object : Runnable {
        override fun run() {
            // Elapsed whole seconds, shown as m:ss, so 75 seconds reads "1:15".
            val secs = ((System.currentTimeMillis() - recordStart) / 1000).toInt()
            b.recordText.text = "● Recording %d:%02d".format(secs / 60, secs % 60)
            // Recording ends and is kept on its own at 120 seconds.
            if (secs >= 120) { stopRecording(keep = true); return }   // keep them brief
            // Re-posts itself every 500 ms until stopRecording removes it.
            main.postDelayed(this, 500)
        }
    }

    private fun startRecording() {
        val dir = File(cacheDir, "voice").apply { mkdirs() }
        val file = File(dir, "voice-${System.currentTimeMillis()}.m4a")
        // The Context constructor is used from API 31; older versions use the deprecated
        // no-argument one.
        val rec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this)
                  else @Suppress("DEPRECATION") MediaRecorder()
        try {
            // MediaRecorder requires this order: audio source, then output format, then encoder
            // settings and output file, then prepare and start. The result is mono AAC at 22.05
            // kHz and 32 kbit/s in an MPEG-4 file.
            rec.setAudioSource(MediaRecorder.AudioSource.MIC)
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            rec.setAudioChannels(1)
            rec.setAudioSamplingRate(22050)
            rec.setAudioEncodingBitRate(32_000)
            rec.setOutputFile(file.absolutePath)
            rec.prepare(); rec.start()
        } catch (e: Exception) {
            // The recorder is released and no state is set, so recorder stays null and the mic
            // button will try again.
            rec.release(); Toast.makeText(this, "Couldn't start recording.", Toast.LENGTH_SHORT).show(); return
        }
        // State is stored only after start succeeded, which is what the mic toggle and
        // stopRecording check.
        recorder = rec; recordFile = file; recordStart = System.currentTimeMillis()
        b.recordBar.visibility = View.VISIBLE
        b.emojiPanel.visibility = View.GONE
        main.post(recordTick)
    }

    private fun stopRecording(keep: Boolean) {
        // Doing nothing when idle makes repeat calls harmless, and clearing recorder first means
        // the ticker's auto-stop cannot stop the same recorder twice.
        val rec = recorder ?: return
        recorder = null
        main.removeCallbacks(recordTick)
        b.recordBar.visibility = View.GONE
        // stop() throws when no audio was captured, for example right after start; a failed stop
        // means the file is discarded.
        val stopped = runCatching { rec.stop() }.isSuccess
        rec.release()
        val file = recordFile ?: return
        // The memo is kept only if stop worked, the caller wants it, the file is at least 1000
        // bytes and at least 700 ms went by; otherwise the file is deleted.
        if (stopped && keep && file.length() >= 1000 &&
            System.currentTimeMillis() - recordStart >= 700) {
            val uri = FileProvider.getUriForFile(this, "$packageName.mms", file)
            attachment = uri; attachMime = "audio/mp4"; attachName = "Voice memo.m4a"
            renderAttachment()
        } else {
            file.delete()
        }
    }

    /**
     * Leaving the screen ends an ongoing recording and keeps it as the attachment.
     */
    override fun onStop() { super.onStop(); if (recorder != null) stopRecording(keep = true) }

    private fun messageActions(m: Row) {
        // Dialog positions 0, 1 and 2 match the when branches below.
        val items = arrayOf("Copy text", "Forward", "Delete")
        MaterialAlertDialogBuilder(this)
            .setItems(items) { _, which ->
                when (which) {
                    0 -> {
                        val cm = getSystemService(ClipboardManager::class.java)
                        cm.setPrimaryClip(ClipData.newPlainText("message", m.text))
                        Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show()
                    }
                    // Opens a composer with no thread or address extras, so the recipient box
                    // appears with the text prefilled through sms_body in readIntent.
                    1 -> startActivity(Intent(this, ThreadActivity::class.java)
                        .putExtra("sms_body", m.text))
                    2 -> MaterialAlertDialogBuilder(this)
                        .setTitle("Delete this message?")
                        .setMessage("It's deleted from this phone only.")
                        .setPositiveButton("Delete") { _, _ ->
                            val id = m.key.drop(1)
                            val base = if (m.key.startsWith("m")) "content://mms/" else "content://sms/"
                            runCatching { contentResolver.delete(Uri.parse(base + id), null, null) }
                            reload()
                        }
                        .setNegativeButton("Cancel", null)
                        .show()
                }
            }
            .show()
    }

    /**
     * Copies a message part into the cache and opens it with another app through a FileProvider
     * URI with read permission.
     */
    private fun openPart(uri: Uri, mime: String, ext: String) {
        lifecycleScope.launch {
            val shared = withContext(Dispatchers.IO) {
                runCatching {
                    val dir = File(cacheDir, "view").apply { mkdirs() }
                    // Drop copies older than an hour.
                    dir.listFiles()?.forEach { f ->
                        if (System.currentTimeMillis() - f.lastModified() > 3_600_000) f.delete()
                    }
                    // The extension keeps only letters and digits, falling back to "bin", so
                    // ".m4a" becomes "m4a".
                    val suffix = ext.filter { it.isLetterOrDigit() }.ifEmpty { "bin" }
                    val out = File(dir, "part-${uri.lastPathSegment}.$suffix")
                    // The copy goes ahead only when the target file sits directly in the view
                    // directory; otherwise the result is null and nothing is opened.
                    if (out.parentFile?.canonicalPath != dir.canonicalPath) return@runCatching null
                    contentResolver.openInputStream(uri)?.use { i ->
                        out.outputStream().use { o -> i.copyTo(o) }
                    }
                    FileProvider.getUriForFile(this@ThreadActivity, "$packageName.mms", out)
                }.getOrNull()
            } ?: return@launch
            runCatching {
                startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(shared, mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            }.onFailure {
                // Shown when no app handles ACTION_VIEW for that type.
                Toast.makeText(this@ThreadActivity, "No app on this phone can open that.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // === Bubbles ===============================================================

    data class Row(
        val key: String,
        val date: Long,
        val mine: Boolean,
        val text: String,
        val images: List<Uri>,
        val state: Int,
        val sender: String?,
        val files: List<MmsStore.File> = emptyList()
    )

    /**
     * Binds Row objects to message bubbles; rows change only through submit, called from reload.
     */
    private inner class MsgAdapter : RecyclerView.Adapter<MsgAdapter.VH>() {
        private var rows: List<Row> = emptyList()
        /**
         * notifyDataSetChanged rebinds every row, since the list is replaced wholesale on each
         * reload.
         */
        fun submit(r: List<Row>) { rows = r; notifyDataSetChanged() }
        override fun getItemCount() = rows.size
        override fun onCreateViewHolder(p: ViewGroup, t: Int) =
            VH(ItemMessageBinding.inflate(LayoutInflater.from(p.context), p, false))

        override fun onBindViewHolder(h: VH, i: Int) {
            val m = rows[i]
            h.v.row.gravity = if (m.mine) Gravity.END else Gravity.START
            // Sender names appear only on incoming messages in group threads, and only when a
            // sender is known.
            h.v.sender.visibility = if (!m.mine && people.size > 1 && m.sender != null) View.VISIBLE else View.GONE
            h.v.sender.text = m.sender?.let { Contacts.label(this@ThreadActivity, it) }.orEmpty()

            h.v.row.setOnLongClickListener { messageActions(m); true }
            h.v.bubble.setOnLongClickListener { messageActions(m); true }

            // Hidden when the text is blank, so an MMS carrying only media shows no empty bubble.
            h.v.bubble.visibility = if (m.text.isBlank()) View.GONE else View.VISIBLE
            h.v.bubble.text = m.text
            h.v.bubble.setBackgroundResource(if (m.mine) R.drawable.bubble_out else R.drawable.bubble_in)
            h.v.bubble.setTextColor(ContextCompat.getColor(this@ThreadActivity,
                if (m.mine) R.color.bubble_out_text else R.color.bubble_in_text))

            // Recycled holders may carry views from another row, so the media container is emptied
            // before each bind.
            h.v.media.removeAllViews()
            h.v.media.visibility = if (m.images.isEmpty() && m.files.isEmpty()) View.GONE else View.VISIBLE
            // Images are fixed at 240 dp wide, for example 720 px at a density of 3.
            val maxW = (240 * resources.displayMetrics.density).toInt()
            m.images.forEach { uri ->
                h.v.media.addView(ImageView(this@ThreadActivity).apply {
                    layoutParams = LinearLayout.LayoutParams(maxW, ViewGroup.LayoutParams.WRAP_CONTENT)
                        .apply { bottomMargin = 6 }
                    adjustViewBounds = true
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    contentDescription = "Photo"
                    setOnClickListener { openPart(uri, "image/*", "jpg") }
                })
                // The ImageView just added is the last child, which is where Thumbs.load is
                // pointed.
                Thumbs.load(this@ThreadActivity, uri, h.v.media.getChildAt(h.v.media.childCount - 1) as ImageView)
            }
            m.files.forEach { f ->
                h.v.media.addView(MaterialButton(this@ThreadActivity, null,
                    com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                    text = when {
                        f.mime.startsWith("audio/") -> "▶  Play voice message"
                        f.mime.startsWith("video/") -> "▶  Play video"
                        else -> Mms.labelFor(f.mime) + " · " + f.name
                    }
                    isAllCaps = false
                    // The viewer copy's extension comes from the part name, so "memo.m4a" gives
                    // "m4a" and a name without a dot gives "bin".
                    setOnClickListener { openPart(f.uri, f.mime, f.name.substringAfterLast('.', "bin")) }
                })
            }

            // Turns the status codes set in reload into a suffix after the timestamp.
            val status = when (m.state) { 1 -> " · Sending…"; 2 -> " · Not sent"; else -> "" }
            h.v.meta.text = Ui.stamp(this@ThreadActivity, m.date) + status
            // Failed messages get a red timestamp line; the rest use the meta text colour.
            h.v.meta.setTextColor(if (m.state == 2) 0xFFE03131.toInt()
                                  else ContextCompat.getColor(this@ThreadActivity, R.color.meta_text))
        }

        inner class VH(val v: ItemMessageBinding) : RecyclerView.ViewHolder(v.root)
    }

    /**
     * Intent extra keys read by readIntent: the thread id as a long and the recipients as a
     * comma-separated string.
     */
    companion object {
        const val EXTRA_THREAD = "thread"
        const val EXTRA_ADDRESS = "address"
    }
}
