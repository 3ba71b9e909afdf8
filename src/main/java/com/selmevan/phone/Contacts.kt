package com.selmevan.phone

import android.Manifest
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract.PhoneLookup

object Contacts {
    /** The contact's name for a number; null without the permission or a match. */
    fun name(ctx: Context, number: String): String? {
        if (number.isBlank() || !Ui.granted(ctx, Manifest.permission.READ_CONTACTS)) return null
        return runCatching {
            ctx.contentResolver.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                arrayOf(PhoneLookup.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull()
    }

    fun label(ctx: Context, number: String): String = name(ctx, number) ?: Ui.pretty(number)

    /** One person's name or number; for a group, up to three first names and how many more. */
    fun label(ctx: Context, people: List<String>): String =
        if (people.size <= 1) label(ctx, people.firstOrNull().orEmpty())
        else people.take(3).joinToString(", ") { name(ctx, it)?.substringBefore(' ') ?: Ui.pretty(it) }
            .let { if (people.size > 3) "$it +${people.size - 3}" else it }
}
