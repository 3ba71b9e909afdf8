// Stands in for the phone's contacts provider (authority com.android.contacts), which this
// machine lacks: phone numbers with their display names kept in SQLite, answering the app's
// name look-up (phone_lookup/<number>) and the contact picker's result (data/phones/<id>).
package com.selmevan.phone.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.PhoneLookup
import android.telephony.PhoneNumberUtils

class ContactsStub : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null).also { d ->
            d.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, ${Phone.DISPLAY_NAME} TEXT, ${Phone.NUMBER} TEXT)")
        }
        return true
    }

    override fun shutdown() = db.close()

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val s = uri.pathSegments
        return when {
            // phone_lookup/<number>: the contacts whose number matches, compared on the last digits.
            s.firstOrNull() == "phone_lookup" -> {
                val wanted = uri.lastPathSegment.orEmpty()
                val cols = projection ?: arrayOf(PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.NUMBER)
                MatrixCursor(cols).apply {
                    db.query("phones", null, null, null, null, null, null).use { c ->
                        while (c.moveToNext()) if (PhoneNumberUtils.compare(c.getString(2), wanted)) addRow(cols.map {
                            when (it) {
                                PhoneLookup._ID -> c.getLong(0)
                                PhoneLookup.DISPLAY_NAME -> c.getString(1)
                                PhoneLookup.NUMBER -> c.getString(2)
                                else -> null
                            }
                        })
                    }
                }
            }
            s.take(2) == listOf("data", "phones") -> s.getOrNull(2)?.toLong().let { id ->
                db.query("phones", projection, id?.let { "_id=?" }, id?.let { arrayOf("$it") }, null, null, sortOrder)
            }
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        if (uri != Phone.CONTENT_URI) throw IllegalArgumentException("Can't insert into $uri")
        return Uri.withAppendedPath(Phone.CONTENT_URI, db.insertOrThrow("phones", null, values).toString())
    }

    /**
     * Changes nothing and returns 0, unlike the platform's contacts provider.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    /**
     * Null for every uri here, where the platform's provider returns each uri's MIME type.
     */
    override fun getType(uri: Uri): String? = null
}
