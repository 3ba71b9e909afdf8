/*
 * Builds and posts the app's notifications on two channels: high-importance message alerts and the
 * low-importance ongoing relay notice, which relay() returns for its caller to post. Message
 * notifications use a tag plus an int id, so each conversation shows at most one notification,
 * replaced by its next message and removed by cancel. Failed picture messages keep one
 * notification per sender.
 */
package com.selmevan.phone

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

object Notify {
    const val RELAY_ID = 1
    private const val MESSAGES = "messages"
    private const val RELAY = "relay"
    private const val THREAD_TAG = "thread"

    /**
     * The channels are created on every call, so they exist whichever method runs first; creating
     * an existing channel again leaves the user's settings for it alone.
     */
    private fun manager(ctx: Context): NotificationManager {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(MESSAGES, "Messages", NotificationManager.IMPORTANCE_HIGH))
        nm.createNotificationChannel(NotificationChannel(RELAY, "Connection to your Mac", NotificationManager.IMPORTANCE_LOW))
        return nm
    }

    /**
     * Intents that differ only in extras count as equal, so the request code keeps one
     * conversation's PendingIntent from overwriting another's thread id under FLAG_UPDATE_CURRENT.
     */
    private fun open(ctx: Context, code: Int, intent: Intent): PendingIntent =
        PendingIntent.getActivity(ctx, code, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /**
     * The tag and id must match those in incomingThread, or its notification stays up.
     */
    fun cancel(ctx: Context, threadId: Long) = manager(ctx).cancel(THREAD_TAG, threadId.toInt())

    /** A new message in a conversation; tapping it opens that conversation. */
    fun incomingThread(ctx: Context, threadId: Long, recipients: List<String>, from: String?, text: String) {
        val sender = from?.let { Contacts.label(ctx, it) }
        // A group gets every member in the title and the sender before the text, e.g. "Ann, Bob"
        // and "Ann: hi"; one-to-one uses the sender as the title, falling back to the first
        // recipient and then "New message".
        val title = if (recipients.size > 1) recipients.joinToString(", ") { Contacts.label(ctx, it) }
                    else sender ?: recipients.firstOrNull()?.let { Contacts.label(ctx, it) } ?: "New message"
        val body = if (recipients.size > 1 && sender != null) "$sender: $text" else text
        val n = NotificationCompat.Builder(ctx, MESSAGES)
            .setSmallIcon(R.drawable.ic_stat).setContentTitle(title).setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE).setAutoCancel(true)
            .setContentIntent(open(ctx, threadId.toInt(), Intent(ctx, ThreadActivity::class.java)
                .putExtra(ThreadActivity.EXTRA_THREAD, threadId)))
            .build()
        manager(ctx).notify(THREAD_TAG, threadId.toInt(), n)
    }

    /** A picture message that couldn't be downloaded. */
    fun mmsFailed(ctx: Context, from: String?) {
        val who = from?.let { Contacts.label(ctx, it) } ?: "someone"
        val n = NotificationCompat.Builder(ctx, MESSAGES)
            .setSmallIcon(R.drawable.ic_stat).setContentTitle("Couldn't download a picture message")
            .setContentText("From $who. Check that mobile data is on.").setAutoCancel(true)
            .setContentIntent(open(ctx, 0, Intent(ctx, MainActivity::class.java)))
            .build()
        // Keyed by sender, so a second failure from the same number replaces the first.
        manager(ctx).notify("mms-failed", (from ?: "").hashCode(), n)
    }

    /** The relay's ongoing notification: whether the phone is connected to the Mac. */
    fun relay(ctx: Context, connected: Boolean, text: String): Notification =
        NotificationCompat.Builder(ctx.also { manager(it) }, RELAY)
            .setSmallIcon(R.drawable.ic_stat).setOngoing(true)
            .setContentTitle(if (connected) "Connected to your Mac" else "Not connected to your Mac")
            .setContentText(text)
            .setContentIntent(open(ctx, 1, Intent(ctx, SettingsActivity::class.java)))
            .build()
}
