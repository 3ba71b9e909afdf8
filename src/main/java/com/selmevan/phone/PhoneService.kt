package com.selmevan.phone

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.selmevan.phone.mms.Mms
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * The relay to the Mac. Each round, while paired and not paused: a heartbeat, the Mac's texts
 * claimed and sent, their outcomes reported, and the texts this phone received and sent passed
 * on. Every round's result goes to Settings ("com.selmevan.phone.STATE") and the notification.
 */
class PhoneService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loop: Job? = null

    /** Outcomes the Mac hasn't heard yet: job id, status, and the reason for a failure. */
    private val outcomes = ConcurrentLinkedQueue<Triple<String, String, String?>>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val n = Notify.relay(this, false, "Connecting…")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(Notify.RELAY_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else startForeground(Notify.RELAY_ID, n)
        // A second start while the loop runs only refreshes the notification.
        if (loop?.isActive != true) loop = scope.launch { relay() }
        return START_STICKY
    }

    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    private suspend fun relay() {
        val store = Store(this)
        val hub = Hub(store)
        while (store.running && store.paired()) {
            val err = try { round(store, hub); null }
                catch (e: CancellationException) { throw e }
                catch (e: Exception) { e }
            val msg = err?.let { it.message ?: it.toString() }
            sendBroadcast(Intent(STATE).setPackage(packageName).apply { msg?.let { putExtra("error", it) } })
            getSystemService(NotificationManager::class.java).notify(Notify.RELAY_ID,
                Notify.relay(this, err == null, msg ?: "Sent today: ${store.sentToday}"))
            // The pairing is gone, so trying again can't help: the message stays up after the service stops.
            if ((err as? Hub.HubException)?.code == 401) { stopForeground(STOP_FOREGROUND_DETACH); break }
            withTimeoutOrNull(if (err == null) IDLE_MS else RETRY_MS) { wake.receive() }
        }
        stopSelf()
    }

    private suspend fun round(store: Store, hub: Hub) {
        val inbound = Outbox(this)
        val sent = Outbox(this, Outbox.SENT)
        hub.heartbeat(JSONObject().put("phone", store.phone).put("name", store.deviceName)
            .put("app_version", BuildConfig.VERSION_NAME).put("default_sms", Ui.isDefaultSms(this))
            .put("queued", inbound.size() + sent.size()))
        // Claimed jobs are all sent before reporting, so a failed report loses none of them; it is
        // tried again next round, with any delivery reports that came in meanwhile.
        hub.claim(10).forEach { send(it, store) }
        report(hub)
        inbound.nextBatch().takeIf { it.isNotEmpty() }?.let { inbound.remove(hub.inbound(it)) }
        sent.nextBatch().takeIf { it.isNotEmpty() }?.let { sent.remove(hub.outbound(it)) }
    }

    private suspend fun send(job: Hub.Job, store: Store) {
        if (job.media.isEmpty()) {
            val r = sendRecorded(this, job.to, job.body, store.subscriptionId) { ok ->
                outcomes.add(Triple(job.id, if (ok) "delivered" else "failed", if (ok) null else "not delivered"))
                poke()
            }
            outcomes.add(if (r is SmsSender.Result.Failed) Triple(job.id, "failed", r.reason) else Triple(job.id, "sent", null))
        } else {
            val err = Mms.sendAndWait(this, job.to, job.body, job.media, store.subscriptionId)
            if (err == null) { store.sentToday++; store.sentTotal++ } else store.failedTotal++
            outcomes.add(Triple(job.id, if (err == null) "sent" else "failed", err))
        }
    }

    private fun report(hub: Hub) {
        val done = outcomes.toList()
        hub.report(done.map { it.first to it.second }, done.mapNotNull { o -> o.third?.let { o.first to it } }.toMap())
        outcomes.removeAll(done.toSet())
    }

    companion object {
        const val STATE = "com.selmevan.phone.STATE"
        /** Between rounds while connected, and after a failed round; poke() cuts either short. */
        private const val IDLE_MS = 5_000L
        private const val RETRY_MS = 30_000L
        private val wake = Channel<Unit>(Channel.CONFLATED)

        /** Starts the relay, once the phone is paired. */
        fun start(ctx: Context) {
            if (Store(ctx).paired()) ContextCompat.startForegroundService(ctx, Intent(ctx, PhoneService::class.java))
        }

        fun stop(ctx: Context) { ctx.stopService(Intent(ctx, PhoneService::class.java)) }

        /** Wakes the loop at once: something new to pass on. */
        fun poke() { wake.trySend(Unit) }
    }
}
