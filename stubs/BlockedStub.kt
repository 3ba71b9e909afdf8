// Stands in for the phone's blocked-numbers provider (authority com.android.blockednumber), which
// this machine lacks: blocked numbers kept in SQLite, answering BlockedNumberContract.isBlocked
// (the "is_blocked" call) and inserts into BlockedNumbers.CONTENT_URI.
package com.selmevan.phone.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.provider.BlockedNumberContract
import android.provider.BlockedNumberContract.BlockedNumbers
import android.telephony.PhoneNumberUtils

class BlockedStub : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null).also { d ->
            d.execSQL("CREATE TABLE blocked (_id INTEGER PRIMARY KEY, ${BlockedNumbers.COLUMN_ORIGINAL_NUMBER} TEXT)")
        }
        return true
    }

    override fun shutdown() = db.close()

    /**
     * Answers any caller, while the platform's provider throws SecurityException for apps not
     * allowed to block numbers; methods other than is_blocked give null here.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != BlockedNumberContract.METHOD_IS_BLOCKED) return null
        val blocked = arg != null && db.query("blocked", arrayOf(BlockedNumbers.COLUMN_ORIGINAL_NUMBER),
            null, null, null, null, null).use { c ->
            var hit = false
            while (!hit && c.moveToNext()) hit = PhoneNumberUtils.compare(c.getString(0), arg)
            hit
        }
        return Bundle().apply { putBoolean(BlockedNumberContract.RES_NUMBER_IS_BLOCKED, blocked) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        if (uri != BlockedNumbers.CONTENT_URI) throw IllegalArgumentException("Can't insert into $uri")
        return Uri.withAppendedPath(uri, db.insertOrThrow("blocked", null, values).toString())
    }

    /**
     * Gives null here, where the platform's provider returns the blocked numbers.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun getType(uri: Uri): String? = null
}
