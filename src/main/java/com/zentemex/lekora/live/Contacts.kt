/*
 * Reads the phone's contacts from the contacts data table, merges the rows of each contact into
 * one PickedContact, and turns those that have a phone or an email into ProContact entries for
 * adding pros.
 */
package com.zentemex.lekora.live

import android.content.Context
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.provider.ContactsContract.Data
import com.zentemex.lekora.PickedContact
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * service starts empty and is filled in when a category is picked for the contact.
 */
data class ProContact(val id: String, val business: String, val contact: String, val phone: String, val email: String, val service: String = "")

/** The phone's contacts as PickedContact, keyed by contact id; one query over the data table. */
internal fun readContacts(context: Context, contactId: String? = null): Map<String, PickedContact> {
    val found = linkedMapOf<String, PickedContact>()
    /**
     * With a contact id, the query selects only that contact's rows; without one, it reads every
     * row.
     */
    context.contentResolver.query(
        Data.CONTENT_URI, arrayOf(Data.CONTACT_ID, Data.DISPLAY_NAME, Data.MIMETYPE, Data.DATA1),
        contactId?.let { "${Data.CONTACT_ID} = ?" }, contactId?.let { arrayOf(it) }, null
    )?.use { rows ->
        while (rows.moveToNext()) {
            val id = rows.getString(0) ?: continue
            val value = rows.getString(3).orEmpty().trim()
            // The name comes from the first row seen for the contact.
            val old = found[id] ?: PickedContact(name = rows.getString(1).orEmpty())
            // ifBlank keeps the first non-blank value of each kind, so a contact with two phone
            // rows keeps the one read first.
            found[id] = when (rows.getString(2)) {
                Phone.CONTENT_ITEM_TYPE -> old.copy(phone = old.phone.ifBlank { value })
                Email.CONTENT_ITEM_TYPE -> old.copy(email = old.email.ifBlank { value })
                Organization.CONTENT_ITEM_TYPE -> old.copy(business = old.business.ifBlank { value })
                StructuredPostal.CONTENT_ITEM_TYPE -> old.copy(address = old.address.ifBlank { value })
                else -> old
            }
        }
    }
    return found
}

/** One ProContact per contact with a phone or an email; the business is the organisation, else the name. */
suspend fun readProContacts(context: Context): List<ProContact> = withContext(Dispatchers.IO) {
    // Runs on the IO dispatcher; the business falls back to the contact's name.
    readContacts(context).filter { (_, c) -> c.phone.isNotBlank() || c.email.isNotBlank() }
        .map { (id, c) -> ProContact(id, c.business.ifBlank { c.name }, c.name, c.phone, c.email) }
}
