package com.selmevan.phone

import android.app.Application
import android.app.role.RoleManager
import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelephony

/** Job 1: the first-run wizard, from the launcher to the conversation list. */
@RunWith(RobolectricTestRunner::class)
class SetupActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test fun wizardWalksFromLauncherToTheList() {
        val main = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val c = Robolectric.buildActivity(SetupActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val a = c.get()
        fun view(id: Int) = a.findViewById<TextView>(id)!!
        fun title() = view(R.id.title).text.toString()
        val store = Store(app)

        assertEquals("Welcome to selmeVan SMS", title())
        view(R.id.primary).performClick()
        assertEquals("STEP 1 OF 5", view(R.id.stepText).text.toString())

        // Continue asks for the role; once the phone gives it, coming back moves on by itself.
        shadowOf(app.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_SMS)
        view(R.id.primary).performClick()
        val ask = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals("android.app.role.action.REQUEST_ROLE", ask.action)
        assertEquals(RoleManager.ROLE_SMS, ask.getStringExtra(Intent.EXTRA_ROLE_NAME))
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.packageName)
        c.pause().resume()
        assertEquals("Notifications and contact names", title())
        view(R.id.secondary).performClick()
        assertEquals("Keep it connected", title())
        view(R.id.secondary).performClick()

        // The number needs its country code; a good one is saved with the name.
        view(R.id.phone).text = "727 555 0100"
        view(R.id.primary).performClick()
        assertTrue(view(R.id.msg).text.contains("with country code"))
        assertEquals("", store.phone)
        view(R.id.phone).text = "+1 727 555 0100"
        view(R.id.name).text = "Studio phone"
        view(R.id.primary).performClick()
        assertEquals("+17275550100" to "Studio phone", store.phone to store.deviceName)
        assertEquals("Connect to your Mac", title())

        // Back steps back; a blank name becomes "Android".
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals("This phone's number", title())
        view(R.id.name).text = "  "
        view(R.id.primary).performClick()
        assertEquals("Android", store.deviceName)

        // Skip for now ends setup and opens the list.
        view(R.id.secondary).performClick()
        assertTrue(store.setupDone)
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertTrue(a.isFinishing)
    }
}
