// Registers the stand-ins for the phone's providers (telephony, contacts, blocked numbers) with
// Robolectric, so the app's ContentResolver calls reach them. Call from a test's @Before: each
// test gets empty ones.
package com.selmevan.phone.stubs

import android.content.ContentProvider
import android.provider.BlockedNumberContract
import android.provider.ContactsContract
import org.robolectric.Robolectric

object Stubs {
    private val running = ArrayList<ContentProvider>()

    fun install() {
        // The previous test's stand-ins are shut down first, which closes their databases.
        running.forEach { it.shutdown() }
        running.clear()
        running += Robolectric.buildContentProvider(TelephonyStub::class.java).create("sms;mms;mms-sms").get()
        running += Robolectric.buildContentProvider(ContactsStub::class.java).create(ContactsContract.AUTHORITY).get()
        running += Robolectric.buildContentProvider(BlockedStub::class.java).create(BlockedNumberContract.AUTHORITY).get()
    }
}
