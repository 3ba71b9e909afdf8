/*
 * Checks Ui.normalizeNumber, Store's day counter and pairing, and Status.of under Robolectric,
 * with each test building its own Store over the fresh application context.
 */
package com.selmevan.phone

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowTelephony

@RunWith(RobolectricTestRunner::class)
class SupportTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test fun numbersNeedTheirCountryCode() {
        // Spaces, brackets and dashes are dropped, and a leading 00 becomes +, so "0044 7700
        // 900123" gives "+447700900123".
        assertEquals("+17275550100", Ui.normalizeNumber(" +1 (727) 555-0100 "))
        assertEquals("+447700900123", Ui.normalizeNumber("0044 7700 900123"))
        listOf("727 555 0100", "+1 555", "+1 727 CALL NOW", "+1+7275550100", "").forEach {
            // Each input is passed as the failure message, so a failing case names itself.
            assertNull(it, Ui.normalizeNumber(it))
        }
    }

    @Test fun sentTodayStartsAgainOnANewDay() {
        val s = Store(ctx)
        s.sentToday++; s.sentToday++
        assertEquals(2, s.sentToday)
        // Store keeps the day of its count in the "ibt" preferences. A stored day of 1 is not
        // today, so the count reads as 0 and counts up again from there.
        ctx.getSharedPreferences("ibt", Context.MODE_PRIVATE).edit().putLong("sentDay", 1).apply()
        assertEquals(0, s.sentToday)
        s.sentToday++
        assertEquals(1, s.sentToday)
    }

    @Test fun pairingIsRememberedUntilUnpaired() {
        val s = Store(ctx)
        assertEquals(7431, s.port)
        // Hosts are kept exactly as given, with duplicates and order included.
        s.savePairing(listOf("studio.local", "office.local", "studio.local"), 7433, "ab12", "tok", "Studio Mac")
        s.running = true
        assertTrue(s.paired())
        assertEquals(listOf("studio.local", "office.local", "studio.local"), s.hosts)
        s.unpair()
        assertFalse(s.paired())
        assertFalse(s.running)
        assertEquals("", s.macName)
    }

    @Test fun statusFollowsThePhonesState() {
        val s = Store(ctx)
        fun title(err: String = "") = Status.of(ctx, s, err).title
        assertEquals("Not paired", title())
        s.savePairing(listOf("studio.local"), 7431, "ab12", "tok", "Studio Mac")
        assertEquals("Paused", title())
        s.running = true
        // A connection error outranks not being the default texting app; only without an error
        // does that check show.
        assertEquals("Not connected", title("Can't reach Studio Mac"))
        assertEquals("Not the texting app", title())
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(ctx.packageName)
        assertEquals("Connected to Studio Mac", title())
    }
}
