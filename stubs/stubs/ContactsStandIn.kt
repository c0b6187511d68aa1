/*
 * Stand-in for the device's contacts provider (authority com.android.contacts): it answers
 * PhoneLookup.CONTENT_FILTER_URI queries with DISPLAY_NAME, matching numbers as phone numbers match,
 * from the contacts inserted into it (PhoneLookup.NUMBER and PhoneLookup.DISPLAY_NAME).
 */
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.PhoneLookup
import android.telephony.PhoneNumberUtils

class ContactsStandIn : ContentProvider() {
    private val contacts = mutableListOf<ContentValues>()

    override fun onCreate() = true

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): MatrixCursor {
        // A null projection gives only DISPLAY_NAME here; the real provider returns all its
        // columns.
        val columns = projection ?: arrayOf(PhoneLookup.DISPLAY_NAME)
        val cursor = MatrixCursor(columns)
        contacts.filter { PhoneNumberUtils.compare(it.getAsString(PhoneLookup.NUMBER), uri.lastPathSegment) }
            .forEach { contact -> cursor.addRow(columns.map { contact.get(it) }) }
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        contacts += ContentValues(values)
        return uri
    }

    override fun getType(uri: Uri): String? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
