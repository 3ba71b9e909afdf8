package com.selmevan.phone

import android.content.Context
import java.time.LocalDate

/**
 * The app's saved settings: this phone's identity, the paired Mac, the relay's on/off switch and
 * the counters shown in Settings.
 */
class Store(ctx: Context) {
    private val p = ctx.applicationContext.getSharedPreferences("ibt", Context.MODE_PRIVATE)

    private fun str(key: String) = p.getString(key, "").orEmpty()
    private fun put(key: String, v: String) = p.edit().putString(key, v).apply()
    private fun put(key: String, v: Int) = p.edit().putInt(key, v).apply()

    var phone: String get() = str("phone"); set(v) = put("phone", v)
    var deviceName: String get() = str("deviceName"); set(v) = put("deviceName", v)
    /** Kept as given, in order: the first is tried first. */
    var hosts: List<String>
        get() = str("hosts").split('\n').filter { it.isNotBlank() }
        set(v) = put("hosts", v.joinToString("\n"))
    var port: Int get() = p.getInt("port", Hub.PORT_FIRST); set(v) = put("port", v)
    var fingerprint: String get() = str("fingerprint"); set(v) = put("fingerprint", v)
    var token: String get() = str("token"); set(v) = put("token", v)
    var macName: String get() = str("macName"); set(v) = put("macName", v)
    var running: Boolean get() = p.getBoolean("running", false); set(v) = p.edit().putBoolean("running", v).apply()
    var setupDone: Boolean get() = p.getBoolean("setupDone", false); set(v) = p.edit().putBoolean("setupDone", v).apply()
    /** The phone's SMS subscription; 0 or below means the default one. */
    var subscriptionId: Int get() = p.getInt("subscriptionId", 0); set(v) = put("subscriptionId", v)

    fun paired(): Boolean = token.isNotBlank() && fingerprint.isNotBlank() && hosts.isNotEmpty()

    fun savePairing(hosts: List<String>, port: Int, fp: String, token: String, macName: String) {
        p.edit().putString("hosts", hosts.joinToString("\n")).putInt("port", port)
            .putString("fingerprint", fp).putString("token", token).putString("macName", macName).apply()
    }

    /** Forgets the Mac and stops the relay. */
    fun unpair() {
        p.edit().remove("hosts").remove("port").remove("fingerprint").remove("token").remove("macName")
            .putBoolean("running", false).apply()
    }

    /** Counts for today only: a new day starts again at 0. */
    var sentToday: Int
        get() = if (p.getLong("sentDay", -1) == LocalDate.now().toEpochDay()) p.getInt("sentToday", 0) else 0
        set(v) = p.edit().putLong("sentDay", LocalDate.now().toEpochDay()).putInt("sentToday", v).apply()
    var sentTotal: Int get() = p.getInt("sentTotal", 0); set(v) = put("sentTotal", v)
    var receivedTotal: Int get() = p.getInt("receivedTotal", 0); set(v) = put("receivedTotal", v)
    var failedTotal: Int get() = p.getInt("failedTotal", 0); set(v) = put("failedTotal", v)
}
